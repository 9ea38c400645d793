/*
 * Represents one scheduled calendar item built from a JSON object. The constructor parses the
 * item's fields and formats its date into display text. setCommunicator must be called before
 * checkIn, checkInUndo, viewCompanion or the open methods run, because they read the user and
 * launch screens through the Communicator. Check-in and undo post a field map to the server in a
 * background task, which shows and hides progress through that same Communicator. viewCompanion
 * uses the entry type to choose what to open: a program screen, an alert, an attachment viewer, or
 * a progress sheet named in the title.
 */
package com.taldarel.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.taldarel.Adherence;
import com.taldarel.FoodDiary;
import com.taldarel.InstNut;
import com.taldarel.PDFViewer;
import com.taldarel.PTDUser;
import com.taldarel.ProgressPhotoSheet;
import com.taldarel.ResultsTrackingSheet;
import com.taldarel.ShowProgram;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarEntry {

	TimeHelper timeHelper = new TimeHelper();
	/**
	 * The context is used for dialogs, toasts, starting activities and reaching external storage.
	 */
	Context mContext;
	FileHelper fileHelper;
	/**
	 * Stays null until setCommunicator is called, so every method that uses it needs that call
	 * first.
	 */
	Communicator communicator;

	String title = "";
	String dateString = "";
	String notes = "";
	String type = "";
	String attachmentType = "";
	String filePath = "";
	int eventId = 0;
	int scheduledId = 0;
	int progNum = 0;
	long checkInTime = 0;
	Date date = new Date();

	String dateText = "";
	String timeText = "";
	/**
	 * Each exception in this list is logged when a check-in task finishes.
	 */
	List<Exception> exceptions = new ArrayList<Exception>();
	
	/**
	 * The two calls must run in this order, because dealWithTime parses the dateString that
	 * processJSONObject fills in.
	 */
	public CalendarEntry(Context context, JSONObject entryObject) {

		mContext = context;
		fileHelper = new FileHelper(mContext);
		
		processJSONObject(entryObject);			
		dealWithTime();
	}
	
	//Getters
	public Date getDate() {
		return date;
	}

	public String getType() {
		return type;
	}	

	public String getDateText() {
		return dateText;
	}

	public String getTimeText() {
		return timeText;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getScheduledId() {
		return scheduledId;
	}
	
	public int getEventId() {
		return eventId;
	}
	
	public int getProgNum() {
		return progNum;
	}
		
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDateString() {
		return dateString;
	}
	
	public String getNotes() {
		return notes;
	}
	
	/**
	 * The stored long is widened to double. It holds whole seconds, or 0 when the entry is not
	 * checked in.
	 */
	public double getCheckInTime() {
		return checkInTime;
	}
		
	/**
	 * A new formatter is built on every call, so callers never share one instance. The pattern
	 * gives abbreviated weekday, two-digit day and short month text.
	 */
	public static SimpleDateFormat getSimpleDateFormatForDateString(){
		return new SimpleDateFormat("EEE dd MMM");
	}
	
	/**
	 * optString returns an empty string for a missing key. A missing or non-numeric event_id,
	 * scheduled_id, prog_num or check_in_time therefore makes parseInt or parseLong throw
	 * NumberFormatException, and that exception escapes the constructor. Missing text fields
	 * become empty strings.
	 */
	private void processJSONObject(JSONObject entryObject) {
		
		title = entryObject.optString("title");
		type = entryObject.optString("type");
		dateString = entryObject.optString("date_string");
		notes =  entryObject.optString("notes");
		eventId = Integer.parseInt(entryObject.optString("event_id"));
		scheduledId = Integer.parseInt(entryObject.optString("scheduled_id"));
		progNum = Integer.parseInt(entryObject.optString("prog_num"));
		checkInTime = Long.parseLong(entryObject.optString("check_in_time"));
		attachmentType = entryObject.optString("attachment_type");
		filePath = entryObject.optString("file_path");
		
	}
	
	private void dealWithTime() {
		
		//Calculate date time
		date = timeHelper.scheduleDateStringToDate(getDateString());
		// dateText uses the shared weekday-day-month pattern. timeText uses a 12-hour clock with
		// an AM/PM marker, for example 02:30 PM, in the default locale.
		SimpleDateFormat forDateString = getSimpleDateFormatForDateString();
		dateText = forDateString.format(date);
		SimpleDateFormat forTimeString = new SimpleDateFormat("hh:mm aaa");
		timeText = forTimeString.format(date);
	}
	
	public String getTimeText24NoAMPM() {
		
	    // Gives a 24-hour time with no marker, so 2:30 PM becomes 14:30.
	    SimpleDateFormat forTimeString = new SimpleDateFormat("HH:mm");
	    return forTimeString.format(date);
		
	}
	
	/**
	 * The string sent to the server and checkInTime are both built from the current time, so an
	 * entry for 09:00 checked in at 09:30 stores 09:30.
	 */
	public void checkIn() {
		
		//Create check in text
		Date dateNow = new Date();
		String checkInTimeString = timeHelper.scheduleDateToString(dateNow);
		//Create check in time in seconds since epoch
		checkInTime = dateNow.getTime() / 1000;
				
		//Post to server
		checkInToServer(checkInTimeString);		
	}
	
	/**
	 * The local checkInTime is cleared before the post is sent, and a failed post does not restore
	 * it. The server receives an empty check_in_time_string.
	 */
	public void checkInUndo() {
		
		//Reset check in time
		checkInTime = 0;
		
		//String to store time of check in as string
		String checkInTimeString = ""; 
		
		checkInToServer(checkInTimeString);
		
	}
	
	/**
	 * The LinkedHashMap keeps the fields in the order they are put. The user, token and ids come
	 * from communicator.getPTDUser(), which must return a user. AsyncTask instances run only once,
	 * so a new task is created for every post.
	 */
	private void checkInToServer(String checkInTimeString) {
	
		//Create data store 
		Map<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("rtype", "checkIn");
		postData.put("uid", Integer.toString( communicator.getPTDUser().getUserId()));
		postData.put("token", communicator.getPTDUser().getToken());
		postData.put("event_id", Integer.toString(eventId));
		postData.put("check_in_time_string", checkInTimeString);
		postData.put("cuid", Integer.toString( communicator.getPTDUser().getClientId()));
		postData.put("truid", Integer.toString( communicator.getPTDUser().getTrainerId()));
		
		//Execute check in task
		new CheckInTask().execute(postData);
		
	}
	
	/**
	 * Type names are matched exactly and are case-sensitive. An unknown type does nothing. The
	 * Update Progress check is a separate if, but the type can equal only one of these strings, so
	 * at most one branch runs.
	 */
	public void viewCompanion() {
		
		PTDUser user = communicator.getPTDUser();
				
		if (type.equals("Program")) {
			
			Intent goViewCompanionIntent = new Intent(mContext, ShowProgram.class);
			// These user fields are set before the program screen is launched, and the program
			// title is cleared to an empty string.
			user.setProgramId(scheduledId);
			user.setProgramNumber(progNum);
			user.setProgramTitle("");
			user.setEventId(eventId);
			
			communicator.viewCompanion(goViewCompanionIntent);
		
		} else if (type.equals("Assessment")) {
			
			String title = "Assessments";
			String message = "Assessments must be completed on the main website";
			alertMessage(message, title);
			
		} else if (type.equals("Fill Form")) {
			
			String title = "Forms";
			String message = "Forms must be viewed on the main website";
			alertMessage(message, title);
			
		} else if (type.equals("View Attachment")) {
			
			goAttachment();
			
		}
		
		if (type.equals("Update Progress")) {
			
			goUpdateProgress();
			
		}
		
	}
	
	/**
	 * The title must contain ":" followed by "/"-separated names. For example, "Update: Food Diary
	 * / Progress Photos" splits into ["Update", " Food Diary / Progress Photos"], and after
	 * trimming the list is ["Food Diary", "Progress Photos"]. A title with no ":" throws
	 * ArrayIndexOutOfBoundsException at titleCuts[1]. Text after a second ":" is ignored.
	 */
	private void goUpdateProgress() {
		
		//Separate string to find things needing updating
		final String[] titleCuts = title.split(":");
		//Get the things
		final String[] thingsArrayNotTrimmed = titleCuts[1].split("/");
		//Trim the things
		final String[] thingsArray = new String[thingsArrayNotTrimmed.length];
		for (int i = 0; i < thingsArrayNotTrimmed.length; i++) {
			
			thingsArray[i] = thingsArrayNotTrimmed[i].trim();
			
		}
		
		// A single name opens its screen directly, with no selection dialog.
		if (thingsArray.length == 1) {
			
			goUpdateThing(thingsArray[0]);
			
		} else {
		
			List<String> thingList = Arrays.asList(thingsArray);
			// The names become dialog items, so the index in which maps straight back to the
			// chosen name.
			final CharSequence[] cs = thingList.toArray(new CharSequence[thingList.size()]);
			
			//Build dialog for selection	
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Update");
			
			//On click do something
			builder.setItems(cs, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
			     
			    	//Open relevant section depending on the selection
			    	goUpdateThing(cs[which].toString());
			     		
			     }
			});
			
			builder.show();
		
		}
		
	}
	
	/**
	 * Names must match exactly. An unrecognised name opens nothing.
	 */
	public void goUpdateThing(String toUpdate) {
		
		if (toUpdate.equals("Food Diary")) {
			
			openFoodDiary();
			
		} else if (toUpdate.equals("Adherence Chart")) {
			
			openAdherenceChart();
			
		} else if (toUpdate.equals("Progress Photos")) {
			
			openProgressPhotos();
			
		} else if (toUpdate.equals("Results Tracking")) {
			
			openResultsTracking();
			
		}
		
	}
	
	public void openFoodDiary() {
		
		Intent foodIntent = new Intent(mContext, FoodDiary.class);
		// The food diary and the adherence chart are both told "dateSet" is "no". The other two
		// sheets get no extras.
		foodIntent.putExtra("dateSet", "no");
		communicator.viewCompanion(foodIntent);
		
	}
	
	public void openAdherenceChart() {
		
		Intent adherenceIntent = new Intent(mContext, Adherence.class);
		adherenceIntent.putExtra("dateSet", "no");
		communicator.viewCompanion(adherenceIntent);
		
	}
	
	public void openProgressPhotos() {
		
		Intent photosIntent = new Intent(mContext, ProgressPhotoSheet.class);
		communicator.viewCompanion(photosIntent);
		
	}
	
	public void openResultsTracking() {
		
		Intent resultsIntent = new Intent(mContext, ResultsTrackingSheet.class);
		communicator.viewCompanion(resultsIntent);
	}
	
	/**
	 * The last segment of filePath is used as the file name and compared against the files in the
	 * local PTDVideos folder. A local copy is opened from that folder; otherwise filePath itself
	 * is used. Text attachments are instead read from a per-client JSON file.
	 */
	private void goAttachment(){
		
		PTDUser user = communicator.getPTDUser();
			
			
			if (attachmentType.equals("pdf")) {
				
				String[] parts = FileHelper.splitPath(filePath);
				String PDFFileName = parts[parts.length-1];
				// PDFs are looked up in the same PTDVideos folder that getVideoFileList reads.
				ArrayList<String> PDFFiles = getVideoFileList();
				String PDFOnSD = "no";
				for (String pd : PDFFiles) {
					if (pd.equals(PDFFileName)) {
						PDFOnSD = "yes";
					}
				}
				
				String url;
				String fileOrUrl = "url";
				if (PDFOnSD.equals("yes")) {
					File sdCard = mContext.getExternalFilesDir(null);
					File PDFFile = new File(sdCard, File.separator + "PTDVideos/"+PDFFileName);
					
					url = Uri.fromFile(PDFFile).toString();
					fileOrUrl = "file"; 
				} else {
					url = filePath;
				}
				
				Intent InstrIntent = new Intent(mContext, PDFViewer.class);
				InstrIntent.putExtra("title", title);
				InstrIntent.putExtra("path", url);
				InstrIntent.putExtra("fileOrUrl", fileOrUrl);
				InstrIntent.putExtra("backTo", "sched");
				
				// This branch starts the viewer directly on mContext rather than going through the
				// Communicator.
				mContext.startActivity(InstrIntent);
				
			} else if (attachmentType.equals("text")) {
				
				// For client 42 the file read is PTD_Text_Attachments_42.txt.
				String fileName = "PTD_Text_Attachments_" + Integer.toString(user.getClientId()) + ".txt";	
				String textAttachmentData = fileHelper.readFromFile(fileName);
				
				try {
					
					//Turn a string into a JSON array
					JSONArray textDataArray = new JSONArray(textAttachmentData);		
					//Loop through array
					for (int i = 0; i < textDataArray.length(); i++) {
						
						//Create attachment object
						JSONObject jsonObject = textDataArray.getJSONObject(i);
						TextAttachment attach = new TextAttachment();
						
						attach.setTitle(jsonObject.optString("title"));
						attach.setContent(jsonObject.optString("content"));
						attach.setAttachmentId(Integer.parseInt(jsonObject.optString("id")));
						
						// Each attachment whose id equals scheduledId launches a viewer, so
						// duplicate ids open more than one screen.
						if (attach.getAttachmentId()==scheduledId) {
								
							Intent InstrIntent = new Intent(mContext, InstNut.class);
							InstrIntent.putExtra("title",attach.getTitle());
							InstrIntent.putExtra("data", attach.getContent());
							InstrIntent.putExtra("backTo", "sched");
							communicator.viewCompanion(InstrIntent);
						}
							
					}
				
				} catch(Exception e) {
					
					String tMess = "There was a problem loading the text";
	        		Toast.makeText(mContext, tMess, Toast.LENGTH_SHORT).show();
					
				}
	        	
			} else if (attachmentType.equals("video")) {
				
				String[] parts = FileHelper.splitPath(filePath);
				String vFileName = parts[parts.length-1];
				ArrayList<String> videoFiles = getVideoFileList();
				String vidOnSD = "no";
				for (String vd : videoFiles) {
					if (vd.equals(vFileName)) {
						vidOnSD = "yes";
					}
				}
				
				// Both paths use ACTION_VIEW with type video/mp4. Playback is handed to whatever
				// installed app handles that intent.
				if (vidOnSD.equals("yes")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
		    		File sdCard = mContext.getExternalFilesDir(null);
					File videoFile = new File(sdCard, File.separator + "PTDVideos/"+vFileName);
					Uri videoUri = Uri.fromFile(videoFile);
					intent.setDataAndType(videoUri, "video/mp4");
					mContext.startActivity(intent);
				} else {
		    		Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(filePath),"video/mp4");
					mContext.startActivity(intent);
				}
				
			}
		
	}
	
	/**
	 * Returns bare file names from the PTDVideos folder without descending into subfolders.
	 * listFiles returns null when the folder is missing, and the null check turns that into an
	 * empty list.
	 */
	public ArrayList<String> getVideoFileList(){
		
		ArrayList<String> fileNames = new ArrayList<String>();
		String path = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
		File f = new File(path);
		File[] files = f.listFiles();
		if (files!=null) { 
			for (File aFile : files){
				fileNames.add(aFile.getName());
			}
		}
		
		return fileNames;
	}
	
	/**
	 * The listener on the OK button is empty, so pressing it only closes the dialog.
	 */
	private void alertMessage(String message, String title) {
		
		new AlertDialog.Builder(mContext)
	    .setTitle(title)
	    .setMessage(message)
	    .setNegativeButton(android.R.string.ok, 
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	            }
	         })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
		
	}
	
	/**
	 * Posts check-in data off the main thread. On failure the result is "noInternet", which shows
	 * the connection toast.
	 */
	private class CheckInTask extends AsyncTask<Map<String, String>, String, String> {

    	@Override
        protected String doInBackground(Map<String, String>... params) {
    		
    		//Text to return from server
        	String returnString = "noInternet";
        	
        	//Map stores data to post
        	Map<String, String> postData = params[0];
        	// Any exception leaves returnString as "noInternet". That value is what later triggers
        	// the connection toast.
        	try {
				returnString = fileHelper.postToServer(postData);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
             return returnString;
        }

    	@Override
        protected void onProgressUpdate(String... text) {
    		
        }
    	
    	/**
    	 * Runs on the UI thread before doInBackground, so the progress indicator appears before
    	 * the post starts.
    	 */
    	@Override
        protected void onPreExecute() {
    		
    		communicator.startProgress();
            
        }

    	@Override
        protected void onPostExecute(final String result) {
    		
    		for (Exception e : exceptions) {
    			Log.e("Exception", "File write failed: " + e.toString());
    		}
    		 
    		communicator.stopProgress();
    		
    		// Only "noInternet" is acted on. Every other server reply is ignored.
    		if(result.equals("noInternet")) {
    			
    			 String TMess = "There was a problem with your intenet connection";
                 Toast.makeText(mContext, TMess, Toast.LENGTH_LONG).show();
                
    		}
        }
    }

	public void setCommunicator(Communicator c) {
		
		communicator = c;
		
	}
	
	/**
	 * Implemented by the hosting screen, which supplies screen launching, the progress indicator
	 * and the current user.
	 */
	public interface Communicator {
		
		public void viewCompanion(Intent goViewCompanionIntent);
		public void startProgress();
		public void stopProgress();
		public PTDUser getPTDUser();
		
	}
	
}
