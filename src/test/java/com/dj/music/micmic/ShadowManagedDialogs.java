/*
 * Replaces the managed-dialog methods of Robolectric's Activity shadow with calls into the real
 * Activity code through Shadow.directlyOn, so showing, dismissing and removing follow the
 * framework's own bookkeeping. The one-argument showDialog goes through the two-argument form with
 * no args bundle.
 */
package com.dj.music.micmic;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's activity shadow keeps its own managed dialogs: its removeDialog does not dismiss,
 * and a recreated screen gets no dialogs back. This shadow lets Android's own Activity manage
 * them, as a device does.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * Robolectric injects the activity being shadowed here; directlyOn needs this instance to call
     * the real method.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // directlyOn runs Activity's own method and skips this shadow, so the call does not loop
        // back into showDialog here.
        return Shadow.directlyOn(activity, Activity.class, "showDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        Shadow.directlyOn(activity, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Shadow.directlyOn(activity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
    }
}
