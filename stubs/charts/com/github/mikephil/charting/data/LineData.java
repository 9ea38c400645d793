/*
 * Stand-in for MPAndroidChart 2.x's LineData (not served by any registry here): the x values
 * (labels along the x axis) and the data sets a LineChart draws.
 */
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class LineData {

    private final String[] mXVals;
    private final List<LineDataSet> mDataSets;

    public LineData(String[] xVals, LineDataSet dataSet) {
        this(xVals, Collections.singletonList(dataSet));
    }

    public LineData(String[] xVals, List<LineDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public String[] getXVals() {
        return mXVals;
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    /** Number of entries over all data sets. */
    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : mDataSets) {
            count += set.getEntries().size();
        }
        return count;
    }
}
