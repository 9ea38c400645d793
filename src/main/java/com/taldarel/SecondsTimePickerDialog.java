/*
 * A dialog holding a SecondsTimePicker, started at the given time. Its OK button reports the
 * picked hours, minutes and seconds to the listener; Cancel just closes it.
 */
package com.taldarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SecondsTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(SecondsTimePicker view, int hourOfDay, int minute, int seconds);
    }

    SecondsTimePicker picker;
    OnTimeSetListener listener;

    /**
     * The wheels always count hours 0 to 23, which is the 24-hour view; is24HourView is kept for
     * the TimePickerDialog-style signature.
     */
    public SecondsTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                                   int seconds, boolean is24HourView) {
        super(context);
        this.listener = listener;
        picker = new SecondsTimePicker(context);
        picker.setTime(hourOfDay, minute, seconds);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            // Commits a value still being typed into a wheel.
            picker.clearFocus();
            listener.onTimeSet(picker, picker.getHour(), picker.getMinute(), picker.getSecond());
        }
    }
}
