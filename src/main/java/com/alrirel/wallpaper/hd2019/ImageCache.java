package com.alrirel.wallpaper.hd2019;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/** The app's decoded asset images, kept within an eighth of the heap. */
public class ImageCache {
    private static ImageCache instance;

    private final Context app;

    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String assetPath, BitmapDrawable drawable) {
                    return drawable.getBitmap().getByteCount();
                }
            };

    private ImageCache(Context app) {
        this.app = app;
    }

    /** The cache of the application that context belongs to. */
    public static synchronized ImageCache getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance and drops every cached image.
        if (instance == null || instance.app != app) {
            instance = new ImageCache(app);
        }
        return instance;
    }

    /** The cached drawable of assetPath, or null after starting task to load it. */
    public BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            // Started on every miss, so two requests for one uncached path decode it twice.
            task.executeOnExecutor(ImageLoadTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    /**
     * Filled from ImageLoadTask.onPostExecute, on the main thread.
     */
    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}
