/*
 * Stand-in for MPAndroidChart 2.x's ViewPortHandler (not served by any registry here): holds the
 * rectangle of the chart's content area, which LineChart lays out and draws into and hands to the
 * value formatters.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}
