package com.pririlio.lagu.malaysia.music;

/**
 * The custom views' styleable attributes, as declared in res/values.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int AspectRatioImageView_adjust = R.styleable.AspectRatioImageView_adjust;
        static final int AspectRatioImageView_parentView = R.styleable.AspectRatioImageView_parentView;
        static final int AspectRatioImageView_widthRatio = R.styleable.AspectRatioImageView_widthRatio;
        static final int AspectRatioImageView_heightRatio = R.styleable.AspectRatioImageView_heightRatio;

        private Styleable() {
        }
    }
}
