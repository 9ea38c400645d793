/*
 * Card for one CalendarEntry that shows its title, 24-hour time and notes, with a view button and
 * a check-in button. The check-in button toggles the entry between checked in and not, judged by
 * getCheckInTime() > 0. It then relabels itself, fades a dim overlay in or out, and animates the
 * check-in toolbar's title colour. The constructor finds every child by id before setUpToolbar and
 * setUp run, since both dereference those fields.
 */
package com.taldarel.views;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;
import com.taldarel.support.CalendarEntry;
import com.taldarel.support.TimeHelper;

import java.util.Arrays;

public class ScheduleEntryView extends LinearLayout {

	Context mContext;
	TextView titleText;
	TextView timeText;
	Button schedView;
	Button schedCheckIn;
	TextView noteText;
	Space bottomSpace;
	CalendarEntry theCalendarEntry;
	TimeHelper timeHelper;
	Toolbar dateToolbar;
	Toolbar checkInToolbar;
	ViewGroup dimLayer;
	/**
	 * Duration in milliseconds of the overlay fade and of the title colour animation.
	 */
	int transitionTime = 1000;
	
	public ScheduleEntryView(Context context, AttributeSet attrs, CalendarEntry theCalEntry) {
		super(context, attrs);
		
		this.mContext = context;
		
		setOrientation(VERTICAL);
		setGravity(Gravity.START);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.schedule_entry_view_layout, this,true);
		
		this.timeHelper = new TimeHelper();
		this.theCalendarEntry = theCalEntry;
		dateToolbar = (Toolbar) this.findViewById(R.id.dateToolbar);
		checkInToolbar = (Toolbar) this.findViewById(R.id.checkInToolbar);
		titleText = (TextView) this.findViewById(R.id.titleText);
		timeText = (TextView) this.findViewById(R.id.timeText);
		schedView = (Button) this.findViewById(R.id.schedView);
		schedCheckIn = (Button) this.findViewById(R.id.schedCheckIn);
		noteText = (TextView) this.findViewById(R.id.noteText);
		bottomSpace = (Space) this.findViewById(R.id.bottomSpace);
		dimLayer = (ViewGroup) this.findViewById(R.id.dimLayer);
		
		// Set up toolbar
		setUpToolbar();
		
		// Set up text views
		setUp();
	}
	

	public ScheduleEntryView(Context context, CalendarEntry theCalendarEntry) {
		this(context, null, theCalendarEntry);
	}
	
	
	public void setUp(){
		
		this.setTitleText();
		this.setNoteText();
		this.setTimeText();
	}
	
	public void setUpToolbar(){
		
		try{
			
			// setup view button
			String[] noViewEventTypes = {"Other","Habit"};
			// Entries of type "Other" or "Habit" hide the view button; every other type shows it.
			if(Arrays.asList(noViewEventTypes).contains(theCalendarEntry.getType())){
				schedView.setVisibility(View.GONE);	
			}else {
				schedView.setVisibility(View.VISIBLE);
			}
			
			schedView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					theCalendarEntry.viewCompanion();
				}
			});

			// setup check in button
			schedCheckIn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					checkIn();
					setCheckInButtonTextAndDim(true);
				}
			});
			
			// Syncs the button and overlay with the stored state on creation, so an entry that is
			// already checked in starts dimming with the fade-in animation.
			setCheckInButtonTextAndDim(true);
			
		}catch(Exception e){
			// Any failure during setup is logged with the line number of the top stack frame, and
			// the rest of the setup is skipped.
			Log.e("Exception","e1: "+e.toString()+" "+e.getStackTrace()[0].getLineNumber());
		}
	}
	
	/**
	 * A positive check-in time counts as checked in, so this undoes it; otherwise it checks in.
	 */
	private void checkIn(){

		if(theCalendarEntry.getCheckInTime() > 0){
			theCalendarEntry.checkInUndo();
		}else{
			theCalendarEntry.checkIn();
		}
	}
	
	/**
	 * The label always follows the state; with dim false only the label changes and the overlay is
	 * left as it is.
	 */
	private void setCheckInButtonTextAndDim(Boolean dim){
		
		if(theCalendarEntry.getCheckInTime() > 0){
			schedCheckIn.setText(mContext.getString(R.string.undo_check_in));
			if(dim){this.dim();}
		}else{
			schedCheckIn.setText(mContext.getString(R.string.check_in));
			if(dim){this.unDim();}
		}
	}
	
	public void showDate(){
		dateToolbar.setVisibility(View.VISIBLE);
		dateToolbar.setTitle(theCalendarEntry.getDateText());
	}
	
	public void setTimeText(){
		timeText.setText(theCalendarEntry.getTimeText24NoAMPM());
	}
	
	public void setTitleText(){
		titleText.setText(theCalendarEntry.getTitle());
	}
	
	public void setNoteText(){
		// Empty notes hide the note line entirely instead of leaving a blank row.
		if(theCalendarEntry.getNotes().equals("")){
			noteText.setVisibility(View.GONE);
		}else{
			noteText.setText(theCalendarEntry.getNotes());
		}
	}
	
	public void removeBottomSpace(){
		bottomSpace.setVisibility(View.GONE);
	}
	
	public void dim(){
		dimLayer.setVisibility(View.VISIBLE);
		Animation fadeIn = new AlphaAnimation(0, 1);
	    fadeIn.setInterpolator(new DecelerateInterpolator());
	    fadeIn.setDuration(transitionTime);
	    // Fill-after keeps the overlay at full alpha once the fade ends, instead of snapping back
	    // to its look before the animation.
	    fadeIn.setFillEnabled(true);
	    fadeIn.setFillAfter(true); 	    
	    dimLayer.startAnimation(fadeIn);
		// ObjectAnimator drives Toolbar.setTitleTextColor by property name; ArgbEvaluator blends
		// each colour channel, since interpolating the raw int would pass through unrelated
		// colours.
		ObjectAnimator colorAnim = ObjectAnimator.ofInt(checkInToolbar, "titleTextColor", Color.WHITE, Color.GRAY);
		colorAnim.setEvaluator(new ArgbEvaluator());
		colorAnim.setDuration(transitionTime);
		colorAnim.start();
		
		
	}
	
	public void unDim(){
		
		// Runs only while the overlay is showing, so unDim on an undimmed card does nothing and
		// plays no animation.
		if(dimLayer.getVisibility() == View.VISIBLE){
			
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());

		fadeOut.setAnimationListener(new Animation.AnimationListener()
	    {
	        @Override
	        public void onAnimationEnd(Animation animation)
	        {
	        	// Hiding at the end, not the start, lets the fade play out; GONE then stops the
	        	// overlay from drawing over the card.
	        	dimLayer.setVisibility(View.GONE);
	        }
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
	   });
		    fadeOut.setDuration(transitionTime);
		    dimLayer.startAnimation(fadeOut);
			ObjectAnimator colorAnim = ObjectAnimator.ofInt(checkInToolbar, "titleTextColor", Color.GRAY, Color.WHITE);
			colorAnim.setEvaluator(new ArgbEvaluator());
			colorAnim.setDuration(transitionTime);
			colorAnim.start();
			
			}
		
	}
	


}
