/*
 * Converts between Unix timestamps in whole seconds, formatted date strings, Date objects and
 * duration text such as "1h 30m 5s". Formatting uses the device's default time zone and locale,
 * except where UTC or English is set explicitly. Each call builds its own SimpleDateFormat, so
 * calls share no formatter state. Durations go from seconds through secondsToHMS to
 * timeHMSToString, and come back through parseTimeString to timeStringToSeconds; both maps use the
 * keys "hours", "minutes" and "seconds".
 */
package com.taldarel.support;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/* Handle Date/Time Methods
 */
public class TimeHelper {

    /**
     * Formats in the default time zone; the 1000L multiply widens to long, so large second counts
     * do not overflow int.
     */
    public String timestampToShortDate(int timestamp){
		Date date = new Date(timestamp*1000L); // convert seconds to milliseconds
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yy");
        return dateFormat.format(date);
	}
	
    /**
     * Parses "d MMM yy" text as midnight in the default time zone and returns epoch seconds. On a
     * parse failure it logs and returns 0, so a failure looks the same as the epoch itself.
     */
    public int shortDateToTimestamp(String shortDate){
		int timestamp = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yy");
        try{
        	Date date = dateFormat.parse(shortDate);
        	Calendar c = Calendar.getInstance();
            c.setTime(date);
			timestamp = (int) (c.getTimeInMillis()/1000L);
        }catch(Exception e){
        	e.printStackTrace();
        	Log.e("PTD","Short date not parsed: "+e.toString());
        }
		return timestamp;
	}
	
	public String timestampToLongDate(int timestamp){
		Date date = new Date(timestamp*1000L); // convert seconds to milliseconds
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yy");
        return dateFormat.format(date);
	}
	
	/**
	 * Formats in UTC. Paired with timestampUTCHere, whose value already carries the local offset,
	 * this shows the local calendar date.
	 */
	public String timestampUTCToLongDate(int UTCTimestamp){
		Date date = new Date(UTCTimestamp*1000L); // convert seconds to milliseconds
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
	}
	
