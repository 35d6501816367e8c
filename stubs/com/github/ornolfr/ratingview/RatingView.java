/*
 * Passes attributes to View alone and reads no rating.
 */
package com.github.ornolfr.ratingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the rating bar library's RatingView, which no registry serves. The app only looks
 * it up in its rows and sets no rating, so it is a plain empty view that the layout inflater can
 * build.
 */
public class RatingView extends View {

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
