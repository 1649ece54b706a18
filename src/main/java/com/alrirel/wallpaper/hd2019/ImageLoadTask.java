package com.alrirel.wallpaper.hd2019;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset off the main thread and caches it. It is shown only if the view still waits
 * for that path: a recycled view may have been bound to another one meanwhile.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView view;
    private final String assetPath;

    public ImageLoadTask(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        // Runs on a pool thread; the stream is closed whether decoding succeeds or not.
        try (InputStream in = view.getContext().getAssets().open(assetPath)) {
            return new BitmapDrawable(view.getResources(), BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A failed open caches nothing and leaves the view as it was.
        if (drawable == null) {
            return;
        }
        // Cached even when the view has moved on, so the next bind of this path shows it at once.
        ImageCache.getInstance(view.getContext()).put(assetPath, drawable);
        if (assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
