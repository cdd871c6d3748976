/*
 * Each measure call puts the view inside a FrameLayout with the id recycler, added to the activity
 * at 1000 by 1000. It then measures the view with an EXACTLY width and an AT_MOST height. The
 * adjust, parentId, widthRatio and heightRatio attributes come from Robolectric-built attribute
 * sets. The drawable has a 2:1 ratio, and the padding adds 20 pixels on each axis.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView sizes itself to its drawable's ratio, by its layout attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with a 200 x 100 drawable and 10 pixels of padding each side, measured in the space. */
    private AspectRatioImageView measure(AttributeSet attributes, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.setPadding(10, 10, 10, 10);
        FrameLayout parent = new FrameLayout(activity);
        // This id is what "@id/recycler" in parentId refers to.
        parent.setId(R.id.recycler);
        parent.addView(view);
        activity.addContentView(parent, new ViewGroup.LayoutParams(1000, 1000));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        // Comparing strings makes a failure show both dimensions together.
        assertEquals(width + " x " + height, view.getMeasuredWidth() + " x " + view.getMeasuredHeight());
    }

    @Test
    public void followsItsDrawablesRatio() {
        // Matching the width, the height follows: 300 - 20 wide gives 140 high, plus padding.
        assertSize(300, 160, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build(), 300, 1000));
        // Matching the height, the width follows: 100 - 20 high gives 160 wide, plus padding.
        assertSize(180, 100, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build(), 300, 100));
        // Matching both, it fits inside the box.
        assertSize(300, 160, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build(), 300, 300));
        // The 50-pixel limit binds: 50 - 20 gives 30 high, so 60 wide plus padding is 80.
        assertSize(80, 50, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build(), 300, 50));
        // With neither, it measures as an ImageView.
        assertSize(300, 120, measure(Robolectric.buildAttributeSet().build(), 300, 1000));
    }

    @Test
    public void isCappedByAShareOfTheNamedAncestor() {
        // Half of the 1000-wide ancestor, less padding, is 480 wide: 240 high, plus padding.
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1.0").build();
        // heightRatio 1.0 allows 1000 high, which does not bind here.
        assertSize(500, 260, measure(attributes, 800, 800));
        // An ancestor that is not on the way up to the window caps nothing.
        attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/scrollview").addAttribute(R.attr.widthRatio, "0.5").build();
        // With no cap, 800 - 20 gives 780 wide, so 390 high plus padding is 410.
        assertSize(800, 410, measure(attributes, 800, 800));
    }
}
