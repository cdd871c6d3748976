/*
 * Sets up a screen in a fixed order. onCreate has the subclass put its layout in place before it
 * looks up R.id.toolbar, and installs that toolbar only when the subclass enables it. It then
 * posts the ad load on a Handler that belongs to the screen, and onDestroy removes that post.
 * onPostCreate hands the theme's primary colour to the swatch hook, and the home button finishes
 * the screen.
 */
package com.dj.music.micmic;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: a subclass gives its layout in setContentView(), and the base
 * sets up the layout's toolbar (R.id.toolbar) as the action bar, with an up button when a parent
 * screen is reachable. Once the screen is made, the control colours follow the toolbar's, and the
 * ad is loaded again after a delay.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * One second, in milliseconds, between onCreate and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Made on the thread that constructs the screen, which for an activity is the main thread, so
     * the ad load runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Kept in a field so onDestroy can remove this exact Runnable; a new instance there would not
     * match the one that was posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Holds no state; callers pass the screen in, so one helper serves every screen.
     */
    public static class ActivityHelper {
        /**
         * True when one of the screen's parent class names is another screen of this app. The
         * style names the navigation the app is built with; the up button is its "material" kind.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // Returns at the first name the package manager resolves as a component of this app's
            // package; an empty array gives false.
            for (String className : activity.getParentClassNamesArray()) {
                // The screen's own class is skipped, so a screen that lists itself as its parent
                // does not count as reachable.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // A name that is not declared as an activity throws NameNotFoundException, and
                    // the loop goes on to the next name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return false;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Read by ActivityHelper.isParentReachable, which tries each entry in turn.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the screen is made, with the toolbar's background colour and the colour for the
     * controls, or -1 where a colour is to come from the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called a moment after the screen is made, for the ad to load again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below; with no layout in place yet, the toolbar lookup
        // would find nothing.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a subclass with the toolbar off, leaves the theme's
        // own action bar, or none.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The up arrow shows only when a parent is reachable; pressing it reaches
                // onOptionsItemSelected as android.R.id.home.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Posted on every onCreate, including each time the screen is made again.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The -1 tells the receiver to take the controls' colour from the theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Drops the ad load if its one-second delay has not run out, so it does not run on a
        // destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The end of a subclass's onCreateOptionsMenu, once it has inflated its menu. The base adds
     * nothing; the flag is whether it would add its own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addItems) {
        // Calls the framework's one-argument version directly, and its result decides whether the
        // menu shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen rather than starting the parent anew, which returns to
            // whatever lies below it in the task.
            finish();
            return true;
        }
        // Other items go on to the framework's handling.
        return super.onOptionsItemSelected(item);
    }
}
