/*
 * Stand-in for MPAndroidChart 2.x's YAxisValueFormatter (not served by any registry here): turns a
 * value on a y axis into the label LineChart draws beside that axis.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);
}
