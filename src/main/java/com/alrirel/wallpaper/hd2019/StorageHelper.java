package com.alrirel.wallpaper.hd2019;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

public class StorageHelper {
    /** External storage is mounted and writable. */
    public static boolean isExternalStorageReady() {
        // Only MEDIA_MOUNTED counts: read-only and unmounted states give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** External storage is mounted, writable or read-only. */
    public static boolean isExternalStorageMounted() {
        // Reads the state twice, so a change between the two calls can mix their results.
        return isExternalStorageReady()
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /** Tells the user that no app could take the saved picture. */
    public static void showStorageNotice(Activity activity) {
        Toast.makeText(activity, R.string.no_app_for_picture, Toast.LENGTH_LONG).show();
    }
}
