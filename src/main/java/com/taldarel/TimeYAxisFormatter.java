/*
 * Y-axis label formatter for charts that truncates each axis value to whole seconds and renders it
 * with TimeHelper.
 */
package com.taldarel;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.taldarel.support.TimeHelper;

public class TimeYAxisFormatter implements YAxisValueFormatter{
    TimeHelper timeHelper = new TimeHelper();

	TimeYAxisFormatter(){
	}

	@Override
	public String getFormattedValue(float value, YAxis yAxis) {
		int seconds = (int) value;
    	return timeHelper.secondsToTimeString(seconds);
	}	
}
