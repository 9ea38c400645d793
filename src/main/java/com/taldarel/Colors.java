/*
 * Static helpers for the app's branding colours: dpToPx converts density-independent pixels to
 * screen pixels, saveColors copies colour fields from a server JSON string into the "com.taldarel"
 * shared preferences, and checkHex tests whether a string parses as a colour. Saved values go
 * under camelCase keys, so any code that reads them back must use exactly those key names.
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class Colors {
	
	static Context globalContext;
	static String globalLogoFilename = "";
		
	/**
	 * Scales by the device's display density, so 16 dp on a screen with density 2.0 returns 32.0
	 * px.
	 */
	public static float dpToPx(Context context,int dp){
	    Resources r = context.getResources();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	public static void saveColors(Context context, String colorString)
	{
		// The strings "notset", "notallowed" and "" skip the write entirely, leaving any
		// previously saved colours in place; a null colorString throws here, outside the try.
		if(!colorString.equals("notset") && !colorString.equals("notallowed") && !colorString.equals(""))
		{
			try {
				// Malformed JSON throws inside the try, so nothing is written and the error is
				// only logged.
				JSONObject colorObject = new JSONObject(colorString);
				

				// optString returns "" for a missing key, so an absent field is saved as an empty
				// string and overwrites the earlier value.
				String moreColorTop = colorObject.optString("more_color_top");
				String moreColorBottom = colorObject.optString("more_color_bottom");
				String moreColorText = colorObject.optString("more_color_text");
				
				String bigTitleColorTop = colorObject.optString("big_title_color_top");
				String bigTitleBottom = colorObject.optString("big_title_bottom");
				String bigTitleText = colorObject.optString("big_title_text");
				
				String smallTitleColorTop = colorObject.optString("small_title_color_top");
				String smallTitleBottom = colorObject.optString("small_title_bottom");
				String smallTitleText = colorObject.optString("small_title_text");
				
				String buttonColorTop = colorObject.optString("button_color_top");
				String buttonColorBottom = colorObject.optString("button_color_bottom");
				String buttonText = colorObject.optString("button_text");
				String buttonColorBorder = colorObject.optString("button_color_border");
				String buttonColorTopPressed = colorObject.optString("button_color_top_pressed");
				String buttonColorBottomPressed = colorObject.optString("button_color_bottom_pressed");
				
				String behindVideoColor = colorObject.optString("behind_video_color");
				String splashBgColor = colorObject.optString("splash_bg_color");


				colorObject.optString("logo_filename");
				String custLogo = colorObject.optString("using_custom_logo");
				
				// Save colors to prefs
				SharedPreferences prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				
				edit.putString("moreColorTop", moreColorTop);
				edit.putString("moreColorBottom", moreColorBottom);
				edit.putString("moreColorText", moreColorText);

				edit.putString("bigTitleColorTop", bigTitleColorTop);
				edit.putString("bigTitleBottom", bigTitleBottom);
				edit.putString("bigTitleText", bigTitleText);
				
				edit.putString("smallTitleColorTop", smallTitleColorTop);
				edit.putString("smallTitleBottom", smallTitleBottom);
				edit.putString("smallTitleText", smallTitleText);
				
				edit.putString("buttonColorTop", buttonColorTop);
				edit.putString("buttonColorBottom", buttonColorBottom);
				edit.putString("buttonText", buttonText);
				edit.putString("buttonColorBorder", buttonColorBorder);
				edit.putString("buttonColorTopPressed", buttonColorTopPressed);
				edit.putString("buttonColorBottomPressed", buttonColorBottomPressed);
				
				edit.putString("behindVideoColor", behindVideoColor);
				edit.putString("splashBgColor", splashBgColor);
				
				edit.putString("usingCustomLogo", custLogo);
				
				// commit writes every key in one synchronous batch, so readers never see a partly
				// updated set.
				edit.commit();
			}catch(Exception e){
	    		Log.e("Exception",e.toString());;
			}            
		}

	}	
	
    public static boolean checkHex(String string) {
    	boolean isOk = true;
        try {
            // parseColor accepts forms such as "#FF0000" or "#80FF0000", but "FF0000" without the
            // leading # fails and makes this method return false.
            Color.parseColor(string); // check if string parses as a colour, means valid hex colour
        } catch(IllegalArgumentException e) {
            isOk = false;
        }
        return isOk;
    }
}
