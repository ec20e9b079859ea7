/*
 * Exposes the device's photos and videos to a Capacitor web layer by querying MediaStore's
 * combined Files table, and caches small JPEG previews and video frames in the app cache
 * directory. Every data method first checks that the app holds either full media permission or, on
 * Android 14+, user-selected partial access, and rejects with no_access otherwise. listMedia reads
 * one page of rows into Row objects through Cols, then renders thumbnails on a four-thread pool.
 * frames and fileInfo look a single item up again by its _id. ensureAccess hands off to
 * accessResult through Capacitor's permission callback, and the two share visibleBefore to report
 * how many files became visible.
 */
package ru.jallerio.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Нативная медиатека Capacitor-плагин MediaLib: доступ к фото и видео через MediaStore.
 *
 * Методы (JS-вызов — без ведущего слеша):
 *   MediaLib.listAlbums()   -> { albums:[{id,name,count}] } ; первый — псевдо «Недавние» id="recent".
 *   MediaLib.listMedia({albumId, kind, offset, limit})
 *                           -> { items:[{id,kind,width,height,durationMs,takenAt,size,name,mime,thumb}], hasMore }
 *                           thumb — абсолютный путь к файлу ~256px в кеше, id — MediaStore _id.
 *   MediaLib.frames({id,times,maxSide})
 *                           -> { frames:[{atMs,path}] } — ~maxSide-кадры в кеше: для фото — один и тот же
 *                           файл на все atMs, для видео — кадры через MediaMetadataRetriever.
 *   MediaLib.ensureAccess() -> { granted, partial, permanently_denied }.
 *                           ensureAccess({more:true}) дополнительно -> { ..., added } — сколько файлов
 *                           стало видно после запроса доступа.
 *   MediaLib.openSettings() -> открывает системные настройки приложения: для permanently_denied,
 *                           когда системный диалог разрешений больше не появляется.
 *   MediaLib.fileInfo({id}) -> { uri, name, mime, size, kind, width, height, durationMs }.
 *
 * Размеры записей уже приведены к визуальной ориентации (orientation 90/270 → w/h заменены).
 * partial — Android 14+ (READ_MEDIA_VISUAL_USER_SELECTED): видно только выбранное пользователем.
 * На Android 13 и ниже partial всегда false.
 */
@CapacitorPlugin(
  name = "MediaLib",
  permissions = {
    @Permission(
      alias = MediaLibPlugin.A_MEDIA,
      strings = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                  Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }
    ),
    @Permission(
      alias = MediaLibPlugin.A_LEGACY,
      strings = { Manifest.permission.READ_EXTERNAL_STORAGE }
    )
  }
)
public class MediaLibPlugin extends Plugin {

  // Alias names must match the aliases in the @CapacitorPlugin annotation, because ensureAccess
  // requests permissions by these strings.
  static final String A_MEDIA = "media", A_LEGACY = "storage";

  private static final int TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE; // 1
  private static final int TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO; // 3

  private static final String C_ID = MediaStore.Files.FileColumns._ID;
  private static final String C_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE;
  private static final String C_W = MediaStore.Files.FileColumns.WIDTH;
  private static final String C_H = MediaStore.Files.FileColumns.HEIGHT;
  private static final String C_DUR = MediaStore.Files.FileColumns.DURATION;   // мс
  private static final String C_TAKEN = MediaStore.Files.FileColumns.DATE_TAKEN; // мс
  private static final String C_MOD = MediaStore.Files.FileColumns.DATE_MODIFIED; // сек
  private static final String C_NAME = MediaStore.Files.FileColumns.DISPLAY_NAME;
  private static final String C_MIME = MediaStore.Files.FileColumns.MIME_TYPE;
  private static final String C_SIZE = MediaStore.Files.FileColumns.SIZE;
  private static final String C_BUCKET = MediaStore.Files.FileColumns.BUCKET_ID;
  private static final String C_BUCKET_NAME = MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME;
  private static final String C_ORIENT = MediaStore.Files.FileColumns.ORIENTATION;

  // Newest modification first, with _id as a tie-breaker, gives a total order, so OFFSET paging
  // neither repeats nor skips files that share one modification second.
  private static final String SORT = C_MOD + " DESC, " + C_ID + " DESC";

