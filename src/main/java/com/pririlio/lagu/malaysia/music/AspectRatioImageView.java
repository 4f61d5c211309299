/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of a named ancestor's size. The constructor reads the flags and ratios once from XML attributes.
 * onMeasure then works in content space (measure-spec size minus padding). It first clamps that
 * space to the ancestor limit, then rewrites one or both measure specs as EXACTLY before
 * delegating to ImageView.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Fractions of the ancestor's width and height used as the cap. When both are 1.0 the ancestor
     * lookup is skipped entirely, even if parentViewId is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int parentViewId;
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bitmask: bit value 1 sets adjustWidth and bit value 2 sets
        // adjustHeight. A value of 3 sets both, and 0 (the default) sets neither, which leaves
        // measurement entirely to ImageView.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // Without a parentView (NO_ID) no ancestor limit is applied.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();

        // Doubles keep the scaling below fractional until the final rounding to whole pixels.
        double widthAdjusted = widthSize - horizPadding;
        double heightAdjusted = heightSize - vertPadding;

        // Limit the available size to a fraction of the given ancestor's size
        if ((parentViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Only the nearest ancestor whose id matches is used; the loop breaks after it.
            // Reaching a non-View parent, such as the view root, ends the search with no limit.
            View v = (View) getParent();

            while (v != null) {
                if (v.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();

                    double limitW = -1.0;
                    double limitH = -1.0;

                    if (lp != null) {
                        // A positive layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's measured size is used instead, which may
                        // come from an earlier layout pass. Example: lp.width 400, widthRatio 0.5,
                        // horizontal padding 20 gives limitW 180.
                        if (lp.width > 0)
                            limitW = lp.width * widthRatio;
                        else
                            limitW = v.getMeasuredWidth() * widthRatio;
                        limitW -= horizPadding;

                        if (lp.height > 0)
                            limitH = lp.height * heightRatio;
                        else
                            limitH = v.getMeasuredHeight() * heightRatio;
                        limitH -= vertPadding;
                    }

                    // A limit can only shrink the available space, and a non-positive limit is
                    // ignored.
                    if ((limitH > 0.0) && (heightAdjusted > limitH)) {
                        heightAdjusted = limitH;
                    }

                    if ((limitW > 0.0) && (widthAdjusted > limitW)) {
                        widthAdjusted = limitW;
                    }

                    break;
                }

                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            double multiplier;
            double wValue;
            double hValue;

            if (adjustWidth && adjustHeight) {
                wValue = (double) d.getIntrinsicWidth();
                hValue = (double) d.getIntrinsicHeight();

                if ((wValue > 0.0) && (hValue > 0.0)) {
                    // Both flags set: scale to fit inside the space, keeping the aspect ratio.
                    // Example: 300x200 available and a 100x50 drawable give min(3, 4) = 3, so
                    // 300x150 plus padding. Drawables that report no intrinsic size (-1) keep the
                    // original specs.
                    multiplier = Math.min(Math.abs(widthAdjusted / wValue),
                            Math.abs(heightAdjusted / hValue));
                    widthSize = (int) ((wValue * multiplier) + 0.5) + horizPadding;
                    heightSize = (int) ((hValue * multiplier) + 0.5) + vertPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
                            MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
                            MeasureSpec.EXACTLY);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (adjustWidth) {
                wValue = (double) d.getIntrinsicWidth();
                hValue = (double) d.getIntrinsicHeight();

                if (wValue > 0.0) {
                    // With only the width flag, the incoming width spec is kept and the height is
                    // derived from the available width. Example: width 300 and a 100x50 drawable
                    // give height 150 plus vertical padding.
                    heightSize = (int) ((widthAdjusted * hValue / wValue) + 0.5) + vertPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
                            MeasureSpec.EXACTLY);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (adjustHeight) {
                hValue = (double) d.getIntrinsicHeight();

                if (hValue > 0.0) {
                    wValue = (double) d.getIntrinsicWidth();
                    // The mirror case: the width is derived from the available height. Example:
                    // height 150 and a 100x50 drawable give width 300 plus horizontal padding.
                    widthSize = (int) ((wValue * heightAdjusted / hValue) + 0.5) + horizPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        // Reached when there is no drawable, or when neither adjust flag is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
