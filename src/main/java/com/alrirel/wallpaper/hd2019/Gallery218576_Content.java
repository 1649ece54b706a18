/*
 * Shows one full-size photo picked by the intent's index_position extra. The base class's onCreate
 * lays out the screen, setupToolbar then applies the fixed settings overridden below, such as the
 * hidden action bar. The photo's asset path is built from the folder and the photo_files array.
 * The view is tagged with that path before ImageCache is asked for it, so a background load can
 * still recognise its target when it finishes.
 */
package com.alrirel.wallpaper.hd2019;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/** Shows one photo of the gallery, full size: the one at the extra index_position. */
public class Gallery218576_Content extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        // A missing extra gives 0, the first photo; an index past the array's end throws.
        int index = getIntent().getIntExtra("index_position", 0);
        String filePath = "Gallery218576/gallery_1036574_893159_218576/"
                + getResources().getStringArray(R.array.Gallery218576_photo_files)[index];
        ImageView photo = findViewById(R.id.photo);
        photo.setTag(filePath);
        BitmapDrawable drawable =
                ImageCache.getInstance(this).getDrawable(filePath, new ImageLoadTask(photo, filePath));
        // Null means a load was started; its onPostExecute sets the image once the tag still
        // matches.
        if (drawable != null) {
            photo.setImageDrawable(drawable);
        }
    }

    @Override
    protected final boolean usesActionBar() {
        return false;
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getScreenName() {
        return "Photo Content";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Gallery218576_activity_title);
    }

    @Override
    protected final boolean shouldShowPromo() {
        return false;
    }

    @Override
    protected final void initLayout() {
        setContentView(R.layout.photo_content_main);
    }
}
