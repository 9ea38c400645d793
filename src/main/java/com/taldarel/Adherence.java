/*
 * Shows and edits one day's adherence chart: six meal entries plus a drink entry for the signed-in
 * client. onCreate first settles the day, month and year, either today or the values passed in the
 * launching intent. It then fills the entry views from the server through AsyncAdherenceLoader and
 * parseAndPopulate, or offline from device files through checkSDForAdherence and mapToContent.
 * Saving runs through SaveAdherenceChart: getDataFromUI builds the request and keeps it in
 * saveDataHolder, then AsyncChartSaver posts it or saveForLater queues it on the device. Picking
 * another date restarts the activity instead of reloading in place, so the date stays fixed for
 * the life of an instance.
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.views.AdherenceChartEntryView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adherence extends AppCompatActivity {
	
	Context mContext;
	CustomColors colors;
	PTDUser user;
	/**
	 * Adherence chart id read by getACId. It stays 0 when none is stored, and it is sent with
	 * every load and save request.
	 */
	int ACId = 0;
	int year = 0;
	int day = 0;
	/**
	 * Month is kept as 1-12 throughout: setTodaysDate parses "MM" and onDateSet adds 1. It is
	 * converted to Calendar's 0-11 only in setDateText.
	 */
	int month = 0;
	String title = null;
	/**
	 * Set from the "dateSet" intent extra. Only the exact value "no" selects today's date; any
	 * other value makes onCreate read the day, month and year extras.
	 */
	String dateSet = "No";
    Toolbar dateToolBar;
    ViewGroup rotator_holder;
    final Context theContext = this;
    FileHelper fileHelper;
    /**
     * Collects exceptions caught by getAdherenceChartContents and letUserKnowSave. The async tasks
     * keep their own separate lists.
     */
    List<Exception> exceptions = new ArrayList<Exception>();
    /**
     * Last request map built by getDataFromUI. The offline save paths write out this map, so it
     * has to be rebuilt before each save.
     */
    Map<String, String> saveDataHolder = new LinkedHashMap<String, String>();

	
	AdherenceChartEntryView meal1Edit;
	AdherenceChartEntryView meal2Edit;
	AdherenceChartEntryView meal3Edit;
	AdherenceChartEntryView meal4Edit;
	AdherenceChartEntryView meal5Edit;
	AdherenceChartEntryView meal6Edit;
	AdherenceChartEntryView drinkEdit;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			// setContentView must run before the findViewById calls below, and user must exist
			// before getACId reads its clientId.
			super.onCreate(savedInstanceState);
			mContext = this;
			user = new PTDUser(mContext);
			fileHelper = new FileHelper(mContext);
			colors = new CustomColors(mContext);
			setContentView(R.layout.adherence);

			dateToolBar = (Toolbar) findViewById(R.id.dateToolbar);
			setUpToolbar();

			rotator_holder = (ViewGroup) findViewById(R.id.rotator_holder);
			
			meal1Edit = (AdherenceChartEntryView) findViewById(R.id.meal1Edit);
			meal2Edit = (AdherenceChartEntryView) findViewById(R.id.meal2Edit);
			meal3Edit = (AdherenceChartEntryView) findViewById(R.id.meal3Edit);
			meal4Edit = (AdherenceChartEntryView) findViewById(R.id.meal4Edit);
			meal5Edit = (AdherenceChartEntryView) findViewById(R.id.meal5Edit);
			meal6Edit = (AdherenceChartEntryView) findViewById(R.id.meal6Edit);
			drinkEdit = (AdherenceChartEntryView) findViewById(R.id.drinkEdit);
			
			// ACId must be known before either load path, because both the server request and the
			// text-file name use it.
			getACId();
			
			Intent exDeats = getIntent();
			dateSet = exDeats.getStringExtra("dateSet");

			
			// The date fields have to be set here, before setDateText and before loading, because
			// the toolbar title and the data lookup both read them.
			if (dateSet.equals("no")) {
				setTodaysDate();
			} else {
				// Extras arrive as strings from the date listener and are parsed back to ints. A
				// non-numeric value throws and lands in the catch below.
				day = Integer.parseInt(exDeats.getStringExtra("day"));
				month = Integer.parseInt(exDeats.getStringExtra("month"));
				year = Integer.parseInt(exDeats.getStringExtra("year"));
			}
			setTitle(R.string.adherance_chart);
			setDateText(); 

			// Load from the server when online, otherwise fall back to data stored on the device
			if(fileHelper.haveNetworkConnection()){
				AsyncAdherenceLoader adherenceLoader = new AsyncAdherenceLoader();
				adherenceLoader.execute();
			} else {
				// An empty map means nothing is stored for this date, so the entry views keep
				// their layout defaults.
				Map<String,String> fromSD = checkSDForAdherence();
				if(fromSD.size() > 0 ){
					mapToContent(fromSD);
				}
			}
			
			// Update colours
			setColors();		
		}  catch (Exception e) {
			// Any failure during setup is only logged. The activity stays open with whatever was
			// set up before the exception.
			Log.e("Exception", "File write failed: " + e.toString());
		}
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   
		getMenuInflater().inflate(R.menu.food_diary_menu, menu);
		
		MenuItem item = menu.findItem(R.id.action_home);
		colors.menuItemColor(item);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status;
		 switch (item.getItemId()) {
		 
		 case R.id.action_logout:
			 // Logout takes its intent from PTDUser and finishes this screen so that back
			 // navigation does not return to it.
			 Intent reauthIntent = user.resetAndReauth();
			 startActivity(reauthIntent);
			 finish();
			 status = true;
			 break;

		 case R.id.action_home:
			 // Unlike logout, going home leaves this activity on the back stack.
			 goHome();
			 status = true;
			 break;

		 default:
			 status = super.onOptionsItemSelected(item);
		 }
		return status;
	} 

    public void setUpToolbar(){
	   dateToolBar.inflateMenu(R.menu.food_diary_toolbar);
	   dateToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
           public boolean onMenuItemClick(MenuItem item) {
               boolean status;
               // choose_date opens the picker and save_food_diary saves the chart. Any other item
               // is reported as unhandled.
               if(item.getItemId() == R.id.choose_date){
                   goDatePicker();
                   status = true;
               } else if(item.getItemId() == R.id.save_food_diary){
                   SaveAdherenceChart();
                   status = true;
               } else {
                   status = false;
               }
               return status;
           }
       });
   }

    // DATE RELATED FUNCTIONALITY
    public void goDatePicker(){
	   Calendar calendar = Calendar.getInstance();
	   // The picker always opens on the device's current date, not on the day shown, because it
	   // reads a fresh Calendar.
	   Dialog mDialog = new DatePickerDialog( theContext, mDatesetListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) );
	   mDialog.show();
   }

    private DatePickerDialog.OnDateSetListener mDatesetListener = new DatePickerDialog.OnDateSetListener() {
       public void onDateSet(DatePicker view, int year, int monthOfYear,
                             int dayOfMonth) {

           Adherence.this.year = year;
           // DatePicker months run 0-11, so adding 1 keeps the class's 1-12 convention. Picking
           // March gives monthOfYear 2 and month 3.
           Adherence.this.month = (monthOfYear+1);
           Adherence.this.day = dayOfMonth;

           // A new instance is started with the chosen date as string extras, and this one is
           // finished. onCreate in the new instance loads the new day instead of this one
           // refreshing its views.
           Intent adherenceIntent = new Intent(theContext, Adherence.class);
           adherenceIntent.putExtra("title", title);
           adherenceIntent.putExtra("dateSet", "yes");
           adherenceIntent.putExtra("day", Integer.toString(day));
           adherenceIntent.putExtra("month", Integer.toString(month));
           adherenceIntent.putExtra("year", Integer.toString(year));
           startActivity(adherenceIntent);
           finish();
       }
   };


	
	// Reads the stored adherence chart id for the current client
	public void getACId(){
		SharedPreferences prefs = getSharedPreferences("com.taldarel", MODE_PRIVATE);
		// The key is "ACIdForUser" followed by the client id, so client 7 reads "ACIdForUser7".
		// The default is 0 when the key is absent.
		ACId = prefs.getInt("ACIdForUser" + Integer.toString(user.clientId), 0);
	}
	
	/**
	 * Map.get gives null for a missing key, so each entry view receives null for any field the map
	 * lacks.
	 */
	public void mapToContent(Map<String,String> fromSD){
		meal1Edit.setData(fromSD.get("meal1"));
		meal2Edit.setData(fromSD.get("meal2"));
		meal3Edit.setData(fromSD.get("meal3"));
		meal4Edit.setData(fromSD.get("meal4"));
		meal5Edit.setData(fromSD.get("meal5"));
		meal6Edit.setData(fromSD.get("meal6"));
		drinkEdit.setData(fromSD.get("drink"));
	}
	
	public Map<String, String> checkSDForAdherence() {
		// Uses the same name pattern that saveForLater writes, so an unsent offline save for this
		// date is found first. Day 5, month 3 gives "adherencesavelaterd5m3y" followed by the
		// year.
		String filename = "adherencesavelaterd"+this.day+"m"+this.month+"y"+this.year;
		Map<String,String> returnMap = fileHelper.readMapFromFile(filename);
		if( returnMap.size() == 0 ){
			// Fallback: look for the date inside the chart's text file, which is named by ACId.
			returnMap = checkTextFile();			
		}
		return returnMap;
	}
	
	public Map<String, String> checkTextFile() {
		Map<String, String> returnMap = new LinkedHashMap<String, String>();
		String chartTextFilename = "PTD_adherance_chart_"+Integer.toString(ACId)+".txt";
		String diaryText = fileHelper.readFromFile(chartTextFilename);
		// If readFromFile's result is either "prob" or "none", no parsing happens and an empty map
		// is returned.
		if(!diaryText.equals("prob") && !diaryText.equals("none")){
			Map<String,String> map = new LinkedHashMap<String, String>();					
			try {
				JSONArray chartArray = new JSONArray(diaryText);
				for (int i = 0; i < chartArray.length(); i++) {
					JSONObject diaryObject = chartArray.getJSONObject(i);
					String ob_day = diaryObject.optString("day");
					// Fields are read as strings and then parsed. A missing field becomes "" from
					// optString, parseInt throws, and the catch keeps whatever matched in earlier
					// entries.
					int iob_day = Integer.parseInt(ob_day);
					
					String ob_month = diaryObject.optString("month");						
					int iob_month = Integer.parseInt(ob_month);
					
					String ob_year = diaryObject.optString("year");
					int iob_year = Integer.parseInt(ob_year);
					// Only entries whose day, month and year all match the current date are kept.
					// If several match, the last one in the array wins because returnMap is
					// replaced each time.
					if(iob_day == this.day && iob_month == this.month && iob_year == this.year){
						String meal1 = diaryObject.optString("meal1");
						String meal2 = diaryObject.optString("meal2");
						String meal3 = diaryObject.optString("meal3");
						String meal4 = diaryObject.optString("meal4");
						String meal5 = diaryObject.optString("meal5");
						String meal6 = diaryObject.optString("meal6");
						String drink = diaryObject.optString("drink"); 
						
						map.put("day", Integer.toString(this.day));
						map.put("month", Integer.toString(this.month));
						map.put("year", Integer.toString(this.year));
						map.put("uid", Integer.toString(user.getUserId()));
						map.put("meal1", meal1);
						map.put("meal2", meal2);
						map.put("meal3", meal3);
						map.put("meal4", meal4);
						map.put("meal5", meal5);
						map.put("meal6", meal6);
						map.put("drink", drink);	
						returnMap = map;
					}
				}

			} catch (Exception e) {
				Log.e("Exception", "File write failed: " + e.toString());
			}
		}
		return returnMap;
	}
	
	// Requests the adherence chart for the selected day from the server
	public String getAdherenceChartContents(){
		// Builds the "adherence" request. On any exception the error is recorded and null is
		// returned to the loader.
		String rType = "adherence";
		String returnString = null;
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("rtype", rType);
			params.put("token", user.getToken());
			params.put("day", Integer.toString(day));
			params.put("month", Integer.toString(month));
			params.put("year", Integer.toString(year));
			params.put("uid", Integer.toString(user.getUserId()));
			params.put("adherance_chart_id", Integer.toString(ACId));
			// postToServer is called from AsyncAdherenceLoader.doInBackground, which keeps this
			// request off the main thread.
			returnString = fileHelper.postToServer(params);
		} catch (Exception e) {
			e.printStackTrace();
			exceptions.add(e);
		}
		return returnString;
	}
	

	/**
	 * Reads the seven entry views and builds the "adherenceSave" request with the same identifying
	 * fields as the load request.
	 */
	public Map<String,String> getDataFromUI(){
		String rType = "adherenceSave";
		String meal1 = meal1Edit.getData();
		String meal2 = meal2Edit.getData();
		String meal3 = meal3Edit.getData();
		String meal4 = meal4Edit.getData();
		String meal5 = meal5Edit.getData();
		String meal6 = meal6Edit.getData();
		String drink = drinkEdit.getData();

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("rtype", rType);
		params.put("token", user.getToken());
		params.put("day", Integer.toString(day));
		params.put("month", Integer.toString(month));
		params.put("year", Integer.toString(year));
		params.put("uid", Integer.toString(user.getUserId()));
		params.put("adherance_chart_id", Integer.toString(ACId));
		params.put("meal1", meal1);
		params.put("meal2", meal2);
		params.put("meal3", meal3);
		params.put("meal4", meal4);
		params.put("meal5", meal5);
		params.put("meal6", meal6);
		params.put("drink", drink);
		
		// Storing the map here lets SaveAdherenceChart and AsyncChartSaver fall back to
		// saveForLater without rereading the views.
		saveDataHolder = params;
		
		return params;
	}


	/**
	 * Expects a JSON array. When element 0 is "prob", element 1 holds the error, "not saved" or
	 * "noauth". Otherwise element 1 must be "correct" for the success toast. Other values show
	 * nothing, and malformed JSON is only recorded in exceptions.
	 */
	public void letUserKnowSave(String fromServer) {
		try {
			JSONArray jsonArray = new JSONArray(fromServer);
			if (jsonArray.getString(0).equals("prob")) {
				String errorMess = jsonArray.getString(1);
				if(errorMess.equals("not saved")){
					String message = "Sorry, there was a problem saving your adherence chart";
					Toast.makeText(getBaseContext(), message,Toast.LENGTH_LONG).show();
				} else if(errorMess.equals("noauth")){
					String message = "This device has not been authenticated for this user";
					Toast.makeText(getBaseContext(), message,Toast.LENGTH_LONG).show();
					// A "noauth" reply clears the stored login, sends the user to Authenticate and
					// finishes this screen.
					startActivity(user.resetAndReauth());
					finish();
				}
			} else {
				if (jsonArray.getString(1).equals("correct")) {
					String message = "Adherence chart saved"; 
					Toast.makeText(getBaseContext(), message,Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			exceptions.add(e);
		}
	}
	
	// Sends the chart to the server when online, otherwise stores it on the device for later
	public void SaveAdherenceChart(){
		// Must run first, because it refreshes saveDataHolder, which both the offline branch below
		// and AsyncChartSaver write out.
		Map<String,String> theData = getDataFromUI();

		// If the post still returns "noInternet", AsyncChartSaver queues the same data through
		// saveForLater.
		if(fileHelper.haveNetworkConnection()){
			AsyncChartSaver chartsaver = new AsyncChartSaver();
			chartsaver.execute(theData);
		} else {

			saveForLater(saveDataHolder);
			// Let the user know it will be sent once back online.
			String tMess = "Your adherence chart will be saved when you are back online.";
			Toast.makeText(getBaseContext(), tMess, Toast.LENGTH_LONG).show();
		}

	
	}
	
	public void parseAndPopulate(String data){
		try {
			JSONObject dataObject = new JSONObject(data);
			// Expects an object whose "errors" and "adherance_chart_data" values are JSON text.
			// optString gives "" for a missing key, which fails to parse and is caught below,
			// leaving the views unchanged.
			JSONArray errorArray = new JSONArray(dataObject.optString("errors"));
			// Any entry in errors stops population and only shows a toast.
			if (errorArray.length() > 0) {
				String probMessage = "There was a problem loading the Adherence Chart";
				Toast.makeText(getBaseContext(), probMessage,Toast.LENGTH_LONG).show();
			} else {
				JSONObject diaryObject = new JSONObject(dataObject.optString("adherance_chart_data"));
				
				String meal1 = diaryObject.optString("meal1");
				String meal2 = diaryObject.optString("meal2");
				String meal3 = diaryObject.optString("meal3");
				String meal4 = diaryObject.optString("meal4");
				String meal5 = diaryObject.optString("meal5");
				String meal6 = diaryObject.optString("meal6");
				String drink = diaryObject.optString("drink"); 
				
				meal1Edit.setData(meal1);
				meal2Edit.setData(meal2);
				meal3Edit.setData(meal3);
				meal4Edit.setData(meal4);
				meal5Edit.setData(meal5);
				meal6Edit.setData(meal6);
				drinkEdit.setData(drink);				
			}

		} catch (Exception e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}
	
	/**
	 * Reads the stream line by line as UTF-8 and appends "\n" after every line, so non-empty
	 * output always ends in a newline. Returns null if reading fails; the stream is closed only
	 * when reading succeeds.
	 */
	public String convertStreamToString(InputStream inputStream){
		String result = null;
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder sb = new StringBuilder();
	
			String line = null;
			while ((line = reader.readLine()) != null)
			{
			    sb.append(line + "\n");
			}
			
			inputStream.close();
			result = sb.toString();
			
		} catch (Exception e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}   
		return result;
	}
	
	// Shows the selected date in the date toolbar
	@SuppressLint("SimpleDateFormat")
	public void setDateText(){		
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		// Calendar months are 0-11, so month 3 becomes index 2. The pattern "EEE d MMM" then gives
		// the weekday, the day number and the short month name.
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DATE, day);
	    Date theTime = cal.getTime(); 
	      
		
		DateFormat formatter = new SimpleDateFormat("EEE d MMM");
		String today = formatter.format(theTime);
		
        dateToolBar.setTitle(today);
	}
	
	@SuppressLint("SimpleDateFormat")
	public void setTodaysDate(){
		// Each field is formatted and then parsed back from the same instant, giving day 1-31,
		// month 1-12 and a four-digit year.
		Date date = Calendar.getInstance().getTime();
		DateFormat dayFormatter = new SimpleDateFormat("dd");
		day = Integer.parseInt(dayFormatter.format(date));
		DateFormat monthFormatter = new SimpleDateFormat("MM");
		month = Integer.parseInt(monthFormatter.format(date));
		DateFormat yearFormatter = new SimpleDateFormat("yyyy");
		year = Integer.parseInt(yearFormatter.format(date));
	}
		

	/**
	 * Clears the stored user id, token and first-launch flag with commit(), which writes
	 * synchronously before Authenticate starts, then closes this screen.
	 */
	public void resetAndReauth(){
		SharedPreferences prefs = getSharedPreferences("com.taldarel", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("userId", 0);
		edit.putString("id_token", "none");
		edit.putString("firstLaunch", "first");
		edit.commit();
		Intent authIntent = new Intent(this, Authenticate.class);
		startActivity(authIntent);
		finish();
	}
	

	/**
	 * Writes the request map to a per-date file and adds that name to the "adherenceLater" list
	 * without duplicates. A second offline save for the same day therefore reuses one file name
	 * and one list entry.
	 */
	public void saveForLater(Map<String,String> dataMap){
		String arrayName = "adherenceLater";
		// The date parts come from the map rather than from the fields, so the file name always
		// matches the date the request carries.
		String day = dataMap.get("day");
		String month = dataMap.get("month");
		String year = dataMap.get("year");
		String filename = "adherencesavelaterd"+day+"m"+month+"y"+year;
		fileHelper.writeMapToFile(dataMap, filename);
		fileHelper.addToSavedArrayNoDuplicate(filename, arrayName);
	}
	
	public void goHome(){
		Intent byIntent = new Intent(this, MainActivity.class);
		startActivity(byIntent);
	}
	
	/**
	 * Applies CustomColors to the action bar, overflow button, background image and progress
	 * rotator. It runs at the end of onCreate, after the views exist.
	 */
	public void setColors(){
		ActionBar actBar = getSupportActionBar();
		colors.updateActionBar(actBar);
		colors.setOverflowButtonColor(this);
		ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
		colors.updateBackgroundImage(backgroundView);
		colors.updateProgressRotator(rotator_holder);		
	}
	
	/**
	 * Progress is shown by toggling rotator_holder. Both tasks call these methods from their
	 * main-thread callbacks.
	 */
	public void startProgress(){
		rotator_holder.setVisibility(View.VISIBLE);
	}
	
	public void stopProgress(){
		rotator_holder.setVisibility(View.GONE); 
	}

	/* --------------------------------------------------------------------------------------------
	  		ASYNC TASKS BELOW
	   --------------------------------------------------------------------------------------------
	   										*/

	private class AsyncAdherenceLoader extends AsyncTask<String,String,String> {

		ProgressDialog dialog;
		/**
		 * Shadows the activity's field of the same name. Only exceptions thrown out of
		 * getAdherenceChartContents reach it; ones that method catches go to the activity's list.
		 */
		List<Exception> exceptions = new ArrayList<Exception>();

		@Override
		protected String doInBackground(String... params) {

			// The empty string remains the result if getAdherenceChartContents throws. A null it
			// returns is passed through unchanged and parsed as nothing.
			String returnString = "";
			try {
				returnString = getAdherenceChartContents();
			} catch (Exception e) {
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnString;
		} // End of do in background

		@Override
		protected void onProgressUpdate(String... text) {
		}

		@Override
		protected void onPostExecute(String result) {
			for(Exception e: exceptions){
				Log.e("Exception", "File write failed: " + e.toString());
			}
			stopProgress();
			// The exact reply "noInternet" shows two toasts instead of parsing. Any other string,
			// or null, goes to parseAndPopulate.
			if(!"noInternet".equals(result)){
				parseAndPopulate(result);
			} else {
				String tMess = "There was a problem with your internet connection. If you need to load a previously saved entry then please try again later.";
				Toast.makeText(getBaseContext(), tMess, Toast.LENGTH_LONG).show();
				tMess = "Anything you save will be saved when you are back online.";			
				Toast.makeText(getBaseContext(), tMess, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			startProgress();
			
		}
	}

	/* --------------------------------------------------------------------------------------------
	  	END OF ASYNC ADHERENCE LOADER
	   -------------------------------------------------------------------------------------------- */

	private class AsyncChartSaver extends AsyncTask<Map<String,String>,String,String> {

		List<Exception> exceptions = new ArrayList<Exception>();

		@Override
		protected String doInBackground(Map<String,String>... params) {
			String returnString = "";
			// Only the first map passed to execute is sent.
			Map<String,String> theData = params[0];
			try {
				returnString = fileHelper.postToServer(theData);
			} catch (Exception e) {
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnString;
		} // End of do in background

		@Override
		protected void onProgressUpdate(String... text) {
		}

		@Override
		protected void onPostExecute(String result) {
			for(Exception e: exceptions){
				Log.e("Exception", "File write failed: " + e.toString());
			}
			stopProgress();
			// saveDataHolder is the map getDataFromUI built just before this task was started, the
			// same one passed to execute.
			if(!result.equals("noInternet")){
				// display to user whether it was successful or not
				letUserKnowSave(result);
			} else {
				// save for later if there was no internet
				saveForLater(saveDataHolder);
				String tMess = "There was a problem with your internet connection. Your chart will be saved when you are back online.";
				Toast.makeText(getBaseContext(), tMess, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			startProgress();
		}
	}

	/* --------------------------------------------------------------------------------------------
	 		END OF ASYNC CHART SAVER 
	   --------------------------------------------------------------------------------------------
	   												*/
	

}
