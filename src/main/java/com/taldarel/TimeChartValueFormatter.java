/*
 * Chart value formatter that truncates each float value to whole seconds and renders it with
 * TimeHelper's time-string conversion.
 */
package com.taldarel;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.taldarel.support.TimeHelper;

public class TimeChartValueFormatter implements ValueFormatter{
    TimeHelper timeHelper = new TimeHelper();

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
			ViewPortHandler viewPortHandler) {
		// The cast drops the fraction toward zero, so 90.7 becomes 90 seconds.
		int seconds = (int) value;
    	return timeHelper.secondsToTimeString(seconds);
	}
}
