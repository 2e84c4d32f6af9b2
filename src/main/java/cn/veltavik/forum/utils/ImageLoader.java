/*
 * A picture is looked for in three places in turn: the memory cache, then a file named
 * URLUtil.getMD5(url) in the cache folder, then the network. DisplayImage runs on the caller's
 * thread and hands misses to a three-thread pool. The pool posts finished bitmaps back through a
 * main-looper handler, and the views map decides whether the view still wants that URL.
 * DownloadImage reuses the same load path and then writes a second copy. clearCache empties the
 * memory and file caches but leaves saved pictures alone.
 */
package cn.veltavik.forum.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures by URL into ImageViews, with a memory cache and a file cache under
 * FileManager.getSaveFilePath() + "cache/"; DownloadImage keeps a copy in the save folder.
 */
public class ImageLoader {

    /**
     * Created on the first getInstance call; the context passed on later calls is ignored.
     */
    private static ImageLoader instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Capped at an eighth of the heap limit, with each entry counted in bytes. With a 64 MB limit
     * it holds 8 MB of bitmaps and evicts the least recently used entries beyond that.
     */
    private final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /** The URL each view waits for, so a late picture does not replace a newer one. */
    private final Map<ImageView, String> views =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private ImageLoader(Context context) {
        // The application context is kept, so the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    private static File cacheDir() {
        return new File(FileManager.getSaveFilePath() + "cache/");
    }

    /** The picture's bytes, from the file cache or else the network (then cached). */
    private static byte[] load(String url) throws Exception {
        File file = new File(cacheDir(), URLUtil.getMD5(url));
        if (file.exists()) {
            return NetUtil.read(new FileInputStream(file));
        }
        HttpURLConnection conn = NetUtil.open(url);
        byte[] data;
        try {
            data = NetUtil.read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
        // A failure to write the cache file is only logged; the downloaded bytes are still
        // returned and shown.
        try {
            cacheDir().mkdirs();
            write(file, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Decodes, halving the size until both sides fit in 2048 pixels. */
    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the dimensions and allocates no pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // For example, 5000x3000: 5000 > 2048 gives sample 2, 2500 > 2048 gives 4, and 1250 stops
        // the loop, so the result is 1250x750. If the bounds cannot be read, the sizes are
        // negative, the loop does not run, and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / sample > 2048) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Shows the picture at url in view; the third argument (false at every call site) is not
     * used.
     */
    public void DisplayImage(final String url, final ImageView view, boolean unused) {
        // The URL is recorded before the cache check, so any earlier pending load for this view is
        // overridden even on a cache hit.
        views.put(view, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = decode(load(url));
                    // Null means the bytes are not a decodable picture; the view keeps whatever it
                    // showed.
                    if (bitmap == null) {
                        return;
                    }
                    // The cache is filled from the worker thread; LruCache synchronizes its own
                    // operations.
                    memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The bitmap is set only if this URL is still the latest one requested
                            // for this view.
                            if (url.equals(views.get(view))) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Saves the picture at url into the save folder and toasts the result. */
    public void DownloadImage(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    byte[] data = load(url);
                    // The copy is named with URLUtil.getMD5 plus ".jpg" whatever the real format
                    // is. load may take the bytes from the file cache without touching the
                    // network.
                    File dir = new File(FileManager.getSaveFilePath());
                    dir.mkdirs();
                    write(new File(dir, URLUtil.getMD5(url) + ".jpg"), data);
                    ok = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
                // The message is chosen on the worker thread, and the Toast is posted to the main
                // thread.
                final String text = ok ? "图片已保存" : "保存失败";
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.evictAll();
        // listFiles returns null when the folder does not exist yet, hence the check.
        File[] files = cacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
