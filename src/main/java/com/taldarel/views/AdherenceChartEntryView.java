/*
 * Compound view that pairs a label with a Spinner and mirrors the spinner's display text in
 * spinnerValue as a short code: "Compliant (X)" to "X", "Missed (O)" to "O", "Non Compliant (*)"
 * to "*", "N/A" to "N/A", and anything else to "". The item listener fills spinnerValue from user
 * choices. setData fills it from stored codes and moves the spinner to match, and getData reads it
 * back.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldarel.R;

public class AdherenceChartEntryView extends LinearLayout{
	
	
	TextView entryLabel;
	String spinnerValue;
	Spinner spinner;
	
	
	public AdherenceChartEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The label text comes from the entryName XML attribute. It is read before recycle, and it
		// is null when the view is built from code without attributes.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdherenceChartEntryAttributes, 0, 0);
		String entryName = a.getString(R.styleable.AdherenceChartEntryAttributes_entryName);
		a.recycle();
		
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));
		setPadding(15, 15, 15, 15);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.adherence_chart_entry_layout, this,true);
		
		// Relies on the inflated layout putting the label at child 0 and the spinner at child 1.
		entryLabel = (TextView) this.getChildAt(0);
		entryLabel.setText(entryName);
		
		spinner = (Spinner) this.getChildAt(1);
		
		addListenerOnSpinnerItemSelection();
	}

	
	public AdherenceChartEntryView(Context context) {
		this(context, null);
	}
	
	public void addListenerOnSpinnerItemSelection() {
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				String spinnerText = spinner.getSelectedItem().toString();
				
				if(spinnerText.equals("Compliant (X)")) {
					spinnerValue = "X";
				}else if(spinnerText.equals("Missed (O)")) {
					spinnerValue = "O";
				}else if(spinnerText.equals("Non Compliant (*)")) {
					spinnerValue = "*";
				}else if(spinnerText.equals("N/A")) {
					spinnerValue = "N/A";
				}else {
					spinnerValue = "";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	
	public void setName(String name) {
		entryLabel.setText(name);
	}
	
	
	/**
	 * The spinner's adapter must be an ArrayAdapter that holds these display strings, including
	 * "Select" for the unset case. A null or unknown code stores "" and selects "Select".
	 */
	public void setData(String value) {
	
		if(value == null) {value = "";}
		spinnerValue = value;
		if(value.equals("X")) {
			spinner.setSelection(((ArrayAdapter)spinner.getAdapter()).getPosition("Compliant (X)"));
		}
		else if(value.equals("O")) {
			spinner.setSelection(((ArrayAdapter)spinner.getAdapter()).getPosition("Missed (O)"));
		}
		else if(value.equals("*")) {
			spinner.setSelection(((ArrayAdapter)spinner.getAdapter()).getPosition("Non Compliant (*)"));
		}
		else if(value.equals("N/A")) {
			spinner.setSelection(((ArrayAdapter)spinner.getAdapter()).getPosition("N/A"));
		}
		else {
			spinnerValue = "";
			spinner.setSelection(((ArrayAdapter)spinner.getAdapter()).getPosition("Select"));
		}
	}
	
	/**
	 * Null until the listener fires or setData runs.
	 */
	public String getData() {
		return spinnerValue;
	}
	
	
	
	
}
