package com.dj.music.micmic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes the image to the drawable's aspect ratio. The adjust attribute is a bit mask: bit 1 sets
 * matchWidth, bit 2 sets matchHeight, and 3 sets both, which fits the image inside the box.
 */
public class AspectRatioImageView extends ImageView {

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int padW = this.getPaddingLeft() + this.getPaddingRight();
        int padH = this.getPaddingTop() + this.getPaddingBottom();
        // Space available for content once padding is removed. This can go negative when padding
        // exceeds the spec size.
        double maxW = MeasureSpec.getSize(widthMeasureSpec) - padW;
        double maxH = MeasureSpec.getSize(heightMeasureSpec) - padH;
        // Optionally cap the available size by a fraction of an ancestor's size
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // The search starts at the direct parent and stops at the first ancestor whose id
            // matches. If no ancestor matches up to the root, whose parent is not a View, nothing
            // is capped.
            View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams pParams = parent.getLayoutParams();
                    if (pParams != null) {
                        // A fixed layout width wins. Otherwise the measured width is used, which
                        // may come from an earlier pass. Example: width 1000, widthRatio 0.5,
                        // padding 20 gives 480.
                        double pW = pParams.width > 0 ? pParams.width : parent.getMeasuredWidth();
                        double parentMaxW = pW * this.widthRatio - padW;
                        double pH = pParams.height > 0 ? pParams.height : parent.getMeasuredHeight();
                        double parentMaxH = pH * this.heightRatio - padH;
                        // A cap of zero or less is ignored, so an unmeasured ancestor never
                        // shrinks the view.
                        if (parentMaxW > 0.0 && maxW > parentMaxW) {
                            maxW = parentMaxW;
                        }
                        if (parentMaxH > 0.0 && maxH > parentMaxH) {
                            maxH = parentMaxH;
                        }
                    }
                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.matchWidth && this.matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Example: drawable 200x100 in a 300x300 space gives sw 1.5 and sh 3. The smaller
                // scale, 1.5, wins, giving 300x150 plus padding. floor(x + 0.5) rounds halves up.
                if (w > 0.0 && h > 0.0) {
                    double sw = Math.abs(maxW / w);
                    double sh = Math.abs(maxH / h);
                    double s = Math.min(sw, sh);
                    int newW = padW + (int)Math.floor(w * s + 0.5);
                    int newH = padH + (int)Math.floor(h * s + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0.0) {
                    double h = d.getIntrinsicHeight();
                    // The width spec keeps its mode with the available, possibly capped, width, and
                    // the height follows the ratio. Example: maxW 300 and drawable 200x100 give
                    // height 150 plus padding.
                    int newH = padH + (int)(0.5 + maxW * h / w);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(padW + maxW), modeW), MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0.0) {
                    double w = d.getIntrinsicWidth();
                    int newW = padW + (int)(0.5 + maxH * w / h);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(padH + maxH), modeH));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor is named, which turns the ratio cap off.
        this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        attributes.recycle();

    }

}
