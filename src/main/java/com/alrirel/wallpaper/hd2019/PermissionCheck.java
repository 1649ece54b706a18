package com.alrirel.wallpaper.hd2019;

import android.app.ActivityManager;

/** Whether the app must leave the device's wallpaper alone: read once, when the class loads. */
public class PermissionCheck {
    /**
     * True while the monkey test tool drives the device; fixed for the life of the process.
     */
    private static final boolean RESTRICTED = ActivityManager.isUserAMonkey();

    public static boolean isRestricted() {
        return RESTRICTED;
    }
}
