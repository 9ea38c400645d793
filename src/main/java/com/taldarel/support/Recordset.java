package com.taldarel.support;

/**
 * Plain holder for one record set's display name, units label and ids; RecordView reads name,
 * units and setId to build each "name: value units" line.
 */
public class Recordset {

	String name;
	int setId;
	String units;
	int unitsId;
	
    /**
     * Constructor
     */
	public Recordset(String name, String units, int setId, int unitsId) {
		setName(name);
		setUnits(units);
		setSetId(setId);
		setUnitsId(unitsId);

	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param units the units to set
	 */
	public void setUnits(String units) {
		this.units = units;
	}

	/**
	 * @return the units
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * @param setId the setId to set
	 */
	public void setSetId(int setId) {
		this.setId = setId;
	}

	/**
	 * @return the setId
	 */
	public int getSetId() {
		return setId;
	}

	/**
	 * @param unitsId the unitsId to set
	 */
	public void setUnitsId(int unitsId) {
		this.unitsId = unitsId;
	}

	/**
	 * @return the unitsId
	 */
	public int getUnitsId() {
		return unitsId;
	}

	/**
	 * @return true if the units are time
	 */
	public Boolean isTime() {
		Boolean isTime = false;

        // Only unitsId 3 counts as time; every other id, including 0, yields false.
        if(unitsId == 3) {
        	isTime = true;
        }
		
		return isTime;
	}	
	
}
