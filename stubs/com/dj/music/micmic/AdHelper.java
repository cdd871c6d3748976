/*
 * STAND-IN: the ad network is not rebuilt. This replaces the app's ad helper so that the screens
 * run; it loads and shows no ad, and the ad layout stays empty.
 */
package com.dj.music.micmic;

import android.content.Context;
import android.widget.LinearLayout;

public class AdHelper {
    /** Would load an ad into the layout; shows none. */
    public static void showContentAd(Context context, LinearLayout adLayout) {
    }

    /** Would load the shown ads again; there are none. */
    public static void refresh() {
    }
}
