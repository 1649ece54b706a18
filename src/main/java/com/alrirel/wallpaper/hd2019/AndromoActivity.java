package com.alrirel.wallpaper.hd2019;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** Base of the app's activities: lays out the subclass and sets up its title bar. */
public abstract class AndromoActivity extends Activity {

    protected abstract boolean usesActionBar();

    public abstract String[] getActivityClassNames();

    protected abstract String getScreenName();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowPromo();

    /** Sets the content view; called from onCreate, so views can be found right after it. */
    protected abstract void initLayout();

    public void loadAds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the content view exists before any subclass code that
        // follows its own super call.
        initLayout();
    }

    protected void setupToolbar() {
        setTitle(getActivityTitle());
        // Null when the theme has no action bar; then only the title is set.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (usesActionBar()) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public static class PromoHelper {
        /** "none" means that the screen has no promo. */
        public boolean shouldShow(Context context, String promoId) {
            // A null promoId also counts as a promo to show.
            return !"none".equals(promoId);
        }
    }
}
