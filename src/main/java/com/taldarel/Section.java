/*
 * Holds the heading data of one workout section (title, note, workout and section numbers, rounds
 * text and chosen count), and getLetter turns the one-based section number into a letter label.
 */
package com.taldarel;

public class Section {
	//Contains various section heading related data:
	
	//Section Name in all caps i.e. "HIIT"
	private String title = "";
	//Section note for user ie. "10 burpees, 10 pushups, 10 squats, 
    //10 plank jacks, 10 squat jumps, 60 sec rest then repeat for 3 total"
	private String note = "";
	//workout number, from 0.  0 = first workout, 1 = second, 2 = third etc.
	private int workoutNum = 0;
	//section number, from one.  Section 1 maps to letter A
	private int sectionNum = 0;
	//rounds text for the section
	private String rounds = "";
	//contains integer value entered into rounds box for the given section.
	private int roundsSelect = 0;
	
	/**
	 * Lookup table for getLetter; index 0 is A.
	 */
	char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	
	/**
	 * Maps sectionNum to a letter: 1 gives A and 3 gives C. Zero or negative numbers clamp to A,
	 * while numbers above 26 index past the array and throw ArrayIndexOutOfBoundsException.
	 */
	public String getLetter() {
		int letNum = getSectionNum() - 1;
		if (letNum < 0){
			letNum = 0;
		}
		return Character.toString(alphabet[letNum]);
	}
	
	//get and set functions
	public String getTitle(){
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getNote(){
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public int getWorkoutNum(){
		return workoutNum;
	}
	
	public void setWorkoutNum(int workoutNum) {
		this.workoutNum = workoutNum;
	}
	
	public int getSectionNum(){
		return sectionNum;
	}
	
	public void setSectionNum(int sectionNum) {
		this.sectionNum = sectionNum;
	}
	
	public String getRounds(){
		return rounds;
	}
	
	public void setRounds(String rounds) {
		this.rounds = rounds;
	}
	public int getRoundsSelect(){
		return roundsSelect;
	}
	
	public void setRoundsSelect(int roundsSelect) {
		this.roundsSelect = roundsSelect;
	}
	
}
