/*
 * Compound view that pairs a meal label with an editable description, both seeded from the
 * mealName and mealText XML attributes. Text read back goes through Helper.onlyAscii, and
 * setColors hands the EditText to CustomColors for styling.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.CustomColors;
import com.taldarel.R;
import com.taldarel.support.Helper;

public class FoodDiaryMealView extends LinearLayout {

	
	TextView mealLabel;
	Context mContext;
	Helper helper;
	EditText mealDescriptionHolder;
	
	public FoodDiaryMealView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.mContext = context;
		this.helper = new Helper(this.mContext);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoodDiaryMealAttributes, 0, 0);
		String mealName = a.getString(R.styleable.FoodDiaryMealAttributes_mealName);
		String mealDescription = a.getString(R.styleable.FoodDiaryMealAttributes_mealText);
		a.recycle();
		
		setOrientation(VERTICAL);
		setGravity(Gravity.START);
		setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));
		setPadding(15, 15, 15, 15);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.food_diary_meal_view_layout, this,true);
		
		// Assumes the inflated layout puts the label at child 0 and the EditText at child 1; any
		// other order makes these casts fail.
		mealLabel = (TextView) this.getChildAt(0);
		mealLabel.setText(mealName);
		
		mealDescriptionHolder = (EditText) this.getChildAt(1);
		mealDescriptionHolder.setText(mealDescription);
		
	}
	
	
	public FoodDiaryMealView(Context context) {
		this(context, null);
	}
	
	
	public void setName(String value) {
		mealLabel.setText(value);
	}
	
	public void setDescription(String value) {
		mealDescriptionHolder.setText(value);
	}
	
	/**
	 * Reads the live EditText text, so it includes the user's current edits, and filters it
	 * through Helper.onlyAscii.
	 */
	public String getDescription() {
		return helper.onlyAscii(mealDescriptionHolder.getText().toString());
	}
	    
	/**
	 * Passes straight to EditText.setMinLines, which sets the field's minimum height in lines.
	 */
	public void setMinLines(int lines){
		mealDescriptionHolder.setMinLines(lines);
	}
	
	public void setColors(CustomColors colors) {
		colors.updateEditText(mealDescriptionHolder);
	}
	
    
    
}
