/*
 * Static lookups of the app's theme colours, its label and its Application, for code that has no
 * Activity at hand.
 */
package com.dj.music.micmic;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Facts about the app itself.
 */
public class AppInfo {
    /** The accent colour of the app's theme. */
    static int getDefaultAccent(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** The name a share names when no track describes itself: the app's own. */
    static String getShareName(Context context, int accent) {
        // The label comes through the package manager, so a label given as a string resource comes
        // out in the current locale.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The application, for the parts that are called without a context. */
    static Context getContext() {
        // Gives the running Application, so code such as AudioCacheMap.getDirectory needs no
        // context passed in.
        return ActivityThread.currentApplication();
    }
}
