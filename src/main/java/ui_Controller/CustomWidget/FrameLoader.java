package ui_Controller.CustomWidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import GeneralFunction.Logger;

/**
 * Decodes image files into bitmaps on worker threads, bounded in pixels, with a memory and a disk cache;
 * results (null when the file can't be decoded) come back on the main thread under the index they were asked
 * for, which follows remove(index).
 */
public class FrameLoader {
    private static final String TAG = "FrameLoader";

    public static class LoadOptions {
        public String cachePath = null;
        public int maxImagePixels = 1920 * 1080;
        public int thumbnailPixels = 320 * 240;
        public int threadCount = 1;
        public int queueDelay = 0;      // ms a worker waits before each decode
        public int quality = 100;       // JPEG quality of the disk cache
        public boolean useMemoryCache = true;
        public boolean useDiskCache = false;
        public boolean autoRecycle = false;
        public boolean keepAspectRatio = true;
    }

    public interface FrameCallback {
        void onFrameLoaded(Bitmap frame, int index);
    }

    private static class Task {
        int index;
        boolean cancelled = false;
    }

    private final LoadOptions options;
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Main thread only. The memory cache keeps the most recently used frames within an eighth of the heap.
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final HashMap<Integer, ArrayList<String>> keysByIndex = new HashMap<>();
    private final ArrayList<Task> pending = new ArrayList<>();

    public FrameLoader(LoadOptions options) {
        this.options = options;
        int threads = Math.max(1, options.threadCount);
        executor = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Idle workers end, so a loader that is dropped leaves no threads behind.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * sizeLevel 0 bounds the frame by thumbnailPixels, any other value by maxImagePixels. width and height
     * above 0 also fit it into that box (exactly, when keepAspectRatio is off); -1 keeps its own size.
     */
    public void load(final String path, int index, int sizeLevel, final int width, final int height, final FrameCallback callback) {
        if (path == null) {
            return;
        }
        final int bound = sizeLevel == 0 ? options.thumbnailPixels : options.maxImagePixels;
        final String key = path + "|" + bound + "|" + width + "x" + height;
        Bitmap cached = memoryCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            callback.onFrameLoaded(cached, index);
            return;
        }
        final Task task = new Task();
        task.index = index;
        pending.add(task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (options.queueDelay > 0) {
                    try {
                        Thread.sleep(options.queueDelay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                final Bitmap frame = task.cancelled ? null : decode(path, key, bound, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pending.remove(task);
                        if (task.cancelled) {
                            return;
                        }
                        if (frame == null) {
                            callback.onFrameLoaded(null, task.index);
                            return;
                        }
                        if (options.useMemoryCache) {
                            memoryCache.put(key, frame);
                            ArrayList<String> keys = keysByIndex.get(task.index);
                            if (keys == null) {
                                keys = new ArrayList<>();
                                keysByIndex.put(task.index, keys);
                            }
                            keys.add(key);
                        }
                        callback.onFrameLoaded(frame, task.index);
                    }
                });
            }
        });
    }

    /**
     * Drops what was loaded or asked for under index; later indices move down one, as in the adapters.
     */
    public void remove(int index) {
        for (Task task : pending) {
            if (task.index == index) {
                task.cancelled = true;
            } else if (task.index > index) {
                task.index--;
            }
        }
        dropKeys(keysByIndex.remove(index));
        HashMap<Integer, ArrayList<String>> shifted = new HashMap<>();
        Iterator<Integer> it = keysByIndex.keySet().iterator();
        while (it.hasNext()) {
            int i = it.next();
            shifted.put(i > index ? i - 1 : i, keysByIndex.get(i));
        }
        keysByIndex.clear();
        keysByIndex.putAll(shifted);
    }

    public void clear() {
        for (Task task : pending) {
            task.cancelled = true;
        }
        pending.clear();
        for (ArrayList<String> keys : keysByIndex.values()) {
            dropKeys(keys);
        }
        keysByIndex.clear();
    }

    private void dropKeys(ArrayList<String> keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            Bitmap bitmap = memoryCache.remove(key);
            if (options.autoRecycle && bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    private Bitmap decode(String path, String key, int bound, int width, int height) {
        File cacheFile = null;
        if (options.useDiskCache && options.cachePath != null) {
            cacheFile = new File(options.cachePath, "frame_" + Integer.toHexString(key.hashCode()) + ".jpg");
            if (cacheFile.exists() && cacheFile.lastModified() >= new File(path).lastModified()) {
                Bitmap cached = BitmapFactory.decodeFile(cacheFile.getPath());
                if (cached != null) {
                    return cached;
                }
            }
        }
        Bitmap frame;
        if (width > 0 && height > 0 && !options.keepAspectRatio) {
            frame = loadBitmap(path, bound, -1, -1);
            if (frame != null) {
                frame = Bitmap.createScaledBitmap(frame, width, height, true);
            }
        } else {
            frame = loadBitmap(path, bound, width, height);
        }
        if (frame != null && cacheFile != null) {
            try {
                FileOutputStream out = new FileOutputStream(cacheFile);
                frame.compress(Bitmap.CompressFormat.JPEG, options.quality, out);
                out.close();
            } catch (IOException e) {
                Logger.log(TAG, "disk cache write failed: " + e.getMessage(), 1);
            }
        }
        return frame;
    }

    /**
     * Decodes with the smallest power-of-two subsampling that brings it under maxPixels, then, when width
     * and height are above 0, scales it down to fit that box, keeping its aspect ratio. Null if undecodable.
     */
    public static Bitmap loadBitmap(String path, int maxPixels, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (maxPixels > 0 && (long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > maxPixels) {
            sample *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1.0f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
