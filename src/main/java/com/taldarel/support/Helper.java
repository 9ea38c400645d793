/*
 * Utility methods: splitting a "#"-delimited string, reading a stored type preference, finding a
 * string's index in an array, getting the screen width, and number parsing that falls back to
 * zero. Only getScreenWidth uses the Context given to the constructor.
 */
package com.taldarel.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.text.Normalizer;

public class Helper {
	
    Context mContext;
	
	public Helper(Context context) {
		
		mContext = context;
		
	}

	/**
	 * Splits on "#". The result holds [first, concatenation of parts from the third on with the
	 * "#" removed, second], so "a#b#c#d" gives {"a","cd","b"}. Input without "#" throws on
	 * parts[1].
	 */
	public static String[] splitContString(String resToSplit) {
		
		String [] retStr = new String[3];
		
		String [] parts = resToSplit.split("#");
		retStr[0] = parts[0];
		String joined = "";
		for (int i = 2; i < parts.length ; i++) {
			joined = joined +  parts[i];
		}
		
		retStr[1] = joined;
		retStr[2] = parts[1];
		
		return retStr;
		
	}
	
	public static String getType(Context ctxt) {

	    // Reads the "type" key from the private preferences file "com.taldarel", returning "none"
	    // when the key is unset.
	    SharedPreferences sharedPreferences = ctxt.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		return sharedPreferences.getString("type", "none");
	}
	
	public static int getIndexOf(String value, String[] array) {
		
		// Returns the first matching index, or -1 when nothing matches. A null element in the
		// array throws NullPointerException.
		int index = -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) { 
				index = i;
				break;
			}
		}
		return index;
	}
	
	public int getScreenWidth() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		
		int columnWidth;
		
		final Point point = new Point();
		
	    // Display.getSize is missing on older platforms, so NoSuchMethodError falls back to
	    // getWidth and getHeight. Only the width is returned, in pixels.
	    try {
	        display.getSize(point);
	    } 
	    catch (java.lang.NoSuchMethodError ignore) { // Older device
	        point.x = display.getWidth();
	        point.y = display.getHeight();
	    }
	    columnWidth = point.x;
	    
	    return columnWidth;
	}
	
	public boolean isInteger( String input ) {
	    boolean iVal;
		try {
	        Integer.parseInt( input );
	        iVal = true;
	    } catch( Exception e ) {
	        iVal = false;
	    }
	    return iVal;
	}
	
	public boolean isDouble( String input ) {
	    boolean iVal;
		try {
	        Double.parseDouble( input );
	        iVal = true;
	    } catch( Exception e ) {
	        iVal = false;
	    }
	    return iVal;
	}
	
	public int stringToInt( String input ) {
	    int returner = 0;
		
		// Invalid input gives 0, so "abc" and "0" both return 0.
		if (isInteger(input)) {
			returner = Integer.parseInt( input );
		}
	    return returner;
	}
	
	public double stringToDouble( String input ) {
	    double returner = 0.0;
		
		// Double.parseDouble also accepts forms such as "1e3", "NaN" and values with surrounding
		// spaces. Anything it rejects gives 0.0.
		if (isDouble(input)) {
			returner = Double.parseDouble( input );
		}
	    return returner;
	}
	
	public static boolean intToBoolean(int theInt) {
		
		Boolean returner = false;
		// Only positive values give true; 0 and negative values give false.
		if (theInt>0) {
			returner = true;
		}
		
		return returner;		
	}
	
	public String onlyAscii(String string) {
	    // NFD splits accented letters into a base letter plus a combining mark, and the regex then
	    // removes every non-ASCII character. "café" becomes "cafe", while a character with no
	    // ASCII base, such as "ß", is dropped entirely.
	    return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
	}
	
}
