/*
 * Stand-in for MPAndroidChart 2.x's LineDataSet (not served by any registry here): one line's
 * entries, label, axis and look (colours, circles, value labels and their formatter).
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Collections;
import java.util.List;

public class LineDataSet {

    private final List<Entry> mEntries;
    private final String mLabel;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private List<Integer> mColors = Collections.singletonList(Color.rgb(140, 234, 255));
    private List<Integer> mCircleColors = mColors;
    private float mCircleSize = 4f; // radius in dp
    private int mCircleColorHole = Color.WHITE;
    private boolean mDrawCircleHole = true;
    private boolean mDrawCircles = true;
    private boolean mDrawValues = true;
    private ValueFormatter mValueFormatter;

    /**
     * A null entry list stays null here, while MPAndroidChart 2.x's DataSet replaces a null list
     * with an empty one.
     */
    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    /** Colour of the line segment that starts at entry index, cycling through the colours. */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setCircleColors(List<Integer> colors) {
        mCircleColors = colors;
    }

    public int getCircleColor(int index) {
        return mCircleColors.get(index % mCircleColors.size());
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public float getCircleSize() {
        return mCircleSize;
    }

    public void setCircleColorHole(int color) {
        mCircleColorHole = color;
    }

    public int getCircleColorHole() {
        return mCircleColorHole;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public boolean isDrawCircleHoleEnabled() {
        return mDrawCircleHole;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * Gives null when no formatter was set, and LineChart then uses its own decimal pattern;
     * MPAndroidChart 2.x hands back a default formatter instead.
     */
    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
