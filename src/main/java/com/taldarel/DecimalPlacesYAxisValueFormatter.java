/*
 * Formats chart y-axis labels with grouping separators and a fixed number of decimal places;
 * setDecimalPlaces() rebuilds the pattern getFormattedValue() uses.
 */
package com.taldarel;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class DecimalPlacesYAxisValueFormatter implements YAxisValueFormatter {

    int decimalPlaces = 0;

    private DecimalFormat mFormat = new DecimalFormat("###,###,##0");

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // The axis argument is ignored, so every axis gets the same pattern.
        return mFormat.format(value);
    }

    public void setDecimalPlaces (int places){
        decimalPlaces = places;

        String formatString = "###,###,##0";

        // For example, places = 2 gives "###,###,##0.00". Zero or a negative count adds no decimal
        // point, so values are shown as whole numbers.
        if (places>0) formatString = formatString + ".";

        for (int i=0; i<places; i++){
            formatString = formatString + "0";
        }

        mFormat = new DecimalFormat(formatString);
    }
}
