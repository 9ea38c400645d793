/*
 * Holds one override parsed from a JSON object: an event id, an entry id, and text values for
 * sets, reps, tempo, rest, time, intensity and note. Every field is read once in the constructor
 * and exposed only through getters.
 */
package com.taldarel.support;

import org.json.JSONObject;

public class OverrideEntry {
	
	int eventId = 0;
	int entryId = 0;
	
	String sets = "";
	String reps = "";
	String tempo = "";
	String rest = "";
	String intensity = "";
	String time = "";
	String note = "";
	
	public OverrideEntry(JSONObject entryObject) {	

		processJSONObject(entryObject);
		
	}
	
	private void processJSONObject(JSONObject entryObject) {
		
		// A missing or non-numeric event_id or entry_id makes parseInt throw NumberFormatException
		// from the constructor. Missing text fields become empty strings.
		eventId = Integer.parseInt(entryObject.optString("event_id"));	
		entryId = Integer.parseInt(entryObject.optString("entry_id"));
		
		sets = entryObject.optString("sets");
		reps = entryObject.optString("reps");
		tempo = entryObject.optString("tempo");
		rest = entryObject.optString("rest");
		time = entryObject.optString("time");
		intensity = entryObject.optString("intensity");
		note = entryObject.optString("note");
		
	}

	
	//Getters
	public int getEventId() {
		return eventId;
	}

	public int getEntryId() {
		return entryId;
	}
	
	public String getSets() {
		return sets;
	}
	
	public String getReps() {
		return reps;
	}
	
	public String getTempo() {
		return tempo;
	}
	
	public String getRest() {
		return rest;
	}
	
	public String getTime() {
		return time;
	}
	
	public String getIntensity() {
		return intensity;
	}
	
	public String getNote() {
		return note;
	}
}
