/*
 * STAND-IN for Android's media provider (MediaStore, authority "media"), which Robolectric, Android's
 * stand-in here, doesn't have. Not part of the app: the build adds it to the test sources, and the
 * tests and StartApp register it. It indexes the image and video files under one folder into an
 * in-memory SQLite table with the MediaStore.Files columns that MediaLib reads, and answers only
 * what MediaLib asks: file queries (plain and Bundle form, with LIMIT/OFFSET), one row by id, and
 * thumbnails through openTypedAssetFile (the path of ContentResolver.loadThumbnail).
 */
package media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    private static final int FILES = 1, FILE = 2, IMAGE = 3, VIDEO = 4;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI("media", "external/file", FILES);
        URIS.addURI("media", "external/file/#", FILE);
        URIS.addURI("media", "external/images/media/#", IMAGE);
        URIS.addURI("media", "external/video/media/#", VIDEO);
    }
    private static final Map<String, String> MIMES = Map.of(
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "webp", "image/webp", "mp4", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm",
            "mkv", "video/x-matroska", "mov", "video/quicktime");

    private final File root;
    private SQLiteDatabase db;

    public MediaProvider(File root) {
        this.root = root;
    }

    @Override
    public boolean onCreate() {
        // Files are indexed only once, here in onCreate, so files written afterwards never show up
        // in this stub's queries; the real provider adds new media when they are scanned.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, media_type INTEGER,"
                + " width INTEGER, height INTEGER, duration INTEGER, datetaken INTEGER,"
                + " date_modified INTEGER, _display_name TEXT, mime_type TEXT, _size INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT, orientation INTEGER)");
        index(root);
        return true;
    }

    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) { index(f); continue; }
            String name = f.getName();
            String mime = MIMES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            if (mime == null) continue;
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", name);
            v.put("mime_type", mime);
            v.put("_size", f.length());
            v.put("date_modified", f.lastModified() / 1000);
            v.put("datetaken", f.lastModified());
            v.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            v.put("bucket_display_name", dir.getName());
            if (mime.startsWith("image/")) {
                v.put("media_type", FileColumns.MEDIA_TYPE_IMAGE);
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                if (o.outWidth > 0) { v.put("width", o.outWidth); v.put("height", o.outHeight); }
                try {
                    int exif = new ExifInterface(f.getAbsolutePath()).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    v.put("orientation", exif == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                            : exif == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : exif == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
                } catch (IOException e) {
                    v.put("orientation", 0);
                }
            } else {
                v.put("media_type", FileColumns.MEDIA_TYPE_VIDEO);
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(f.getAbsolutePath());
                    v.put("width", number(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    v.put("height", number(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    v.put("duration", number(mmr, MediaMetadataRetriever.METADATA_KEY_DURATION));
                    v.put("orientation", number(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (RuntimeException e) {
                    // Nothing known of an unreadable video but its file.
                } finally {
                    try { mmr.release(); } catch (IOException ignored) {}
                }
            }
            db.insert("files", null, v);
        }
    }

    private static Long number(MediaMetadataRetriever mmr, int key) {
        String s = mmr.extractMetadata(key);
        return s != null ? Long.valueOf(s) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Bundle args = new Bundle();
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        return query(uri, projection, args, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        int match = URIS.match(uri);
        // Only the files table URIs are answered; any other URI, such as an images or video
        // collection, gives null in this stub, while the real provider queries those collections
        // too.
        if (match != FILES && match != FILE) return null;
        String selection = args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        List<String> params = new ArrayList<>();
        String[] given = args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        if (given != null) params.addAll(Arrays.asList(given));
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(projection != null ? String.join(", ", projection) : "*").append(" FROM files WHERE 1");
        if (selection != null) sql.append(" AND (").append(selection).append(')');
        if (match == FILE) {
            sql.append(" AND _id = ?");
            params.add(uri.getLastPathSegment());
        }
        String sort = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        if (sort != null) sql.append(" ORDER BY ").append(sort);
        if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            sql.append(" LIMIT ? OFFSET ?");
            params.add(String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)));
            params.add(String.valueOf(args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0)));
        }
        return db.rawQuery(sql.toString(), params.toArray(new String[0]));
    }

    /** Thumbnails: the image file itself, or a frame of the video from MediaMetadataRetriever. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        // mimeTypeFilter and opts are ignored. An image thumbnail is therefore the whole file at
        // full size, whereas the real provider scales the thumbnail to the size requested in opts.
        int match = URIS.match(uri);
        if (match != IMAGE && match != VIDEO) throw new FileNotFoundException(uri.toString());
        File file = null;
        try (Cursor c = db.rawQuery("SELECT _data FROM files WHERE _id = ? AND media_type = ?",
                new String[]{uri.getLastPathSegment(), String.valueOf(
                        match == VIDEO ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_IMAGE)})) {
            if (c.moveToFirst()) file = new File(c.getString(0));
        }
        if (file == null) throw new FileNotFoundException(uri.toString());
        if (match == VIDEO) file = frame(file);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, 0, file.length());
    }

    private File frame(File video) throws FileNotFoundException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(video.getAbsolutePath());
            Bitmap bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp == null) throw new FileNotFoundException("no frame: " + video);
            File out = File.createTempFile("frame", ".jpg", getContext().getCacheDir());
            out.deleteOnExit();
            try (FileOutputStream os = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            return out;
        } catch (IOException | RuntimeException e) {
            throw new FileNotFoundException(video + ": " + e);
        } finally {
            try { mmr.release(); } catch (IOException ignored) {}
        }
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null, while the real provider returns the MIME type for a media
        // URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update all throw in this stub; the real provider lets permitted
        // callers write rows.
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
