package com.dj.music.micmic;

/**
 * The attribute sets of the app's own views.
 */
public class ViewAttrs {
    public static class Styleable {
        /** adjust, heightRatio, parentId and widthRatio, at indexes 0 to 3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
