package com.alrirel.wallpaper.hd2019;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ThemeHelper {
    /** The theme that the manifest sets for this activity, else the application's. */
    public static int resolveTheme(Context activity) {
        try {
            return activity.getPackageManager()
                    .getActivityInfo(new ComponentName(activity, activity.getClass()), 0)
                    .getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the manifest declares no such activity; gives the application's theme,
            // 0 if it sets none.
            return activity.getApplicationInfo().theme;
        }
    }
}
