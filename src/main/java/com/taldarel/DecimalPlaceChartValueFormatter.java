package com.taldarel;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Formats chart value labels with grouping separators and a configurable number of fixed decimal
 * places. The default is none.
 */
public class DecimalPlaceChartValueFormatter implements ValueFormatter {

    int decimalPlaces = 0;

    private DecimalFormat mFormat = new DecimalFormat("###,###,##0");

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
            ViewPortHandler viewPortHandler) {
        return mFormat.format(value);
    }

    /**
     * For example, setting places to 2 gives "###,###,##0.00", so 1234.5 shows as "1,234.50". A
     * value of zero or less leaves no decimal point.
     */
    public void setDecimalPlaces (int places){
        decimalPlaces = places;

        String formatString = "###,###,##0";

        if (places>0) formatString = formatString + ".";

        for (int i=0; i<places; i++){
            formatString = formatString + "0";
        }

        mFormat = new DecimalFormat(formatString);
    }
}
