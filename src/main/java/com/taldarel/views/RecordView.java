/*
 * Renders one Record as a date heading above a FlowLayout of "name: value units" labels, one per
 * Recordset in list order. setContent is the entry point: it sets the date, builds the strings in
 * recordsToArrayList and passes them to addRecords, which replaces any labels already there.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.FlowLayout;
import com.taldarel.R;
import com.taldarel.support.Record;
import com.taldarel.support.RecordEntry;
import com.taldarel.support.Recordset;

import java.util.ArrayList;

public class RecordView extends LinearLayout {

	TextView recordDate;
	FlowLayout recordsFlow;
	Space recordSpace;
	/**
	 * Right padding of each label in pixels, used as the horizontal gap between labels;
	 * lineSpacing is the bottom padding.
	 */
	int recordsSpacing = 30;
	int lineSpacing = 0;
	Context mContext;

	
	
	public RecordView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = context;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecordViewAttributes, 0, 0);
		a.recycle();
		
		setOrientation(VERTICAL);
		setGravity(Gravity.START);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.record_view_layout, this,true);
		
		recordDate = (TextView) this.findViewById(R.id.recordDate);
		recordsFlow = (FlowLayout) this.findViewById(R.id.recordsFlow);
		recordSpace = (Space) this.findViewById(R.id.recordSpace);
				
	}
	
	
	public RecordView(Context context) {
		this(context, null);
	}
	
	
	public void setDate(String dateString){
		recordDate.setText(dateString);
	}
	
	
	public void setNoBottom(){
		recordSpace.setVisibility(View.GONE);
	}
	
	public void setContent(Record thisRecord, ArrayList<Recordset> recordsets){
		
		setDate(thisRecord.getTimeAsString());

		addRecords(recordsToArrayList(thisRecord,recordsets));		
	}
	
	/**
	 * E.g. a set named "Weight" with units "kg" and entry "80" yields "Weight: 80 kg", and with no
	 * entry it yields "Weight:  kg". Any exception is logged and the strings built so far are
	 * returned, so a null list gives an empty result.
	 */
	private ArrayList<String> recordsToArrayList(Record thisRecord, ArrayList<Recordset> recordsets){
		ArrayList<String> lastRecordsList = new ArrayList<String>();
		
		try{
			
			if(recordsets.size() > 0) {
				
				for(int i = 0; i < recordsets.size(); i++) {
					Recordset recordset = recordsets.get(i);
					int setId = recordset.getSetId();
					String units = recordset.getUnits();
					String name = recordset.getName();
					// A record with no entry for this set id shows the set blank.
					RecordEntry entry = thisRecord.getRecordEntry(setId);
					String recVal = entry == null ? null : entry.getRecord();
					if(recVal == null){recVal = "";}
					
					String recordString = name + ": " + recVal + " " + units;
					
					lastRecordsList.add(recordString);
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
			Log.e("PTD","Exception Caught: "+e.toString());	
		}
		
		return lastRecordsList;
	}
	
	private void addRecords(ArrayList<String> recordStrings) {
		
		// Clearing first lets setContent be called again on a reused view without stacking old
		// labels; an empty list leaves the flow empty.
		recordsFlow.removeAllViews();
		
		if(recordStrings.size() > 0) {
			
			// Every label shares this one wrap-content LayoutParams instance.
			FlowLayout.LayoutParams llp = new FlowLayout.LayoutParams(
					FlowLayout.LayoutParams.WRAP_CONTENT,
					FlowLayout.LayoutParams.WRAP_CONTENT);
			
			for(int i = 0; i < recordStrings.size(); i++) {
				TextView lastView = new TextView(mContext);
				lastView.setTextColor(Color.WHITE);
				lastView.setText(recordStrings.get(i));
				lastView.setLayoutParams(llp);
				lastView.setPadding(0,0,recordsSpacing,lineSpacing);
				
				recordsFlow.addView(lastView);
			}
		}
	}
	
	        
}
