/*
 * Launches the app as the launcher would and prints what the first screen shows: its class, title,
 * column count, and which index file each thumbnail matches once all have loaded. Its static
 * helpers are shared with Gallery218576Test. showGrid and awaitImage drive the main looper while
 * loads finish on other threads, and bitmapOf and asset give the shown and the decoded bitmaps
 * that get compared.
 */
package com.alrirel.wallpaper.hd2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;

/**
 * Starts the app under Robolectric as Android would, from the launcher entry of the packaged
 * manifest, and prints what its screen shows. Run as: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The asset folder prefix, the same one Gallery218576_Content builds its paths from.
     */
    static final String FOLDER = "Gallery218576/gallery_1036574_893159_218576/";

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the MAIN/LAUNCHER activity from the manifest, and its class
        // is then loaded by name.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        GridLayout grid = showGrid(activity);
        System.out.println("Screen: " + launch.getComponent().getClassName());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Columns: " + grid.getColumnCount());
        String[] files = context.getResources().getStringArray(R.array.Gallery218576_photo_index_files);
        Bitmap[] assets = new Bitmap[files.length];
        for (int f = 0; f < files.length; f++) {
            assets[f] = asset(context, FOLDER + files[f]);
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            Bitmap shown = bitmapOf(grid.getChildAt(i).findViewById(R.id.thumbnail));
            String file = "(not loaded)";
            // Each shown bitmap is compared by pixels with every decoded index file, and the last
            // match wins. A thumbnail with no bitmap, or one matching no file, prints "(not
            // loaded)".
            for (int f = 0; f < files.length; f++) {
                String name = files[f];
                if (shown != null && shown.sameAs(assets[f])) {
                    file = FOLDER + name + ", " + shown.getWidth() + "x" + shown.getHeight();
                }
            }
            System.out.println("Thumbnail " + (i + 1) + ": " + file);
        }
    }

    /** Waits until every thumbnail has loaded, then gives the grid. */
    static GridLayout showGrid(Activity activity) throws InterruptedException {
        // The stub RecyclerView adds its GridLayout as its only child, so child 0 holds one cell
        // per adapter item.
        GridLayout grid = (GridLayout) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            awaitImage(grid.getChildAt(i).findViewById(R.id.thumbnail));
        }
        return grid;
    }

    /** Runs the main looper until the view shows a bitmap (loads run on other threads). */
    static Bitmap awaitImage(ImageView view) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Each sleep lets executor threads finish
        // decoding, and each idle runs the posted onPostExecute. A view that is still empty
        // afterwards gives null.
        for (int round = 0; round < 500 && bitmapOf(view) == null; round++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return bitmapOf(view);
    }

    static Bitmap bitmapOf(ImageView view) {
        // Null when the view has no drawable or one that is not a BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    static Bitmap asset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
