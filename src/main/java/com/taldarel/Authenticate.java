package com.taldarel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Authenticate extends Activity{
	
	Button loginButton; // login button
	
	JSONArray trainersArray; // holds array of trainers for client to choose from
	
	Context mContext;// Application's context
	PTDUser user; // User object, defined in supporting PTDUser class
	CustomColors colors; // holds the colors / logo details
		
	SharedPreferences prefs; // holds stored data
	
	// ----- Registration Stuff ------
	GoogleCloudMessaging gcm; // google's receiver return of regid
	Context context;// Application's context
	String regid; // holds regid
	String SENDER_ID = "YOUR_GCM_SENDER_ID"; //project number of google app for gcm
    static final String TAG = "GCMDemo"; // tag for logcat in case of error
    TextView mDisplay;
    AtomicInteger msgId = new AtomicInteger();
    	
    // Integer for resolution request, sent back with success
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Constants for regid saving to sharedpreferences
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
	
    // temp to hold error
    String eToToast = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		user = new PTDUser(mContext);
		colors = new CustomColors(mContext); // creates new CustomColors obj to hold colours and logo, gets from prefs
	    
		// already logged in on this version, so skip the login screen
		if(user.getClientId() != 0 && !user.getToken().equals("") && user.hasLoggedInThisVersion())
		{
			Intent authIntent = new Intent(this, TrainerSelector.class);
			startActivity(authIntent);
			finish();
		}
		else
		{
			// Clears the stored user state before showing the form, so a half-saved login from an
			// earlier version or attempt cannot leak into the new one.
			user.resetAndReauth();
			setContentView(R.layout.authenticate_layout); // set the layout that contains brand's colour, logo, etc
			
		  	loginButton = (Button) findViewById(R.id.loginButton);
		  	
		  	if(BuildConfig.LOGINBUTTONBLACK)
		  	{
				// Assumes the button background is a StateListDrawable whose first two children
				// are GradientDrawables; a different drawable in the layout makes these casts
				// throw at startup.
				final StateListDrawable background = (StateListDrawable) loginButton.getBackground();
				final DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) background.getConstantState();
				final Drawable[] drawableItems = dcs.getChildren();
				final GradientDrawable gradientDrawablePressed = (GradientDrawable) drawableItems[0];
				final GradientDrawable gradientDrawableNormal = (GradientDrawable) drawableItems[1];
				gradientDrawablePressed.setStroke(2, Color.BLACK);
				gradientDrawableNormal.setStroke(2, Color.BLACK); // set border colour of login button
				loginButton.setTextColor(Color.BLACK);
	    	}
			setColors();
		}
	}	
	
	// function to run class that runs the connection in background
	public void asynchLogin(View view){
		AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.execute();
	}	
	
	/**
	 * Runs on the AsyncTask worker thread, not the UI thread. Any failure, including a missing
	 * meta-data bundle or no network, is folded into the single string "noInternet".
	 */
	public String getUserIdEmailPass()
	{
		String rType = "auth"; // to tell server what to do
		String returnedString; // to hold string returned by the server
		
		try{
			// get email and password
        	EditText emailHolder  = (EditText) findViewById(R.id.emailField);
			EditText passwordHolder  = (EditText) findViewById(R.id.passwordField);
			String email = emailHolder.getText().toString(); // get email from form
			String password = passwordHolder.getText().toString(); // get password
			
			// get trainer app id
			ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = app.metaData;
		    // The trainer app id comes from the manifest meta-data; if that bundle is null, the
		    // exception below reports it as an internet problem.
		    String appOfTrainerId = bundle.getString("com.taldarel.trainer");
			
			// A LinkedHashMap keeps the parameters in insertion order, so rtype is always the
			// first field in the body.
			Map<String,Object> params = new LinkedHashMap<>();

			// make it a post request with the data username, password etc...
			params.put("rtype", rType);
			params.put("email", email);
			params.put("password", password);
			params.put("app_of_trainer_id", appOfTrainerId);
			
			// take the params ans turn into string for url
			StringBuilder postData = new StringBuilder();
		    for (Map.Entry<String, Object> param : params.entrySet()) {
		        // Adds the separator before every pair except the first, e.g.
		        // "rtype=auth&email=a%40b.c".
		        if (postData.length() != 0) postData.append('&');
		        postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
		        postData.append('=');
		        postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		    }
		    
		    // Generate byte array and set url
		    byte[] postDataBytes = postData.toString().getBytes("UTF-8");

		    URL url = new URL(Constants.serverUrl);
		    HttpURLConnection ptdConnection = (HttpURLConnection) url.openConnection();
		    ptdConnection.setRequestMethod("POST");
		    ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    // Content-Length is the byte count after UTF-8 encoding, not the character count, so
		    // it still matches when the email or password holds non-ASCII characters.
		    ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
		    ptdConnection.setDoOutput(true);
		    ptdConnection.getOutputStream().write(postDataBytes); // send the data to server
						
			InputStream in = ptdConnection.getInputStream();
			// convertStreamToString returns null when reading fails, so the caller can receive
			// null as well as "noInternet".
			returnedString = this.convertStreamToString(in); // convert to string
		}catch(Exception e){
			returnedString = "noInternet";
			Log.e("Exception", "internet prob: " +e.toString());;
		} // if can not connect, return noInternet as string, for this connection status checker
		
		return returnedString; // return the server's response
	}
	
	/**
	 * Returns 0 for any unparseable response, a missing user_id or a non-numeric one. Fields
	 * already set on user before a failure stay set.
	 */
	public int parseDealWithReturnId(String dataString){	
		int returnUserId = 0;
		
		// parse the JSON returned by the server
		try{
			JSONObject dataObject = new JSONObject(dataString); 
						
			returnUserId  = Integer.parseInt(dataObject.optString("user_id")); // add int value of user id to return
			user.setUserId(Integer.parseInt(dataObject.optString("user_id")));
			user.setToken(dataObject.optString("token"));
			user.setType(dataObject.optString("type"));
			
			// The trainers field is itself a JSON-encoded string, parsed a second time here;
			// trainersArray stays at its previous value if this throws.
			trainersArray = new JSONArray(dataObject.optString("trainers")); // set up array of trainers
			// With exactly one trainer the choice is made automatically; for zero or several,
			// goToNextActivity later shows the chooser or routes elsewhere.
			if(trainersArray.length() == 1)
			{
				JSONObject theTrainer = trainersArray.getJSONObject(0);
				user.setTrainerId(Integer.parseInt(theTrainer.optString("user_id"))); // sets trainerId only if client only has one trainer
			}
		}
		catch(Exception e){
			    		Log.e("Exception", "File write failed: " +e.toString());
		}
		
		return returnUserId;
	}
	
	// function to turn inputStream into a usable string - used to read the data written back by the php file; returns null on failure
	public String convertStreamToString(InputStream inputStream){
		StringBuilder returnS = null; // initialise empty string
		String line; // init string to hold line of data
		
		try{
			// get a buffered reader for stream
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	    	
	    	//get a variable of type String Builder
	        returnS = new StringBuilder();
	 
	        // cycle through while there are still lines
	        while ((line = reader.readLine()) != null) {
	            // readLine strips line endings, so each line gets a single "\n" back, including
	            // after the last line.
	            returnS.append(line + "\n"); // adds to string
	        }
	        inputStream.close(); // close resource
	        return returnS.toString(); // return string
	    }catch (Exception ex){ // if fails, does this
	    	Log.e("Exception", "File write failed: " +ex.toString());;
	    }
		return null;
	}
    
    private void setFirstLaunchFlag(){
    	// activity to handle first launch
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("firstLaunch", "not first"); // put key/value pair for when next time launched, check flag to see if already launched
		editor.commit();
    }
    
	public String toSHA1(byte[] convertme) {
    	MessageDigest md = null; // initiate message digest var
    	try {
     		md = MessageDigest.getInstance("SHA-1");
    	} 
    	catch(NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	// If SHA-1 were unavailable, md stays null and this line throws NullPointerException
    	// instead of returning.
    	return byteArrayToHexString(md.digest(convertme)); // create a sha1 string
    }
    
    public String byteArrayToHexString(byte[] b) {
    	String result = ""; // init str to hold

        // take the bytes for string and create integer from them, convert to hex, then take away first character and add to main string
    	for(int i=0; i < b.length; i++) {
			// Adding 256 forces three hex digits, and substring(1) drops the leading one. For
			// example 0x0a gives 10+256=266, "10a", then "0a", so every byte becomes exactly two
			// digits.
			result += Integer.toString( ( b[i] & 0xff ) + 256, 16).substring(1);
		}
		return result;
	}
    
    public void saveColors(String gotString)
    {
    	// save the colors returned by the server
    	try {
			JSONObject dataObject = new JSONObject(gotString);
			String colorString  = dataObject.optString("colors");

			colors.updateFromServer(colorString); // update the members of the colors class		
		}catch(Exception e){
    		Log.e("Exception",e.toString());;
		}    
    }
    
    public void setColors()
	{
		if(!BuildConfig.LOGINBUTTONBLACK) colors.updateElButton(loginButton);
		colors.updateBackgroundImage(findViewById(R.id.background_layout));
	}
    
 // ------ all GOOGLE PLAY SERVICES stuff between here and the end comment ------ //////////////
    
    public void googlePlayRegistration()	 {
 	   // Check device for Play Services APK. If check succeeded, proceed with
 	   //  GCM registration.
    	
    	context = getApplicationContext();

 	   // When Play Services is missing, checkPlayServices shows a dialog or finishes the activity,
 	   // and the user never moves on from here.
 	   if (checkPlayServices()) {
 	       gcm = GoogleCloudMessaging.getInstance(this);
 	       regid = getRegistrationId(context);

 	       // An empty regid, meaning none stored or the app version changed, triggers a new
 	       // registration. Navigation then happens in that task's onPostExecute rather than here.
 	       if (regid.isEmpty()) {
 	           registerInBackground();
 	       }
 	       else{
 	    	   goToNextActivity(); // calls method that controls where to send user
 	       }
 	   } else {
 	       Log.i(TAG, "No valid Google Play Services APK found.");
 	   }
    }
    
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
            	Toast.makeText(getBaseContext(), "This device is not supported", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }
    
    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getSharedPreferences("com.taldarel",
	            Context.MODE_PRIVATE);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private class AsynchRegister extends AsyncTask<String, String, String>{
    	
    	@Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // Blocking network call that runs only on the background thread. On IOException
                // the id is neither sent nor stored, but onPostExecute still navigates on.
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;

                // send the registration ID to the server so it can send messages to the app
                sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                storeRegistrationId(context, regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

    	@Override
        protected void onPostExecute(String msg) {
	    	goToNextActivity();
        }
    	
    }
    
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences(
        		"com.taldarel",
                Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    private void registerInBackground() {
    	AsynchRegister runner = new AsynchRegister();
        runner.execute();
    }
    
    
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

       	ProgressDialog dialog;
       	List<Exception> exceptions = new ArrayList<Exception>();

       	@Override
    	protected String doInBackground(String... strings) {
    		String theData = "";
    		
    		try {
    			theData = getUserIdEmailPass();
    		} catch (Exception e) {
    			e.printStackTrace();
    			exceptions.add(e);
    		} 
    		
    		return theData;
    	}

    	@Override
    	protected void onPostExecute(String gotString) {
    		// if there was an error, log it
    		if(!exceptions.isEmpty())
    		{
        		for(Exception e : exceptions){
        			Log.e("Exception", e.toString());
        		}
    		}
    		
    		// dialog is created in onPreExecute, which AsyncTask always runs before this, so it is
    		// not null here.
    		if(dialog.isShowing()){
    			dialog.dismiss();
    		}
    		
    		// gotString is null if reading the stream failed, which is an internet problem too.
    		if(gotString == null || gotString.equals("noInternet")){ // if was an internet problem do this
        		String toastMess = "There was a problem with your internet connection";
        		Toast.makeText(getBaseContext(), toastMess, Toast.LENGTH_LONG).show();
        	}
    		else{
        		int userId = parseDealWithReturnId(gotString); // deal with the returned data
        		// 0 means no matching user or an unparseable reply.
        		if(userId == 0)
        		{
        			String toastMessage = "Sorry, there is no user for that email and password. Please check your details and try again.";
			    	Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG).show();
        		}
        		else
        		{
        			SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        			SharedPreferences.Editor edit = prefs.edit();
        			edit.putInt("userId", userId);
        			// Stored flag that other code can check to see that this login happened under
        			// the current scheme.
        			edit.putString("version15", "yes");
        			edit.commit();
        			saveColors(gotString);
        			setFirstLaunchFlag(); // mark the first launch as done

        			user.saveLastLoggedInVersionCode();
        			// Must come after user and prefs are saved, because goToNextActivity reads the
        			// type and trainer id set during parsing.
        			googlePlayRegistration();
        		}
    		}
    	}

    	@Override
    	protected void onPreExecute() {
    		   		
    		dialog = ProgressDialog.show(Authenticate.this, "Contacting Server", "Please wait a moment while your email and password are checked", true);
    	}

    	@Override
    	protected void onProgressUpdate(String... text) {
    		

    	}

    }
// ----- End of GCM Registration Stuff ----- //////////////////////////////////////

    private void goToNextActivity(){
	   // The checks run in order. A client with a trainer already fixed goes straight to the main
	   // screen. Any non-client is treated as a trainer. A client with zero or several trainers
	   // has to choose one.
	   if(user.getType().equals("client") && user.getTrainerId() > 0)
	   {
		   // don't need to choose trainer, so do rest of initialising of app
		   user.setClientId(user.getUserId());
			   
		   Intent authIntent = new Intent(getBaseContext(), MainActivity.class);
		   startActivity(authIntent);
		   finish();
	   }
	   else if(!user.getType().equals("client")){ // if is not a client, then is a trainer, so if no id for trainer, it's not a client so treatit as a trainer and set trainerid
		   user.setTrainerId(user.getUserId());
		   
		   Intent authIntent = new Intent(getBaseContext(), TrainerSelector.class);
		   startActivity(authIntent);
		   finish();
	   }
	   else{
		   clientChooseTrainer();
	   }
    }
    
    /**
     * Relies on trainersArray set by parseDealWithReturnId; if it is null, the exception is caught
     * and only printed, leaving the user on the login screen.
     */
    private void clientChooseTrainer(){
    	final ArrayList<Trainer> trainersFinal;
    	try{
    		ArrayList<Trainer> trainers = new ArrayList<Trainer>(trainersArray.length()); // arraylist of trainer class object to hold trainers, so can save id for one clients choose from dropdown
	    	ArrayList<String> trainersList = new ArrayList<String>();
	    	
	    	for (int i=0; i<trainersArray.length(); i++) {
				JSONObject jsontrainer = trainersArray.getJSONObject(i);
				Trainer thisTrainer = new Trainer();

				String trainerName = jsontrainer.optString("first_name") + " " + jsontrainer.optString("surname");
				thisTrainer.setName(trainerName);
				thisTrainer.setId(Integer.parseInt(jsontrainer.optString("user_id")));
				trainers.add(thisTrainer);
				trainersList.add(trainerName);
				
			}
	    	// Copied into a final local so the click listener can read it.
	    	trainersFinal = trainers;
			CharSequence[] trainersCS = trainersList.toArray(new CharSequence[trainersList.size()]);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Select Current Trainer");
	        builder.setItems(trainersCS, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which){
	            	// which is the index of the tapped row, and it lines up with trainersFinal
	            	// because both lists are filled in the same loop.
	            	user.setTrainerId(trainersFinal.get(which).getId());
	            	user.setClientId(user.getUserId());
	            	
	            	Intent authIntent = new Intent(getBaseContext(), MainActivity.class);
	            	startActivity(authIntent);
	            	finish();
	            }
	        });
	        builder.show();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Failures are swallowed on purpose, so registration never blocks navigation. The server may
     * therefore never learn this regid even though it is stored locally.
     */
    private void sendRegistrationIdToBackend(){
    	try{

			// POST data to server
			String rType = "regGCMId"; // thing to do - register gcm id with server
			Map<String,Object> params = new LinkedHashMap<>();
				
		    //create data to be sent
		    params.put("rtype", rType);
		    params.put("token", user.getToken());
		    params.put("uid", Integer.toString(user.getUserId()));
		    params.put("regid", regid);
		
		    // set up the info to be sent, the POST data
		    StringBuilder postData = new StringBuilder();
		    for (Map.Entry<String, Object> param : params.entrySet()) {
		        if (postData.length() != 0) postData.append('&');
		        postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
		        postData.append('=');
		        postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		    }
		    byte[] postDataBytes = postData.toString().getBytes("UTF-8");

			URL url = new URL(Constants.serverUrl);
			HttpURLConnection ptdConnection = (HttpURLConnection) url.openConnection();
			ptdConnection.setRequestMethod("POST"); // set POST as request method
			ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
			ptdConnection.setDoOutput(true);
			ptdConnection.getOutputStream().write(postDataBytes); // send the data to server
			// getResponseCode forces the request to be sent and the reply read; without it the
			// POST might never reach the server.
			ptdConnection.getResponseCode(); // complete the request
		}catch(Exception e){
			// nothing
		}
    }

    

}
