/*
 * Robolectric tests of the MediaLib plugin, driven through the bridge as the page would drive it.
 * setUp writes five files into a DCIM tree, each with a later modification time than the one
 * before. It registers MediaProvider over that tree under the authority "media" and starts
 * MainActivity through Page. Each test posts calls and reads the reply for their callback id. The
 * data and error helpers assert the success flag and unwrap the payload or the error message.
 * grant gives full access without a dialog, while the ensureAccess tests answer the dialog through
 * Page.answer.
 */
package ru.jallerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MediaLibTest {
    /**
     * Full read access to images and videos, granted outright by grant().
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    /**
     * Answering the dialog with only this permission gives partial access, where the user picked
     * some items.
     */
    private static final String SELECTED = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root, clip;
    private MainActivity activity;

    /** Camera: a 40x30 photo, a 40x30 photo turned 90° (EXIF), a 1920x1080 video of 3 s, a PNG;
     *  Screens: one PNG. Each file a second newer than the one before, in that order. */
    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("DCIM");
        // A fixed base time, with files one second apart, makes the newest-first order s.png,
        // c.png, clip.mp4, b.jpg, a.jpg, whatever the clock says.
        long t = 1_700_000_000_000L;
        image(new File(root, "Camera/a.jpg"), "jpg", false).setLastModified(t);
        image(new File(root, "Camera/b.jpg"), "jpg", true).setLastModified(t + 1000);
        clip = new File(root, "Camera/clip.mp4");
        // The clip is only an 8-byte box header, so its size, duration, rotation and frame all
        // come from the metadata registered below.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        clip.setLastModified(t + 2000);
        image(new File(root, "Camera/c.png"), "png", false).setLastModified(t + 3000);
        image(new File(root, "Screens/s.png"), "png", false).setLastModified(t + 4000);
        String p = clip.getAbsolutePath();
        // The shadow retriever keys metadata by this absolute path, so it is found only when the
        // retriever is given the same path.
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // A 192x108 frame at time 0, served to reads of the clip by path.
        ShadowMediaMetadataRetriever.addFrame(p, 0, Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888));
        // Registered after the files are written; the partial-access test creates it again after
        // adding a file, so that the new file is listed.
        ContentProviderController.of(new MediaProvider(root)).create("media");
        // Page.start also creates the manifest's providers and idles the loopers, so the bridge is
        // ready for posts.
        activity = Page.start().get();
    }

    /**
     * Writes a blank 40x30 image in the given ImageIO format; with turned, an Exif segment is
     * spliced in, which only makes sense for jpg.
     */
    private static File image(File f, String format, boolean turned) throws Exception {
        f.getParentFile().mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, out);
        byte[] b = out.toByteArray();
        if (turned) {
            // APP1 Exif after SOI: a big-endian TIFF with one IFD entry, Orientation = 6 (90°).
            byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                    'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
            ByteArrayOutputStream w = new ByteArrayOutputStream();
            // The first two bytes are the SOI marker, and APP1 must come straight after it, so the
            // stream is split at offset 2.
            w.write(b, 0, 2);
            w.write(app1);
            w.write(b, 2, b.length - 2);
            b = w.toByteArray();
        }
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * Page.post idles the loopers before it returns, so the reply is already captured; the result
     * is null when the plugin has not answered.
     */
    private JSONObject call(String method, JSONObject options) {
        return Page.reply(Page.post(activity, "MediaLib", method, options));
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject r = call(method, options);
        // The whole reply is used as the failure message, so a failing call shows its error.
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    private String error(String method, JSONObject options) throws Exception {
        JSONObject r = call(method, options);
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    private void grant() {
        // Granted straight on the application, so later calls see full access and no dialog opens.
        shadowOf(activity.getApplication()).grantPermissions(MEDIA);
    }

    private JSONArray items(JSONObject options) throws Exception {
        return data("listMedia", options).getJSONArray("items");
    }

    /**
     * Lists everything with empty options and finds the id by name; it depends on the default page
     * holding all five files, and it throws with the name when there is no match.
     */
    private String idOf(String name) throws Exception {
        JSONArray all = items(new JSONObject());
        for (int i = 0; i < all.length(); i++) {
            if (name.equals(all.getJSONObject(i).getString("name"))) return all.getJSONObject(i).getString("id");
        }
        throw new AssertionError(name);
    }

    @Test
    public void ensureAccessAsksAndReportsTheAnswer() throws Exception {
        // Nothing is granted yet, so the call opens the dialog, and Allow grants every permission
        // it asks for.
        String cb = Page.post(activity, "MediaLib", "ensureAccess", new JSONObject());
        assertTrue("dialog opened", Page.answer(activity, true));
        JSONObject d = Page.reply(cb).getJSONObject("data");
        assertTrue(d.getBoolean("granted"));
        assertFalse(d.getBoolean("partial"));
        assertFalse(d.getBoolean("permanently_denied"));
        // Full access: answered at once, no dialog.
        data("ensureAccess", new JSONObject());
        // No new request was made, so answer finds the request it already answered and returns
        // false.
        assertFalse(Page.answer(activity, true));
    }

    @Test
    public void ensureAccessDeniedAndPartial() throws Exception {
        String cb = Page.post(activity, "MediaLib", "ensureAccess", new JSONObject());
        // Deny grants nothing, and the reply reports permanently_denied.
        assertTrue(Page.answer(activity, false));
        JSONObject d = Page.reply(cb).getJSONObject("data");
        assertFalse(d.getBoolean("granted"));
        assertTrue(d.getBoolean("permanently_denied"));

        cb = Page.post(activity, "MediaLib", "ensureAccess", new JSONObject());
        // Allow with only the user-selected permission gives granted and partial.
        assertTrue(Page.answer(activity, true, SELECTED));
        d = Page.reply(cb).getJSONObject("data");
        assertTrue(d.getBoolean("granted"));
        assertTrue(d.getBoolean("partial"));
        assertFalse(d.getBoolean("permanently_denied"));

        // more:true with partial access asks again; added counts what became visible.
        cb = Page.post(activity, "MediaLib", "ensureAccess", new JSONObject().put("more", true));
        // t.png is written and the provider re-created while the dialog is open, so this one file
        // is what added counts.
        image(new File(root, "Screens/t.png"), "png", false);
        ContentProviderController.of(new MediaProvider(root)).create("media");
        assertTrue(Page.answer(activity, true, SELECTED));
        d = Page.reply(cb).getJSONObject("data");
        assertTrue(d.getBoolean("partial"));
        assertEquals(1, d.getInt("added"));
    }

    @Test
    public void openSettingsOpensTheAppDetails() throws Exception {
        // Success alone is not enough: the next started activity must be the app-details screen
        // for this package.
        assertTrue(call("openSettings", new JSONObject()).getBoolean("success"));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals(Uri.parse("package:ru.jallerio.app"), i.getData());
    }

    @Test
    public void listAlbumsGivesRecentThenBucketsByCount() throws Exception {
        // Before any grant, the call fails with no_access.
        assertEquals("no_access", error("listAlbums", new JSONObject()));
        grant();
        JSONArray albums = data("listAlbums", new JSONObject()).getJSONArray("albums");
        // Recent comes first with all five files, then one album per folder by descending count:
        // Camera has a.jpg, b.jpg, clip.mp4 and c.png (4), Screens has s.png (1).
        assertEquals(3, albums.length());
        assertEquals("recent", albums.getJSONObject(0).getString("id"));
        assertEquals("Недавние", albums.getJSONObject(0).getString("name"));
        assertEquals(5, albums.getJSONObject(0).getInt("count"));
        assertEquals("Camera", albums.getJSONObject(1).getString("name"));
        assertEquals(4, albums.getJSONObject(1).getInt("count"));
        assertEquals("Screens", albums.getJSONObject(2).getString("name"));
        assertEquals(1, albums.getJSONObject(2).getInt("count"));
    }

    @Test
    public void listMediaPagesFiltersAndGivesThumbs() throws Exception {
        assertEquals("no_access", error("listMedia", new JSONObject()));
        grant();
        // A full cache of newer files: pruning it must keep the thumbs that a page returns.
        File cache = new File(activity.getCacheDir(), "medialib/thumbs");
        cache.mkdirs();
        for (int i = 0; i < 400; i++) {
            File f = new File(cache, "newer" + i + ".jpg");
            f.createNewFile();
            f.setLastModified(System.currentTimeMillis() + 60_000);
        }
        // Offset 0 with limit 3 gives the three newest; two remain, so hasMore is true.
        JSONObject page = data("listMedia", new JSONObject().put("offset", 0).put("limit", 3));
        assertTrue(page.getBoolean("hasMore"));
        JSONArray first = page.getJSONArray("items");
        assertEquals(Arrays.asList("s.png", "c.png", "clip.mp4"), names(first));
        // Offset 3 returns the last two, so hasMore is false.
        page = data("listMedia", new JSONObject().put("offset", 3).put("limit", 3));
        assertFalse(page.getBoolean("hasMore"));
        assertEquals(Arrays.asList("b.jpg", "a.jpg"), names(page.getJSONArray("items")));
        for (JSONArray items : new JSONArray[]{first, page.getJSONArray("items")}) {
            for (int i = 0; i < items.length(); i++) {
                // Every returned thumb must still exist on disk after the cache is pruned.
                assertTrue(items.getJSONObject(i).toString(), new File(items.getJSONObject(i).getString("thumb")).isFile());
            }
        }

        // b.jpg is stored at 40x30 with orientation 6, so it is reported as 30 wide and 40 high.
        JSONObject b = page.getJSONArray("items").getJSONObject(0);
        assertEquals(30, b.getInt("width"));
        assertEquals(40, b.getInt("height"));
        // The clip is third on the first page; its 3000 ms come from the registered duration.
        JSONObject video = first.getJSONObject(2);
        assertEquals("video", video.getString("kind"));
        assertEquals(3000, video.getInt("durationMs"));

        // The kind filter gives the clip alone for video, and the four other files for image.
        assertEquals(Arrays.asList("clip.mp4"), names(items(new JSONObject().put("kind", "video"))));
        assertEquals(4, items(new JSONObject().put("kind", "image")).length());
        // Index 2 is Screens by the count order checked above, and its id limits the list to
        // s.png.
        String screens = data("listAlbums", new JSONObject()).getJSONArray("albums").getJSONObject(2).getString("id");
        assertEquals(Arrays.asList("s.png"), names(items(new JSONObject().put("albumId", screens))));
    }

    /**
     * Keeps the order of the items, so pages can be compared with lists.
     */
    private static List<String> names(JSONArray items) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getString("name"));
        return out;
    }

    @Test
    public void framesOfAPhotoAndOfAVideo() throws Exception {
        grant();
        // For a photo, every requested time maps to the same single image file.
        JSONArray photo = data("frames", new JSONObject().put("id", idOf("a.jpg"))
                .put("times", new JSONArray().put(0).put(500))).getJSONArray("frames");
        assertEquals(2, photo.length());
        assertEquals(photo.getJSONObject(0).getString("path"), photo.getJSONObject(1).getString("path"));
        assertTrue(new File(photo.getJSONObject(0).getString("path")).isFile());

        String id = idOf("clip.mp4");
        // The video is read by its content URI, so the scaled frames are registered under that URI
        // rather than under the file path.
        DataSource uri = DataSource.toDataSource(activity, Uri.parse("content://media/external/video/media/" + id));
        // 1920x1080 within maxSide 240: 240x135.
        ShadowMediaMetadataRetriever.addScaledFrame(uri, 0, 240, 135, Bitmap.createBitmap(240, 135, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addScaledFrame(uri, 1_000_000, 240, 135, Bitmap.createBitmap(240, 135, Bitmap.Config.ARGB_8888));
        JSONArray video = data("frames", new JSONObject().put("id", id)
                .put("times", new JSONArray().put(0).put(1000)).put("maxSide", 240)).getJSONArray("frames");
        assertEquals(2, video.length());
        // atMs echoes the requested milliseconds, and each time gets its own file.
        assertEquals(1000, video.getJSONObject(1).getInt("atMs"));
        assertNotEquals(video.getJSONObject(0).getString("path"), video.getJSONObject(1).getString("path"));
        assertTrue(new File(video.getJSONObject(1).getString("path")).isFile());

        // Without times the call fails with a validation message, and an unknown id fails with
        // not_found.
        assertEquals("Нужны id и times", error("frames", new JSONObject().put("id", id)));
        assertEquals("not_found", error("frames", new JSONObject().put("id", "999").put("times", new JSONArray().put(0))));
    }

    @Test
    public void fileInfoOfAPhotoAndOfAVideo() throws Exception {
        grant();
        String photoId = idOf("b.jpg");
        JSONObject photo = data("fileInfo", new JSONObject().put("id", photoId));
        // The URI is built from the images collection and the id that listMedia gave.
        assertEquals("content://media/external/images/media/" + photoId, photo.getString("uri"));
        assertEquals("b.jpg", photo.getString("name"));
        assertEquals("image/jpeg", photo.getString("mime"));
        // The size is the file's length on disk, including the spliced Exif segment.
        assertEquals(new File(root, "Camera/b.jpg").length(), photo.getLong("size"));
        assertEquals("image", photo.getString("kind"));
        assertEquals(30, photo.getInt("width"));
        assertEquals(40, photo.getInt("height"));
        // durationMs is left out for images rather than sent as zero.
        assertFalse(photo.has("durationMs"));

        JSONObject video = data("fileInfo", new JSONObject().put("id", idOf("clip.mp4")));
        assertEquals("video/mp4", video.getString("mime"));
        assertEquals("video", video.getString("kind"));
        assertEquals(1920, video.getInt("width"));
        assertEquals(1080, video.getInt("height"));
        assertEquals(3000, video.getInt("durationMs"));

        assertEquals("not_found", error("fileInfo", new JSONObject().put("id", "999")));
    }
}
