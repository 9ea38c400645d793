/*
 * Groups RecordEntry objects under a time value and a save time. The entries are keyed by set id
 * in a LinkedHashMap, which keeps them in insertion order.
 */
package com.taldarel.support;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Record {
	
	TimeHelper timeHelper = new TimeHelper();

	int time;
	int saveTime;
	
	Map<Integer, RecordEntry> records;
	
	public Record(int time,int saveTime) {
		
		setTime(time);
		setSaveTime(saveTime);
		records = new LinkedHashMap<Integer, RecordEntry>();
		
	}

	public void setTime(int time) {
		this.time = time;
	}
	
	public int getTime() {
		return time;
	}
	
	public void setSaveTime(int saveTime) {
		this.saveTime = saveTime;
	}
	
	public int getSaveTime() {
		return saveTime;
	}
	
	public void addRecordEntry(RecordEntry entry) {
		
		// Adding an entry with an existing set id replaces the earlier entry but keeps its
		// original position in the order.
		records.put(entry.getSetId(), entry);
		
	}

	public RecordEntry getRecordEntry(int setId) {
		// Returns null when no entry has this set id.
		return records.get(setId);
		
	}
	
	public String getTimeAsString() {
		
		// The time is converted through timeSince1970ToDate and formatted as abbreviated weekday,
		// unpadded day, short month and two-digit year.
		Date date =  timeHelper.timeSince1970ToDate(time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yy");
		return dateFormat.format(date); 
		
	}
		
}
