// Stand-in for the ad network: it serves no ad and leaves the layout as it is.
package com.alrirel.wallpaper.hd2019;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }
}
