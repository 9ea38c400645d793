/*
 * Compound view that shows one note as a date line and a content line, with a Space below that
 * setNoBottom can remove; all three children are looked up by id in note_layout.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;

public class NoteView extends LinearLayout {

	TextView noteDate;
	TextView noteContent;
	Space noteSpace;
	
	
	public NoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// No attribute from NoteViewAttributes is read; the array is obtained and recycled
		// straight away.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NoteViewAttributes, 0, 0);
		a.recycle();
		
		setOrientation(VERTICAL);
		setGravity(Gravity.START);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.note_layout, this,true);
		
		noteDate = (TextView) this.findViewById(R.id.noteDate);
		noteContent = (TextView) this.findViewById(R.id.noteContent);
		noteSpace = (Space) this.findViewById(R.id.noteSpace);
	}
	
	
	public NoteView(Context context) {
		this(context, null);
	}
	
	
	public void setDate(String dateString){
		noteDate.setText(dateString);
	}
	
	
	public void setContent(String contentString){
		noteContent.setText(contentString);
	}
	
	
	/**
	 * Uses GONE rather than INVISIBLE, so the spacer also stops taking room in the layout.
	 */
	public void setNoBottom(){
		noteSpace.setVisibility(View.GONE);
	}
	
	
}