    public int timestampUTCHere(){
    	// Adds the DST savings only while daylight time is in force; e.g. a +1h zone with 1h DST
    	// gives 7200000 ms in summer and 3600000 ms in winter.
    	int gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()); // utc offset
		// The shifted value reads as local wall-clock time when taken as UTC; e.g. 12:00 UTC in a
		// +2h zone becomes a value that reads 14:00 in UTC.
		int localNow = (int) ((System.currentTimeMillis() + gmtOffset) / 1000L); // add offset to current time
		return localNow;
	}
    
    /**
     * Sums the parsed parts; e.g. "1h 30m 5s" gives 5 + 30*60 + 1*3600 = 5405, and an empty string
     * gives 0.
     */
    public int timeStringToSeconds(String timeString){
		Map<String, Integer> parsedString = parseTimeString(timeString);
		return parsedString.get("seconds") + parsedString.get("minutes")*60 + parsedString.get("hours")*60*60;
	}

    public String secondsToTimeString(int seconds){
		Map<String, Integer> hms = secondsToHMS(seconds);
		return timeHMSToString(hms.get("hours"), hms.get("minutes"), hms.get("seconds"));
	}
    
	public Map<String, Integer> secondsToHMS(int seconds){
	    // long multiply, so long durations don't overflow.
	    long milliseconds = seconds*1000L;		    
	    long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
	    // Whole days are stripped and added back as hours; e.g. 90061 s gives 25h 1m 1s.
	    milliseconds -= TimeUnit.DAYS.toMillis(days);
	    long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
	    milliseconds -= TimeUnit.HOURS.toMillis(hours);
	    long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
	    milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
	    long mapSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);	    
	    Map<String, Integer> returnMap = new LinkedHashMap<String, Integer>();
	    returnMap.put("seconds", (int)mapSeconds);
	    returnMap.put("minutes", (int)minutes);
	    returnMap.put("hours", (int)(days * 24 + hours));
	    return returnMap;
	}
	
	/**
	 * Zero parts are left out; e.g. (1, 0, 5) gives "1h 5s", (2, 30, 0) gives "2h 30m " with a
	 * trailing space, and all zeros give "".
	 */
	public String timeHMSToString(int hours, int minutes, int seconds){
		String hoursStr = "";
		String minStr = "";
		String secStr = "";
		if (hours > 0){hoursStr = (Integer.toString(hours) + "h ");}
		if (minutes > 0){minStr = (Integer.toString(minutes) + "m ");}
		if (seconds > 0){secStr = (Integer.toString(seconds) + "s");}
		return  hoursStr+minStr+secStr;
	}
	
	/**
	 * Splits on single spaces and takes each token's last character as the unit. Tokens ending in
	 * anything but h, m or s are skipped, and a repeated unit keeps its last value. A non-numeric
	 * prefix makes Integer.parseInt throw NumberFormatException.
	 */
	public Map<String, Integer> parseTimeString(String timeString){
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		if (!timeString.equals("")) {
			String[] splitStr = timeString.split(" ");
			for(int i = 0; i < splitStr.length; i++) {
				String letter = splitStr[i].substring(splitStr[i].length() - 1);
				String number = splitStr[i].substring(0, splitStr[i].length() - 1);
				if (letter.equals("h")) {hours = Integer.parseInt(number);
				} else if (letter.equals("m")) {minutes = Integer.parseInt(number);
				} else if (letter.equals("s")) {seconds = Integer.parseInt(number);}		
			}
		}
		Map<String, Integer> returnMap = new LinkedHashMap<String, Integer>();
		returnMap.put("seconds", seconds);
		returnMap.put("minutes", minutes);
		returnMap.put("hours", hours);
		return returnMap;
	}
    
    /**
     * Widening to long before the multiply avoids int overflow; the year is read in the default
     * time zone.
     */
    public int getYearFromTimestamp(int timestamp){
        long millisTime = timestamp;
        millisTime = millisTime * 1000L; // from seconds to milliseconds
        int year;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millisTime);
        year = cal.get(Calendar.YEAR);
        return year;
    }
    
    /**
     * Calendar.MONTH is zero-based, so January returns 0 and December returns 11.
     */
    public int getMonthFromTimestamp(int timestamp){
        long millisTime = timestamp;
        millisTime = millisTime * 1000L; // from seconds to milliseconds
        int month;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millisTime);
        month = cal.get(Calendar.MONTH);
        return month;
    }
    
	public int currentTimestamp(){
		return (int) (System.currentTimeMillis() / 1000L);
	}
	
	//////////////////////////////////////////////
	// Schedule date conversions
	//////////////////////////////////////////////
	public Date scheduleDateStringToDate(String dateString){
	    // Locale.ENGLISH lets day names, month names and the AM/PM marker parse whatever the
	    // device language is; "hh" is the 12-hour clock, so the marker decides morning or
	    // afternoon.
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);
	    Date date;
		try {
			date = simpleDateFormat.parse(dateString);
		} catch (ParseException ex) {
			System.out.println("Exception "+ex);
			// Unparseable text yields the current time instead of null.
			date = new Date();
		}
	    return date;
	}
	
	public String scheduleDateToString(Date schedDate){
		// Uses the same pattern and locale as scheduleDateStringToDate, so its output parses back
		// to the same second.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);
	    return simpleDateFormat.format(schedDate);
	}
	
	/**
	 * Returns epoch seconds as a long and drops the milliseconds; timeSince1970ToDate reverses it.
	 */
	public long dateToTimeSince1970(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
		return c.getTimeInMillis()/1000L;
	}
	
	public Date timeSince1970ToDate(long timestamp){
		return new Date(timestamp*1000L);
	}
	
}