  // Requested square bound for previews; it is also part of each thumbnail file name, so changing
  // it makes old cache entries unused.
  private static final int THUMB_PX = 256;
  // Checked separately for each cache directory (thumbs and frames) by pruneCache.
  private static final int CACHE_KEEP = 400; // порог числа файлов, после которого кеш чистится

  /** Пул под параллельную генерацию thumb'ов. */
  private ExecutorService pool;

  // Creates the pool lazily and creates a new one if the previous pool was shut down, for example
  // by handleOnDestroy, so later calls still get a working executor.
  private ExecutorService pool() {
    if (pool == null || pool.isShutdown()) pool = Executors.newFixedThreadPool(4);
    return pool;
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts thumbnail jobs still running; the next pool() call builds a fresh
    // pool.
    if (pool != null) pool.shutdownNow();
  }

  // ---------- доступ к хранилищу ----------

  private boolean has(String perm) {
    return ActivityCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
  }

  // Android 13 (API 33) split storage access into per-media permissions; older versions use the
  // single legacy storage permission.
  private String[] needed() {
    return Build.VERSION.SDK_INT >= 33
      ? new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO }
      : new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
  }

  private boolean fullAccess() {
    // Either permission counts as full access, so holding only images or only video is enough to
    // list media.
    for (String p : needed()) if (has(p)) return true;
    return false;
  }

  private boolean partialAccess() {
    // Partial access is reported only when full access is absent, so partial and full are never
    // both true.
    return Build.VERSION.SDK_INT >= 34 && !fullAccess()
      && has(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
  }

  private boolean canListMedia() {
    return fullAccess() || partialAccess();
  }

  // afterPrompt is true only from the permission callback, because the rationale check means
  // something only after the user has answered a dialog.
  private JSObject accessState(boolean afterPrompt) {
    JSObject o = new JSObject();
    boolean full = fullAccess(), partial = partialAccess();
    o.put("granted", full || partial);
    o.put("partial", partial);
    // "Больше не спрашивать": уже спрашивали (после ответа) и ни полный, ни partial-доступ
    // не выдан — системный диалог разрешений больше показываться не будет, нужны системные настройки.
    boolean permanentlyDenied = false;
    if (!full && !partial && afterPrompt) {
      boolean shouldAskAgain = false;
      for (String perm : needed()) {
        // Once a dialog has been answered, a false rationale for every needed permission is read
        // as "don't ask again".
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), perm)) {
          shouldAskAgain = true;
          break;
        }
      }
      permanentlyDenied = !shouldAskAgain;
    }
    o.put("permanently_denied", permanentlyDenied);
    return o;
  }

  /** Число видимых файлов перед запросом доступа — чтобы после него сообщить, сколько добавилось.
   *  -1 — подсчёт не нужен. */
  private int visibleBefore = -1;

  @PluginMethod
  public void ensureAccess(PluginCall call) {
    // "more" asks for the added count; with it, a user who already has partial access is prompted
    // again so they can widen the selection.
    boolean wantAdded = Boolean.TRUE.equals(call.getBoolean("more", false));
    if (fullAccess() || (partialAccess() && !wantAdded)) {
      JSObject o = accessState(false);
      // No prompt happens on this path, so nothing can have been added.
      if (wantAdded) o.put("added", 0);
      call.resolve(o);
      return;
    }
    // The count is taken before the dialog so accessResult can compare it with the count
    // afterwards.
    visibleBefore = wantAdded ? countVisible() : -1;
    // alias — группа разрешений из @CapacitorPlugin, зависит от версии Android.
    String alias = Build.VERSION.SDK_INT >= 33 ? A_MEDIA : A_LEGACY;
    requestPermissionForAlias(alias, call, "accessResult");
  }

  // Named by the string passed to requestPermissionForAlias; Capacitor calls it once the user
  // answers the dialog.
  @PermissionCallback
  private void accessResult(PluginCall call) {
    JSObject o = accessState(true);
    if (visibleBefore >= 0) {
      int now = countVisible();
      // Example: 12 files visible before and 20 after gives added = 8. A shrinking count is
      // clamped to 0, and a failed count (-1) leaves added out.
      if (now >= 0) o.put("added", Math.max(0, now - visibleBefore));
    }
    // Reset so a later call without "more" does not reuse a stale baseline.
    visibleBefore = -1;
    call.resolve(o);
  }

  /** Дешёвый подсчёт видимых картинок/видео (_id и всё). -1 — при ошибке/недоступном хранилище. */
  private int countVisible() {
    Cursor c = null;
    try {
      Uri files = filesUri();
      ContentResolver cr = getContext().getContentResolver();
      // Only _id is projected and no sort is given, because only the row count is needed.
      c = cr.query(files, new String[]{ C_ID },
        C_TYPE + " IN (" + TYPE_IMAGE + "," + TYPE_VIDEO + ")", null, null);
      return c != null ? c.getCount() : -1;
    } catch (Exception e) {
      return -1;
    } finally {
      if (c != null) c.close();
    }
  }

  /** Открыть системные настройки приложения — когда доступ больше нельзя выдать из приложения. */
  @PluginMethod
  public void openSettings(PluginCall call) {
    try {
      Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
      // NEW_TASK lets the settings screen start even when the context is not an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("Не удалось открыть настройки приложения");
    }
  }

  // ---------- альбомы ----------

  @PluginMethod
  public void listAlbums(PluginCall call) {
    // Albums are derived from bucket columns in one pass over all image and video rows rather than
    // by a per-bucket query.
    if (!canListMedia()) { call.reject("no_access"); return; }
    Cursor c = null;
    try {
      c = getContext().getContentResolver().query(
        filesUri(),
        new String[]{ C_BUCKET, C_BUCKET_NAME },
        C_TYPE + " IN (" + TYPE_IMAGE + "," + TYPE_VIDEO + ")",
        null, null
      );
      // LinkedHashMap keeps buckets in first-seen order; int[] is a mutable counter, so each row
      // costs one map lookup.
      LinkedHashMap<String, int[]> counts = new LinkedHashMap<>(); // bucket -> [count]
      HashMap<String, String> names = new HashMap<>();
      int recent = 0;
      if (c != null) {
        int iB = c.getColumnIndex(C_BUCKET), iN = c.getColumnIndex(C_BUCKET_NAME);
        while (c.moveToNext()) {
          // Every row counts toward "recent", including rows without a bucket, so recent can
          // exceed the sum of the album counts.
          recent++;
          String b = iB >= 0 ? c.getString(iB) : null;
          if (b == null) continue; // файлы без бакета в альбомы не попадают
          String n = iN >= 0 ? c.getString(iN) : null;
          int[] ref = counts.get(b);
          // The name is stored from the first row seen for a bucket; later rows with other names
          // do not change it.
          if (ref == null) { ref = new int[]{0}; counts.put(b, ref); names.put(b, n != null ? n : "Без названия"); }
          ref[0]++;
        }
      }
      List<JSObject> albums = new ArrayList<>();
      JSObject r = new JSObject();
      r.put("id", "recent"); r.put("name", "Недавние"); r.put("count", recent);
      albums.add(r);
      List<Map.Entry<String, int[]>> sorted = new ArrayList<>(counts.entrySet());
      // Sorts by count, largest first. List.sort is stable, so buckets with equal counts keep
      // their first-seen order.
      sorted.sort((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
      for (Map.Entry<String, int[]> e : sorted) {
        JSObject o = new JSObject();
        o.put("id", e.getKey()); o.put("name", names.get(e.getKey())); o.put("count", e.getValue()[0]);
        albums.add(o);
      }
      JSObject res = new JSObject();
      res.put("albums", JSArray.from(albums.toArray()));
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Не удалось прочитать альбомы: " + e.getMessage());
    } finally {
      if (c != null) c.close();
    }
  }

  // ---------- медиа ----------

  @PluginMethod
  public void listMedia(PluginCall call) {
    if (!canListMedia()) { call.reject("no_access"); return; }
    String albumId = call.getString("albumId", "recent");
    String kind = call.getString("kind", "all");
    // Clamps limit to 1..500 with a default of 60: 0 becomes 1 and 1000 becomes 500. A negative
    // offset becomes 0.
    int limit = Math.max(1, Math.min(500, call.getInt("limit", 60)));
    int offset = Math.max(0, call.getInt("offset", 0));

    StringBuilder sel = new StringBuilder(C_TYPE + " IN (" + typeList(kind) + ")");
    String[] selArgs = null;
    // "recent" (also the default) means no bucket filter; any other value is matched as a bucket
    // id through a bound argument.
    if (albumId != null && !"recent".equals(albumId)) {
      sel.append(" AND ").append(C_BUCKET).append(" = ?");
      selArgs = new String[]{ albumId };
    }

    long t0 = System.nanoTime();
    Cursor c = null;
    try {
      // limit+1: лишняя строка показывает, есть ли следующая страница.
      c = queryPage(sel.toString(), selArgs, limit + 1, offset);
      List<Row> rows = new ArrayList<>();
      if (c != null) {
        Cols cols = new Cols(c);
        while (c.moveToNext() && rows.size() < limit + 1) rows.add(cols.read(c));
      }
      // Example: with limit 60 the query asks for 61 rows; if 61 arrive, the extra one is dropped
      // and hasMore is true.
      boolean hasMore = rows.size() > limit;
      if (hasMore) rows.remove(rows.size() - 1);
      // metaMs covers only the MediaStore query and row reading, before any thumbnail work.
      long metaMs = (System.nanoTime() - t0) / 1_000_000;

      // Превьюшки — параллельно по пулу.
      List<Future<String>> thumbJobs = new ArrayList<>();
      // All jobs are submitted before any result is awaited, so up to four thumbnails render at
      // once, while the results are read back in row order.
      for (Row r : rows) {
        thumbJobs.add(pool().submit(new Callable<String>() {
          @Override public String call() { return thumbPath(r); }
        }));
      }
      List<JSObject> items = new ArrayList<>();
      Set<String> returned = new HashSet<>();
      for (int i = 0; i < rows.size(); i++) {
        Row r = rows.get(i);
        JSObject o = new JSObject();
        o.put("id", String.valueOf(r.id));
        o.put("kind", r.type == TYPE_VIDEO ? "video" : "image");
        if (r.width > 0) o.put("width", r.width);
        if (r.height > 0) o.put("height", r.height);
        o.put("durationMs", r.type == TYPE_VIDEO && r.durationMs > 0 ? r.durationMs : null);
        o.put("takenAt", r.takenAt);
        o.put("size", r.size);
        o.put("name", r.name);
        o.put("mime", r.mime);
        String thumb = null;
        // A failed or interrupted job leaves thumb null instead of failing the whole page.
        try { thumb = thumbJobs.get(i).get(); } catch (Exception ignored) {}
        o.put("thumb", thumb); // null, если превью не получилось
        returned.add(thumb);
        items.add(o);
      }
      // Pruning runs after all thumbnail jobs have finished and keeps the thumbs just returned.
      pruneCache(thumbDir(), returned);
      JSObject res = new JSObject();
      res.put("items", JSArray.from(items.toArray()));
      res.put("hasMore", hasMore);
      res.put("metaMs", metaMs);
      res.put("totalMs", (System.nanoTime() - t0) / 1_000_000);
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Не удалось прочитать медиатеку: " + e.getMessage());
    } finally {
      if (c != null) c.close();
    }
  }

  // Example: "image" gives "1", "video" gives "3", and any other value, including "all" or null,
  // gives "1,3".
  private String typeList(String kind) {
    if ("image".equals(kind)) return String.valueOf(TYPE_IMAGE);
    if ("video".equals(kind)) return String.valueOf(TYPE_VIDEO);
    return TYPE_IMAGE + "," + TYPE_VIDEO;
  }

  private Uri filesUri() {
    // Files (а не Images/Video отдельно): один запрос на оба типа, LIMIT/OFFSET на уровне SQL.
    return MediaStore.Files.getContentUri("external");
  }

  // limit here already includes the extra look-ahead row. The projection order does not matter,
  // because Cols looks columns up by name.
  private Cursor queryPage(String sel, String[] selArgs, int limit, int offset) {
    ContentResolver cr = getContext().getContentResolver();
    String[] projection = new String[]{
      C_ID, C_TYPE, C_W, C_H, C_DUR, C_TAKEN, C_MOD, C_NAME, C_MIME, C_SIZE, C_ORIENT
    };
    if (Build.VERSION.SDK_INT >= 30) {
      // API 30+: LIMIT/OFFSET передаются через bundle аргументов запроса.
      Bundle qa = new Bundle();
      qa.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sel);
      if (selArgs != null) qa.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selArgs);
      qa.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, SORT);
      qa.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
      qa.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
      return cr.query(filesUri(), projection, qa, null);
    }
    // До API 30: LIMIT/OFFSET дописываются в хвост sort order.
    String order = SORT + " LIMIT " + limit + " OFFSET " + offset;
    return cr.query(filesUri(), projection, sel, selArgs, order);
  }

  // ---------- кеш на диске ----------

  private File dir(String name) {
    // mkdirs also creates the parent "medialib" folder in the cache directory; a failure is not
    // checked here and shows up later when a file write fails.
    File d = new File(getContext().getCacheDir(), "medialib/" + name);
    if (!d.exists()) d.mkdirs();
    return d;
  }

  private File thumbDir() { return dir("thumbs"); }

  // Any type other than video is addressed through the Images collection.
  private Uri uriFor(long id, int type) {
    Uri base = type == TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                  : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    return ContentUris.withAppendedId(base, id);
  }

  /** Путь к превьюшке в кеше; имя по mtime — правка файла сбрасывает кеш сама. null если не вышло. */
  private String thumbPath(Row r) {
    // Example: id 42 with modified 100 gives "t42_100_256.jpg"; a different modification second
    // produces a new name.
    File f = new File(thumbDir(), "t" + r.id + "_" + r.modified + "_" + THUMB_PX + ".jpg");
    // An empty file counts as missing and is rendered again.
    if (f.exists() && f.length() > 0) return f.getAbsolutePath();
    Bitmap bmp = null;
    try {
      ContentResolver cr = getContext().getContentResolver();
      if (Build.VERSION.SDK_INT >= 29) {
        // API 29+ asks the provider for a thumbnail bounded by THUMB_PX on each side.
        bmp = cr.loadThumbnail(uriFor(r.id, r.type), new Size(THUMB_PX, THUMB_PX), null);
      } else {
        // До API 29: устаревшие системные thumbnails для картинок/видео.
        if (r.type == TYPE_VIDEO) {
          bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, r.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } else {
          bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, r.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
      }
      // No bitmap means no preview; the caller then reports a null thumb.
      if (bmp == null) return null;
      return write(bmp, f);
    } catch (Exception e) {
      return null;
    } finally {
      // Safe to recycle here because write has already compressed the pixels to disk.
      if (bmp != null) bmp.recycle();
    }
  }

  private String write(Bitmap bmp, File out) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(out);
      // JPEG at quality 82; flush before returning so the path points to complete data.
      bmp.compress(Bitmap.CompressFormat.JPEG, 82, fos);
      fos.flush();
      return out.getAbsolutePath();
    } catch (Exception e) {
      // A failed write deletes the partial file, so the exists-and-non-empty check in thumbPath
      // and framePath never reuses it.
      if (out.exists()) out.delete();
      return null;
    } finally {
      try { if (fos != null) fos.close(); } catch (Exception ignored) {}
    }
  }

  /** Если файлов больше CACHE_KEEP — оставляем keep и 300 самых свежих, остальное — прочь. Дешевле настоящего LRU. */
  private void pruneCache(File d, Set<String> keep) {
    try {
      File[] fs = d.listFiles();
      // listFiles returns null if the directory cannot be read; pruning is then skipped.
      if (fs == null || fs.length <= CACHE_KEEP) return;
      // Age is taken from the file write time. A file served again from cache keeps its original
      // time, so only the keep set protects it.
      Arrays.sort(fs, new Comparator<File>() {
        @Override public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
      });
      // Sorted oldest first, this deletes the surplus plus 100 more, so the newest 300 files
      // remain, along with the files in keep, which are never deleted. For example, 450 files
      // means up to 150 deleted. Nothing is deleted at 400 files or fewer.
      for (int i = 0; i < fs.length - CACHE_KEEP + 100; i++) {
        if (!keep.contains(fs[i].getAbsolutePath())) fs[i].delete(); // остаётся 300 файлов и keep
      }
    } catch (Exception ignored) {}
  }

  // ---------- кадры ----------

  @PluginMethod
  public void frames(PluginCall call) {
    if (!canListMedia()) { call.reject("no_access"); return; }
    String id = call.getString("id");
    JSArray times = call.getArray("times");
    // maxSide is clamped to 32..1080 with a default of 240.
    int maxSide = Math.max(32, Math.min(1080, call.getInt("maxSide", 240)));
    if (id == null || times == null) { call.reject("Нужны id и times"); return; }
    Row r = rowById(id);
    if (r == null) { call.reject("not_found"); return; }

    long t0 = System.nanoTime();
    MediaMetadataRetriever mmr = null;
    try {
      List<Integer> ts = new ArrayList<>();
      // Times may arrive as numbers or numeric strings. A non-numeric string throws, and the outer
      // catch rejects the call.
      for (Object o : times.toList()) ts.add(o instanceof Number ? ((Number) o).intValue()
                                                                 : Integer.parseInt(String.valueOf(o)));
      List<JSObject> out = new ArrayList<>();
      Set<String> returned = new HashSet<>();
      if (r.type != TYPE_VIDEO) {
        // Фото: один источник на все atMs (та же картинка — повтор, дёшево).
        String p = framePath(r, 0, maxSide, null);
        returned.add(p);
        for (int atMs : ts) {
          JSObject f = new JSObject(); f.put("atMs", atMs); f.put("path", p);
          out.add(f);
        }
      } else {
        // One retriever is opened for the whole video and reused for every time; the finally block
        // releases it.
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(getContext(), uriFor(r.id, r.type));
        for (int atMs : ts) {
          String p = framePath(r, atMs, maxSide, mmr);
          // A video time whose frame could not be produced is left out, so frames can be shorter
          // than times.
          if (p == null) continue;
          returned.add(p);
          JSObject f = new JSObject(); f.put("atMs", atMs); f.put("path", p);
          out.add(f);
        }
      }
      // Only frames returned by this call are protected from pruning; frames from earlier calls
      // may be removed.
      pruneCache(dir("frames"), returned);
      JSObject res = new JSObject();
      res.put("frames", JSArray.from(out.toArray()));
      res.put("totalMs", (System.nanoTime() - t0) / 1_000_000);
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Не удалось снять кадры: " + e.getMessage());
    } finally {
      if (mmr != null) try { mmr.release(); } catch (Exception ignored) {}
    }
  }

  private String framePath(Row r, int atMs, int maxSide, MediaMetadataRetriever mmr) {
    // atMs and maxSide are part of the name, so each time and size is cached as its own file.
    File f = new File(dir("frames"), "f" + r.id + "_" + r.modified + "_" + atMs + "_" + maxSide + ".jpg");
    if (f.exists() && f.length() > 0) return f.getAbsolutePath();
    Bitmap bmp = null;
    try {
      // A null retriever is the photo case, because frames creates the retriever only for video.
      if (mmr == null) { // фото
        ContentResolver cr = getContext().getContentResolver();
        if (Build.VERSION.SDK_INT >= 29) {
          bmp = cr.loadThumbnail(uriFor(r.id, r.type), new Size(maxSide, maxSide), null);
        } else {
          // Before API 29 the photo preview is the system MINI_KIND thumbnail, which does not take
          // maxSide into account.
          bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, r.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
      } else { // видео-кадр
        int[] wh = scaled(r, maxSide);
        if (Build.VERSION.SDK_INT >= 27) {
          // atMs is converted to microseconds. CLOSEST_SYNC returns the nearest key frame, so the
          // image can come from a slightly different time than requested.
          bmp = mmr.getScaledFrameAtTime(atMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, wh[0], wh[1]);
        } else {
          bmp = mmr.getFrameAtTime(atMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
          if (bmp != null) {
            Bitmap s = Bitmap.createScaledBitmap(bmp, wh[0], wh[1], true);
            // createScaledBitmap can return the same object when no scaling is needed, so the
            // original is recycled only when a new bitmap was made.
            if (s != bmp) { bmp.recycle(); bmp = s; }
          }
        }
      }
      if (bmp == null) return null;
      return write(bmp, f);
    } catch (Exception e) {
      return null;
    } finally {
      if (bmp != null) bmp.recycle();
    }
  }

  private int[] scaled(Row r, int maxSide) {
    // Unknown dimensions fall back to a maxSide square. Row dimensions are already visual, so
    // rotated videos scale with the correct aspect.
    int w = r.width > 0 ? r.width : maxSide, h = r.height > 0 ? r.height : maxSide;
    // Scales so the longer side fits maxSide and never upscales: 1920x1080 at 240 gives k = 0.125
    // and 240x135, while 100x50 stays 100x50.
    double k = Math.min(1.0, (double) maxSide / Math.max(w, h));
    return new int[]{ Math.max(1, (int) Math.round(w * k)), Math.max(1, (int) Math.round(h * k)) };
  }

  // ---------- сведения о файле ----------

  @PluginMethod
  public void fileInfo(PluginCall call) {
    if (!canListMedia()) { call.reject("no_access"); return; }
    String id = call.getString("id");
    if (id == null) { call.reject("Нужен id"); return; }
    Row r = rowById(id);
    if (r == null) { call.reject("not_found"); return; }
    JSObject o = new JSObject();
    o.put("uri", uriFor(r.id, r.type).toString());
    // Fallbacks keep name and mime non-null: "media-42" for a nameless id 42, and video/mp4 or
    // image/jpeg chosen by kind.
    o.put("name", r.name != null ? r.name : ("media-" + r.id));
    o.put("mime", r.mime != null ? r.mime : (r.type == TYPE_VIDEO ? "video/mp4" : "image/jpeg"));
    o.put("size", r.size);
    o.put("kind", r.type == TYPE_VIDEO ? "video" : "image");
    if (r.width > 0) o.put("width", r.width);
    if (r.height > 0) o.put("height", r.height);
    o.put("durationMs", r.type == TYPE_VIDEO && r.durationMs > 0 ? r.durationMs : null);
    call.resolve(o);
  }

  private Row rowById(String id) {
    Cursor c = null;
    try {
      // A non-numeric id throws here and is caught, so the caller sees not_found.
      long lid = Long.parseLong(id);
      // Queries the single-item URI in the Files table, so the row is found whether it is an image
      // or a video.
      c = getContext().getContentResolver().query(
        ContentUris.withAppendedId(filesUri(), lid),
        new String[]{ C_ID, C_TYPE, C_W, C_H, C_DUR, C_TAKEN, C_MOD, C_NAME, C_MIME, C_SIZE, C_ORIENT },
        null, null, null
      );
      if (c != null && c.moveToFirst()) return new Cols(c).read(c);
      return null;
    } catch (Exception e) {
      return null;
    } finally {
      if (c != null) c.close();
    }
  }

  // ---------- запись ----------

  private static class Row {
    /**
     * durationMs and takenAt are milliseconds, while modified stays in seconds as MediaStore
     * stores it.
     */
    long id, durationMs, takenAt, modified, size;
    int type, width, height, orientation;
    String name, mime;
  }

  /** Индексы колонок — один раз на курсор, не на строку. */
  private static class Cols {
    /**
     * Each index is -1 when the cursor lacks that column; read() checks each index and uses a
     * default instead of throwing.
     */
    final int id, type, w, h, dur, taken, mod, name, mime, size, orient;
    Cols(Cursor c) {
      id = c.getColumnIndex(C_ID); type = c.getColumnIndex(C_TYPE);
      w = c.getColumnIndex(C_W); h = c.getColumnIndex(C_H); dur = c.getColumnIndex(C_DUR);
      taken = c.getColumnIndex(C_TAKEN); mod = c.getColumnIndex(C_MOD);
      name = c.getColumnIndex(C_NAME); mime = c.getColumnIndex(C_MIME); size = c.getColumnIndex(C_SIZE);
      orient = c.getColumnIndex(C_ORIENT);
    }
    Row read(Cursor c) {
      Row r = new Row();
      r.id = id >= 0 ? c.getLong(id) : 0;
      // A missing type column defaults to image, so uriFor then targets the Images collection.
      r.type = type >= 0 ? c.getInt(type) : TYPE_IMAGE;
      r.width = w >= 0 && !c.isNull(w) ? c.getInt(w) : 0;
      r.height = h >= 0 && !c.isNull(h) ? c.getInt(h) : 0;
      r.durationMs = dur >= 0 && !c.isNull(dur) ? c.getLong(dur) : 0;
      r.modified = mod >= 0 && !c.isNull(mod) ? c.getLong(mod) : 0;
      long taken = this.taken >= 0 && !c.isNull(this.taken) ? c.getLong(this.taken) : 0;
      // Example: no DATE_TAKEN and modified 5 seconds gives takenAt 5000 ms.
      r.takenAt = taken > 0 ? taken : r.modified * 1000; // фолбэк — дата изменения
      r.name = name >= 0 ? c.getString(name) : null;
      r.mime = mime >= 0 ? c.getString(mime) : null;
      r.size = size >= 0 && !c.isNull(size) ? c.getLong(size) : 0;
      r.orientation = orient >= 0 && !c.isNull(orient) ? c.getInt(orient) : 0;
      // 90/270 = кадр повёрнут: меняем ширину и высоту местами, чтобы размеры были визуальными.
      if ((r.orientation == 90 || r.orientation == 270) && r.width > 0 && r.height > 0) {
        int t = r.width; r.width = r.height; r.height = t;
      }
      return r;
    }
  }
}
