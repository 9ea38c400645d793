/*
 * Shows one day's food diary: ten meal and drink fields for one date, which the user can load from
 * and save to a remote server with form-encoded POST requests. onCreate first fixes the day, month
 * and year, either from intent extras or from today's date, and every later step keys on those
 * three fields. The fields are filled first from a locally stored unsent save or from a cached
 * diary text file. When a network connection exists, AsyncDiaryLoader then overwrites them with
 * the server's copy. Saving reads the fields into saveDataHolder and posts them from
 * AsyncDiarySaver; if there is no connection or the request fails with an I/O error, it writes a
 * per-date file to send later.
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
import com.taldarel.views.FoodDiaryMealView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

public class FoodDiary extends AppCompatActivity {

	Context mContext;
	FoodDiaryMealView breakfastEdit,snack1Edit,lunchEdit,snack2Edit,supperEdit,waterEdit,teaEdit,coffeeEdit,other_drinksEdit,trainingEdit;
	CustomColors colors;
	PTDUser user;
	FileHelper fileHelper;
	Toolbar dateToolBar;
	ViewGroup rotator_holder,textHolder;
	/**
	 * Month is kept 1-based (January is 1) everywhere, so it matches the server parameters and the
	 * file names; only setDateText converts it back to Calendar's 0-based month. diaryId stays 0
	 * when no id is stored for the user.
	 */
	int diaryId=0,year=0,day=0,month=0;

	/**
	 * onCreate overwrites this with the intent extra. Only the value "no" selects today's date;
	 * anything else makes onCreate parse the day, month and year extras.
	 */
	String dateSet = "No", diaryContents=null;
	
	final Context theContext = this;
	/**
	 * Collects exceptions caught by the network and save-feedback methods. Inside the two
	 * AsyncTask classes, their own lists of the same name shadow this one.
	 */
	List<Exception> exceptions = new ArrayList<Exception>();
	
	/**
	 * Holds the last map built by getDataFromUI. The save paths write this map to a file when it
	 * cannot be sent, so it must be refreshed before each save.
	 */
	Map<String, String> saveDataHolder = new LinkedHashMap <String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All setup is in one try block, so a failure at any step, such as a missing dateSet
		// extra, is only logged and the remaining steps are skipped.
		try {
			super.onCreate(savedInstanceState);
			mContext = this;
			user = new PTDUser(mContext);
			fileHelper = new FileHelper(mContext);
			colors = new CustomColors(mContext);
			// The layout must be set before any findViewById call below, and the toolbar must be
			// found before setUpToolbar inflates its menu into it.
			setContentView(R.layout.food_diary);
	
			dateToolBar = (Toolbar) findViewById(R.id.dateToolbar);
			setUpToolbar();
			
			rotator_holder = (ViewGroup) findViewById(R.id.rotator_holder); //the progress holder
			textHolder = (ViewGroup) findViewById(R.id.textHolder);
			breakfastEdit = (FoodDiaryMealView) findViewById(R.id.breakfastEdit);
			snack1Edit = (FoodDiaryMealView) findViewById(R.id.snack1Edit);
			lunchEdit = (FoodDiaryMealView) findViewById(R.id.lunchEdit);
			snack2Edit = (FoodDiaryMealView) findViewById(R.id.snack2Edit);
			supperEdit = (FoodDiaryMealView) findViewById(R.id.supperEdit);
			waterEdit = (FoodDiaryMealView) findViewById(R.id.waterEdit);
			// Water, tea and coffee get a one-line minimum height; the other fields keep the
			// view's default.
			waterEdit.setMinLines(1);
			teaEdit = (FoodDiaryMealView) findViewById(R.id.teaEdit);
			teaEdit.setMinLines(1);
			coffeeEdit = (FoodDiaryMealView) findViewById(R.id.cofeeEdit);
			coffeeEdit.setMinLines(1);
			other_drinksEdit = (FoodDiaryMealView) findViewById(R.id.otherDrinksEdit);
			trainingEdit = (FoodDiaryMealView) findViewById(R.id.trainingEdit);
			
			setTitle(R.string.food_diary);
			// setColors uses rotator_holder and textHolder, so it runs after both are looked up.
			setColors();
			// The diary id must be known before checkSDForDiary runs, because checkTextFile builds
			// its file name from it.
			getDiaryId(); //get the diary id stored for this user
			Intent exDeats = getIntent();
			// The extras are strings, as put by onDateSet, so they are parsed with
			// Integer.parseInt; a non-numeric extra throws and sends control to the catch.
			dateSet = exDeats.getStringExtra("dateSet"); //get info passed in to the activity through intent
			//has a date been set in the date picker or not?
			if(dateSet.equals("no")){
				//set the date as today's date
				setTodaysDate();
			}else{
				//get the day, month and year from the chosen date
				day = Integer.parseInt(exDeats.getStringExtra("day"));
				month = Integer.parseInt(exDeats.getStringExtra("month"));
				year = Integer.parseInt(exDeats.getStringExtra("year"));
			}
			
			// Must follow the date assignment, since it formats the day, month and year fields.
			setDateText(); //sets the date onscreen to the correct date
			
			// An unsent save for this date takes priority; only when none is found does
			// checkSDForDiary fall back to the cached diary text file.
			Map<String, String> fromSD = checkSDForDiary(); //checks SD memory for food that was previously saved but not sent to server
			if(fromSD.size()>0){
				mapToContent(fromSD); //method to populate the UI with info from SD
			}
			
			// The loader starts after the local data is shown, so a server reply passed to
			// parseAndPopulate overwrites the fields, including any unsent local text.
			if(fileHelper.haveNetworkConnection()){
				AsyncDiaryLoader diaryLoader = new AsyncDiaryLoader();
				diaryLoader.execute();
			}
	
		} catch (Exception e) {
			Log.e("Exception","File write failed2: " + e.toString());
		} 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.food_diary_menu, menu);
		// The home action's icon is recoloured by CustomColors before the menu is returned.
		MenuItem item = menu.findItem(R.id.action_home);
		colors.menuItemColor(item);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.action_logout:
			// Logout starts the intent returned by resetAndReauth and finishes this activity, so
			// Back does not return to the diary.
			startActivity(user.resetAndReauth());
			finish();
			break;
		case R.id.action_home:
			goHome();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	/*
	 * setUpToolbar instantiates the toolbar and sets its onMenuItemClick actions for the
	 * buttons at the top of the page
	 */
	public void setUpToolbar(){
		
		// Two toolbar items are handled: choose_date opens the picker and save_food_diary saves.
		// Returning false for any other item leaves it unhandled.
		dateToolBar.inflateMenu(R.menu.food_diary_toolbar);
		dateToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boolean ret = true;
				if (item.getItemId() == R.id.choose_date){ //the date top left
					goDatePicker(); //when the date label is pressed the date picker is opened
				}else if(item.getItemId() == R.id.save_food_diary){ //diary save button pressed
					SaveDiary(); //try to save the user's diary to the server
				}else{
					ret = false;
				}
				return ret;
			}
		});
	}
	/*
	 * goDatePicker creates a date picker dialog for the user
	 */
	public void goDatePicker(){
		// The picker always opens on today's date, not on the date currently shown.
		Calendar calendar = Calendar.getInstance();
		Dialog mDialog = new DatePickerDialog(theContext, mDatesetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
			.get(Calendar.DAY_OF_MONTH));
		mDialog.show(); //datePickerDialog shows
	}
	//sets up a listener for when the date picker is used
	private DatePickerDialog.OnDateSetListener mDatesetListener = new DatePickerDialog.OnDateSetListener()
	{

		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
		{
			//the newly chosen date is processed - adjust dates to work properly
            year = selectedYear;
        	// DatePicker months are 0-based, so selectedMonth 0 (January) is stored as 1 to match
        	// the 1-based month used elsewhere.
        	month = ++selectedMonth;
        	day = selectedDay;
			//restart diary collector activity and pass the new date to it
        	Intent foodIntent = new Intent(theContext, FoodDiary.class);
        	// Instead of reloading in place, a new FoodDiary is started with the date as string
        	// extras and this one finishes, so onCreate reruns all loading for the new date.
        	foodIntent.putExtra("dateSet", "yes");
        	foodIntent.putExtra("day", Integer.toString(day));
        	foodIntent.putExtra("month", Integer.toString(month));
        	foodIntent.putExtra("year", Integer.toString(year));
        	startActivity(foodIntent);
        	finish();
		}
	};
	/*
	 * gets the id that the diary should have for this user
	 */
	@SuppressWarnings("static-access")
	public void getDiaryId(){
		String commonDir = "com.taldarel";
		SharedPreferences prefs = getSharedPreferences(commonDir, MODE_PRIVATE);
		// Ids are stored per client; for example, client id 42 reads key FDIdForUser42. A missing
		// key yields 0, which checkTextFile then turns into PTD_food_diary_0.txt.
		diaryId = prefs.getInt("FDIdForUser" + Integer.toString(user.getClientId()), 0); //0 is the default, if no diary id is found
	}
	/*
	 * mapToContent() takes an already formatted map and puts the values stored 
	 * in the keys into the correct fields on the user's screen - depending on the identity of the key
	 * @param incomingMap map with key:value pairs which hold food data (retrieved from SD storage)
	 */
	public void mapToContent(Map<String, String> incomingMap){
		// Only the ten content keys are read, so extra keys such as token or day in a saved map
		// are ignored. An absent key passes null to setDescription.
		breakfastEdit.setDescription(incomingMap.get("breakfast"));
		snack1Edit.setDescription(incomingMap.get("snack1"));
		lunchEdit.setDescription(incomingMap.get("lunch"));
		snack2Edit.setDescription(incomingMap.get("snack2"));
		supperEdit.setDescription(incomingMap.get("supper"));
		waterEdit.setDescription(incomingMap.get("water"));
		teaEdit.setDescription(incomingMap.get("tea"));
		coffeeEdit.setDescription(incomingMap.get("coffee"));
		// Local maps use the key otherDrinks, while the server JSON uses other_drinks.
		other_drinksEdit.setDescription(incomingMap.get("otherDrinks"));
		trainingEdit.setDescription(incomingMap.get("training"));
	}
	/*
	 * checkSDForDiary runs on entering the diary activity
	 * checks whether user has locally stored food diary data
	 * awaiting sending to the server for saving
	 */
	public Map<String, String> checkSDForDiary(){
		//build the filename from 'foodsavelater' and the specific date
		String filename = "foodsavelaterd" + this.day + "m" + this.month + "y" + this.year;
		// For example, day 5 and month 3 give foodsavelaterd5m3y followed by the year. The numbers
		// are unpadded, matching the names saveForLater builds from the same values.
		Map<String, String> returnMap = fileHelper.readMapFromFile(filename); //get the map stored in the specified file
		// An empty map means no unsent save exists for the date.
		if(returnMap.size()==0){
			returnMap = checkTextFile();
		}
		return returnMap;
	}
	/*
	 * checkTextFile() is a check to see whether the user has previously loaded
	 * the food diary file that holds all their food diary data that has been
	 * successfully saved to the server - to see whether this file can be 
	 * read from to get this entry
	 */
	public Map<String, String> checkTextFile(){
		Map<String, String> returnMap = new LinkedHashMap<String, String>();
		/*
		 * get the name of the text file (if it exists) that we have read the diary data from
		 * stored on the device
		 */
		String fdTextFilename = "PTD_food_diary_" + diaryId + ".txt"; 
		//read the stored diary text file
		String diaryText = fileHelper.readFromFile(fdTextFilename);
		//if this returns info that probably means we have some stored data
		if(!diaryText.equals("prob") && !diaryText.equals("none")){
			// readFromFile's results prob and none are treated as no cached file; any other text
			// is parsed as a JSON array of daily entries.
			Map<String, String> mapData = new LinkedHashMap<String, String>();
		
			try {
				// A parse failure anywhere, including a non-numeric day, month or year in any
				// entry, jumps to the catch and stops the scan. A match found before that point is
				// still returned.
				JSONArray fdArray = new JSONArray(diaryText); //create a JSON array from the text file
				
				// Every entry is scanned and a later match replaces an earlier one, so if the
				// array holds the same date twice, the last entry wins.
				for(int i=0; i < fdArray.length(); i++){
					//parse out the json data to find the diary entry relating to the required date

					//diaryObject holds all the data
					JSONObject diaryObject = fdArray.getJSONObject(i);
					
					//pull out the date info from the selected entry
					String ob_day = diaryObject.optString("day");
					// optString gives an empty string for a missing date key, and Integer.parseInt
					// then throws.
					int iob_day = Integer.parseInt(ob_day);
					String ob_month = diaryObject.optString("month");
					int iob_month = Integer.parseInt(ob_month);
					String ob_year = diaryObject.optString("year");
					int iob_year = Integer.parseInt(ob_year);
					
					//if this array object holds the data for the required day
					if(iob_day == day && iob_month == month && iob_year == year){
						//pull out the food items for that day
						String breakfast = diaryObject.optString("breakfast");
						String snack1 = diaryObject.optString("snack1");
						String lunch = diaryObject.optString("lunch");
						String snack2 = diaryObject.optString("snack2");
						String supper = diaryObject.optString("supper");
						String water = diaryObject.optString("water");
						String tea = diaryObject.optString("tea");
						String coffee = diaryObject.optString("coffee");
						String otherDrinks = diaryObject.optString("other_drinks");
						String training = diaryObject.optString("training");
						
						// The map uses the same content keys as an unsent save, so mapToContent
						// can read either source the same way.
						mapData.put("day",Integer.toString(day));
						mapData.put("month",Integer.toString(month));
						mapData.put("year",Integer.toString(year));
						mapData.put("cuid", Integer.toString(user.getClientId()));
						mapData.put("breakfast",breakfast);
						mapData.put("snack1",snack1);					
						mapData.put("lunch",lunch);
						mapData.put("snack2",snack2);
						mapData.put("supper",supper);
						mapData.put("water",water);
						mapData.put("tea",tea);
						mapData.put("coffee",coffee);
						mapData.put("otherDrinks",otherDrinks);
						mapData.put("training",training);
						
						returnMap = mapData;
					}
				}
			} catch (Exception e) {
				Log.e("Exception","File write failed3: " + e.toString());
			} 

		}
		
		// Empty if the file was absent or unreadable, or had no entry for the date.
		return returnMap;
	}
	/*
	 * getFoodDiaryContents requests the user's diary entry for the selected date from the server
	 */
	public String getFoodDiaryContents() {
		// Returns the raw response body, noInternet for any I/O failure, or null if another
		// exception occurs; the loader treats only noInternet as a connection problem.
		String returnString=null;
		String rType="food";
		try {
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("rtype",rType);
			params.put("token", user.getToken());
			params.put("day",Integer.toString(day));
			params.put("month",Integer.toString(month));
			params.put("year",Integer.toString(year));
			params.put("uid",Integer.toString(user.getUserId()));
			// The request is identified by rtype food plus the session token, the date, the user
			// id and the diary id. The map keeps insertion order, so the form fields are sent in
			// this order.
			params.put("food_diary_id", Integer.toString(diaryId));

			StringBuilder postData = new StringBuilder();
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// Builds key=value pairs joined by &, each URL-encoded as UTF-8; for example,
				// rtype food and day 5 give rtype=food&day=5.
				if (postData.length() != 0)
					postData.append('&');
				postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				postData.append('=');
				postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			// Content-Length must be the encoded byte count rather than the character count, so
			// the bytes are computed before the header is set.
			byte[] postDataBytes = postData.toString().getBytes("UTF-8");
			URL url = new URL(Constants.serverUrl);
			HttpURLConnection ptdConnection = (HttpURLConnection)url.openConnection();

			ptdConnection.setRequestMethod("POST");
			ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
			ptdConnection.setDoOutput(true);
			// The whole body is written before getInputStream sends the request and reads the
			// reply.
			ptdConnection.getOutputStream().write(postDataBytes);

			InputStream in = ptdConnection.getInputStream();
			returnString = fileHelper.convertStreamToString(in);

		} catch (IOException e) {
			e.printStackTrace();
			exceptions.add(e);
			// AsyncDiaryLoader checks for this exact string.
			returnString = "noInternet";
		}catch (Exception e) {
			e.printStackTrace();
			exceptions.add(e);
		}	
		return returnString;

	}
	/*
	 * getDataFromUI pulls the content of each food box in the UI and maps them to a hashmap object
	 */
	public Map<String,String> getDataFromUI(){
		// rtype foodSave makes the same endpoint store rather than fetch; the auth and date fields
		// match the load request.
		String rType = "foodSave";	
		Map<String, String> mapData = new LinkedHashMap<String, String>();

		String breakfast = breakfastEdit.getDescription();
		String snack1 = snack1Edit.getDescription();
		String lunch = lunchEdit.getDescription();
		String snack2 = snack2Edit.getDescription();
		String supper = supperEdit.getDescription();
		String water = waterEdit.getDescription();
		String tea = teaEdit.getDescription();
		String coffee = coffeeEdit.getDescription();
		String otherDrinks = other_drinksEdit.getDescription();
		String training = trainingEdit.getDescription();

		mapData.put("rtype", rType);
		mapData.put("token", user.getToken());
		mapData.put("day",Integer.toString(day));
		mapData.put("month",Integer.toString(month));
		mapData.put("year",Integer.toString(year));
		mapData.put("uid",Integer.toString(user.getUserId()));
		mapData.put("food_diary_id", Integer.toString(diaryId));
		mapData.put("breakfast",breakfast);
		mapData.put("snack1",snack1);
		mapData.put("lunch",lunch);
		mapData.put("snack2",snack2);
		mapData.put("supper",supper);
		mapData.put("water",water);
		mapData.put("tea",tea);
		mapData.put("coffee",coffee);
		mapData.put("otherDrinks",otherDrinks);
		mapData.put("training",training);
				
		// SaveDiary and AsyncDiarySaver later write saveDataHolder to a file, so this assignment
		// is what lets offline saving keep the current text.
		saveDataHolder = mapData; //put this data in the holder in case it needs to be saved to SD memory
		return mapData;
	}
	/*
	 * saveHttp() handles sending the data in the map to the server for saving
	 * doesn't do much else
	 */
	public String saveHttp(Map<String,String> params){
		// Starts empty, so a non-I/O failure returns an empty string rather than noInternet. That
		// string then reaches letUserKnowSave, whose JSON parse fails and is only recorded.
		String returnString="";
		try {
			StringBuilder postData = new StringBuilder();
			// Uses the same form encoding as getFoodDiaryContents, here over every entry of the
			// map from getDataFromUI, including the ten content fields.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (postData.length() != 0)
					postData.append('&');
				postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				postData.append('=');
				postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));

			}
			byte[] postDataBytes = postData.toString().getBytes("UTF-8");
			URL url = new URL(Constants.serverUrl);
			HttpURLConnection ptdConnection = (HttpURLConnection)url.openConnection();
			
			ptdConnection.setRequestMethod("POST");
			ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
			ptdConnection.setDoOutput(true);
			ptdConnection.getOutputStream().write(postDataBytes);
	
			InputStream in = ptdConnection.getInputStream();
			returnString = fileHelper.convertStreamToString(in);
			
		} catch (IOException e) {
			// noInternet tells AsyncDiarySaver to store the map for later.
			returnString = "noInternet";
			e.printStackTrace();
			exceptions.add(e);
		}catch (Exception e) {
			e.printStackTrace();
			exceptions.add(e);
		}
		return returnString;
	}	
	/**
	 * The reply is a JSON array. If the first element is prob, the second names the error;
	 * otherwise a second element of correct means the diary was saved. Any other message, or a
	 * reply that is not a JSON array, shows nothing.
	 */
	public void letUserKnowSave(String fromServer){
		try{
			JSONArray jsonArray = new JSONArray(fromServer);
			if(jsonArray.getString(0).equals("prob")){
				String errorMess = jsonArray.getString(1);
				if(errorMess.equals("not saved")){
					String message = "Sorry, there was a problem saving your diary";
					Toast.makeText(getBaseContext(), message,Toast.LENGTH_LONG).show();
				}else if(errorMess.equals("noauth")){
					String message = "This device has not been authenticated for this user";
					Toast.makeText(getBaseContext(), message,Toast.LENGTH_LONG).show();
					// A device the server does not accept is sent to re-authentication, and this
					// activity ends.
					startActivity(user.resetAndReauth());
					finish();
				}
				
			}else{
				if(jsonArray.getString(1).equals("correct")){
					String message = "Diary saved";
					Toast.makeText(getBaseContext(), message,Toast.LENGTH_LONG).show();
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			exceptions.add(e);
		}
	}
	public void SaveDiary(){
		// Reads the fields before either branch runs, which also refreshes saveDataHolder for both
		// paths.
		Map<String, String> theData = getDataFromUI();
		//check that we have a network connection
		if(fileHelper.haveNetworkConnection()){
			AsyncDiarySaver diarysaver = new AsyncDiarySaver();
			diarysaver.execute(theData);
		}else{
			// Offline, nothing is sent now; the map is written to the per-date file, so the entry
			// is found again when this date is reopened.
			saveForLater(saveDataHolder);
			String tMess = "Your diary will be saved when you are back online.";
			Toast.makeText(getBaseContext(), tMess, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Expects an object whose errors field is a JSON array string and whose diary_data field is an
	 * object string. A missing errors field gives an empty string, which fails to parse, so the
	 * catch logs it and the fields stay unchanged.
	 */
	public void parseAndPopulate(String data){
		
		try {
			JSONObject foodObject = new JSONObject(data);
			JSONArray errorArray = new JSONArray(foodObject.optString("errors"));
			// If the errors array has any entry, none of the diary is applied.
			if(errorArray.length()>0){
				
				String probMessage = "There was a problem loading the diary";
				Toast.makeText(getBaseContext(), probMessage,Toast.LENGTH_LONG).show();
			}else{
				JSONObject diaryObject = new JSONObject(foodObject.optString("diary_data"));
				String breakfast = diaryObject.optString("breakfast");
				String snack1 = diaryObject.optString("snack1");
				String lunch = diaryObject.optString("lunch");
				String snack2 = diaryObject.optString("snack2");			
				String supper = diaryObject.optString("supper");
				String water = diaryObject.optString("water");
				String tea = diaryObject.optString("tea");
				String coffee = diaryObject.optString("coffee");
				// The server key other_drinks feeds the other drinks field.
				String otherDrinks = diaryObject.optString("other_drinks");
				String training = diaryObject.optString("training");
				
				breakfastEdit.setDescription(breakfast);
				snack1Edit.setDescription(snack1);
				lunchEdit.setDescription(lunch);
				snack2Edit.setDescription(snack2);
				supperEdit.setDescription(supper);
				waterEdit.setDescription(water);
				teaEdit.setDescription(tea);
				coffeeEdit.setDescription(coffee);
				other_drinksEdit.setDescription(otherDrinks);
				trainingEdit.setDescription(training);
			}

		} catch (Exception e) {
			Log.e("Exception","File write failed4: " + e.toString());
		} 
	}
	/*
	 * setDateText: sets the toolbar title to the date picked (or today's date)
	 */
	@SuppressLint("SimpleDateFormat")
	public void setDateText(){
		// Starts from now and overwrites year, month and day, converting month back to Calendar's
		// 0-based form; for example, a stored 3 becomes 2.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		Date theTime = cal.getTime();
		//output format for date
		DateFormat formatter = new SimpleDateFormat("EEE d MMM");
		//format the date using the specified format
		String today = formatter.format(theTime);
		// The title shows a short weekday, an unpadded day number and a short month name, with no
		// year.
		dateToolBar.setTitle(today);
	}
	/*
	 * setTodaysDate gets today's date and sets it to the day, month and year variables
	 */
	@SuppressLint("SimpleDateFormat")
	public void setTodaysDate(){
		// Formatting to dd, MM and yyyy and parsing back gives unpadded ints (05 becomes 5),
		// matching the 1-based month and the integer day used elsewhere.
		Date date = Calendar.getInstance().getTime();
		DateFormat dayFormatter = new SimpleDateFormat("dd");
		day = Integer.parseInt(dayFormatter.format(date));
		DateFormat monthFormatter = new SimpleDateFormat("MM");
		month = Integer.parseInt(monthFormatter.format(date));
		DateFormat yearFormatter = new SimpleDateFormat("yyyy");
		year = Integer.parseInt(yearFormatter.format(date));
	}
	/*
	 * saveForLater stores the map of diary contents to a file on the user's
	 * phone - to be sent to the server when network connectivity returns
	 */
	public void saveForLater(Map<String, String> mapData){
		// After the map is written, the file name is passed to addToSavedArrayNoDuplicate together
		// with the list name foodLater.
		String arrayName = "foodLater";
		
		//write the data to its own file, using the date as the name
		String day = mapData.get("day");
		String month = mapData.get("month");
		String year = mapData.get("year");
		String filename = "foodsavelaterd" + day + "m" + month + "y" + year;
		fileHelper.writeMapToFile(mapData, filename); //write to file
		fileHelper.addToSavedArrayNoDuplicate(filename, arrayName); //updated or add map tracking array
	}
	/*
	 * goHome: clicking the home button on the app
	 * returns to main app menu
	 */
	public void goHome(){
		// Starts MainActivity without finishing this activity.
		Intent byIntent = new Intent(this,MainActivity.class);
		startActivity(byIntent);
	}
	/*
	 * setColors applies the custom colours to the action bar, background,
	 * progress rotator and meal views
	 */
	public void setColors(){
		ActionBar actBar = getSupportActionBar();
		colors.updateActionBar(actBar);
		colors.setOverflowButtonColor(this);
		// Background and rotator colours go to views found by id, so rotator_holder must already
		// be assigned.
		ViewGroup backgroundView =(ViewGroup)findViewById(R.id.background_layout);
		colors.updateBackgroundImage(backgroundView); //updates the background image for the view

		colors.updateProgressRotator(rotator_holder);

		try{						
			// Only direct children of textHolder that are FoodDiaryMealView instances are
			// recoloured; the try keeps a colour failure from reaching onCreate's catch.
			for(int i=0;i<textHolder.getChildCount();i++){
				View v = textHolder.getChildAt(i);  
				if( v instanceof FoodDiaryMealView){
					((FoodDiaryMealView) v).setColors(colors);
				}
			}
		}catch(Exception e){
			Log.e("Exception", "Cols FD: " + e.toString());
		}
		
	}
	/**
	 * Called from both tasks' onPreExecute on the UI thread.
	 */
	public void startProgress(){
		//connecting animation
		rotator_holder.setVisibility(View.VISIBLE);
	}
	public void stopProgress(){
		// Called in both tasks' onPostExecute, before the result is handled.
		rotator_holder.setVisibility(View.GONE); // stop the spinner
	}

	/**
	 * Runs saveHttp off the UI thread with the map passed to execute; only params[0] is used.
	 */
	private class AsyncDiarySaver extends AsyncTask<Map<String, String>, String, String>
	{
		List<Exception> exceptions = new ArrayList<Exception>();

		@Override
		protected String doInBackground(Map<String, String>... params){

			String returnString="";
			Map<String, String> theData = params[0];

			try{
				// saveHttp catches its own exceptions into the activity's list, so this list gets
				// an entry only if something else throws here.
				returnString = saveHttp(theData);
			}catch (Exception e) {
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnString;
		}
		/**
		 * Runs on the UI thread. After the spinner stops, a noInternet reply stores saveDataHolder
		 * for later, and any other reply goes to letUserKnowSave.
		 */
		protected void onPostExecute(String result){
			for(Exception e :exceptions)
				Log.e("Exception","File write failed1: " + e.toString());	

			stopProgress();
			if(!"noInternet".equals(result)){
				letUserKnowSave(result);
			}else{
				saveForLater(saveDataHolder);
				String tMess = "There was a problem with your internet connection. Your diary will be saved when you are back online.";
				Toast.makeText(getBaseContext(), tMess, Toast.LENGTH_LONG).show();
			}

		}
		protected void onPreExecute(){
			startProgress();
		}
		@Override
		protected void onProgressUpdate(String... text) {
		}
	}
	/**
	 * Fetches the entry for the current date off the UI thread; the task takes no parameters.
	 */
	private class AsyncDiaryLoader extends AsyncTask<String, String, String>
	{
		ProgressDialog dialog;

		List<Exception> exceptions = new ArrayList<Exception>();

		protected String doInBackground(String... params){
			String returnString="";
			try{
				returnString = getFoodDiaryContents();
			}catch (Exception e) {
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnString;
		}
		/**
		 * A noInternet reply shows two connection toasts and keeps whatever local data onCreate
		 * displayed; any other reply, or null, is parsed into the fields.
		 */
		protected void onPostExecute(String result){
			for(Exception e :exceptions)
				Log.e("Exception","File write failed5: " + e.toString());

			stopProgress();
			
			if(!"noInternet".equals(result)){
				parseAndPopulate(result);
			}else{
				String tMess = "There was a problem with your internet connection. If you need to load a previously saved entry then please try again later.";
				Toast.makeText(getBaseContext(), tMess,Toast.LENGTH_LONG).show();
				tMess = "Anything you save will be saved when you are back online.";
				Toast.makeText(getBaseContext(), tMess,Toast.LENGTH_LONG).show();
			}
		}
		protected void onPreExecute(){
			startProgress();
		}
		@Override
		protected void onProgressUpdate(String... text) {
		}
	}

}
