package com.taldarel.support;

/**
 * Holds one recorded value as text for a set id, along with a record id. The record id defaults to
 * 0 and the text to an empty string.
 */
public class RecordEntry {

	int setId = 0;
	int recordId = 0;
	String record = "";
	
	public RecordEntry(int setId) {

		setSetId(setId);
	}
	
	public void setSetId(int setId) {
		this.setId = setId;
	}
	
	public int getSetId() {
		return setId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}
	
	public int getRecordId() {
		return recordId;
	}

	public void setRecord(String record) {
		this.record = record;
	}
	
	public String getRecord() {
		return record;
	}
	
}
