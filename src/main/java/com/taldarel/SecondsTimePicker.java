/*
 * Hour, minute and second wheels side by side, for picking a time of up to 23:59:59.
 */
package com.taldarel;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class SecondsTimePicker extends LinearLayout {

    NumberPicker hourPicker;
    NumberPicker minutePicker;
    NumberPicker secondPicker;

    public SecondsTimePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hourPicker = addPicker(23);
        addSeparator();
        minutePicker = addPicker(59);
        addSeparator();
        secondPicker = addPicker(59);
    }

    private NumberPicker addPicker(int maxValue) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        addView(picker);
        return picker;
    }

    private void addSeparator() {
        TextView separator = new TextView(getContext());
        separator.setText(":");
        addView(separator);
    }

    public void setTime(int hour, int minute, int second) {
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        secondPicker.setValue(second);
    }

    public int getHour() {
        return hourPicker.getValue();
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public int getSecond() {
        return secondPicker.getValue();
    }
}
