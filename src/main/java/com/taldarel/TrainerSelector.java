/*
 * Entry screen for trainer accounts, where they choose a client to work with or pick their own
 * training. Client accounts, and trainers who already have another client selected, are sent
 * straight on to MainActivity. Otherwise the spinner is first filled from clients saved in shared
 * preferences. A getClientsRunner AsyncTask then posts to the server, and the JSON reply refills
 * the spinner and the trainers list. Choosing a client or a trainer writes the client and trainer
 * ids into PTDUser before MainActivity is started.
 */
package com.taldarel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainerSelector extends AppCompatActivity {

	NDSpinner clientSpinner;
	Context mContext;

	PTDUser user;
	/**
	 * Swallows the first onItemSelected callback, which the spinner fires on its own once an
	 * adapter is set; every place that installs an adapter resets it to false.
	 */
	boolean spinnerListenerSet = false;
	List<Exception> exceptions = new ArrayList<Exception>();
	/**
	 * Name/id pairs that back the spinner labels. Both the saved list and the server list append
	 * here and nothing clears it, so a name can be present twice.
	 */
	ArrayList<Client> Clients = new ArrayList<Client>();
	/**
	 * Rebuilt from each server reply; a non-empty list reveals the "my training" button and drives
	 * forYou.
	 */
	ArrayList<Trainer> trainers = new ArrayList<Trainer>();

	ViewGroup clientButton;
	ViewGroup myTrainingButton;

	ViewGroup progressRotator;

	CustomColors colors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);

			mContext = this;
			user = new PTDUser(this.mContext);
			colors = new CustomColors(mContext);
			// A client account never sees the picker. A trainer whose stored client id is set and
			// differs from their own user id continues straight away, acting as trainer for that
			// client.
			if(user.getType().equals("client")){
				Intent authIntent = new Intent(this, MainActivity.class);
				startActivity(authIntent);
				finish();
			}else if(user.getClientId() > 0 && user.getClientId() != user.getUserId()){
				user.setTrainerId(user.getUserId());
				Intent byIntent = new Intent(this, MainActivity.class);
				startActivity(byIntent);
				finish();
			}else{
				setContentView(R.layout.trainer_selector_layout);
				clientSpinner = (NDSpinner) findViewById(R.id.client_spinner);
				clientButton = (ViewGroup) findViewById(R.id.select_client_spinner_button);
				myTrainingButton = (ViewGroup) findViewById(R.id.my_training_button);
				progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
				populateSpinner();
			}
			// Runs on every branch, including the ones that have already called finish().
			setColors();
		}catch(Exception e){
			Log.e("Exception","File write failed: " + e.toString()); 
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trainer_selector_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	        case R.id.action_logout:
	        	startActivity(user.resetAndReauth());
				finish();
	            return true;
	        // Manual refresh that repeats the server fetch done at startup, or explains that only
	        // downloaded programs work offline.
	        case R.id.check_progd:
	        	if(haveNetworkConnection()){    	
	        		getClientsRunner checkForClients = new getClientsRunner(); 
	        		checkForClients.execute();
	        	}else{
	        		String TMess = "Only programs you have downloaded to your device are available offline";
			        Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
	        	}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Saved clients are shown first so the picker works offline. The async fetch then replaces the
	 * adapter when it succeeds, and the listener is attached right away, before that reply
	 * arrives.
	 */
	public void populateSpinner(){
		String arrayName = "downloadedClients";
    	// loadArray returns an empty array when no size key is stored, so a fresh install skips
    	// straight to the network fetch.
    	String[] clientIds = loadArray(arrayName,this);
    	if(clientIds.length > 0){
    		addDownloadedClientsToSpinner(clientIds);
    		if(trainers.size() > 0){
	    		for(String s: clientIds){
    				showHideFor();
    			}
	    	}
    	}
    	if(haveNetworkConnection()){    	
    		getClientsRunner checkForClients = new getClientsRunner(); 
    		checkForClients.execute();
    	}else{
    		String TMess = "Only programs you have downloaded to your device are available offline";
	        Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
    	}
    	spinnerListenAndLoad();
	}

	public void showHideFor(){
		myTrainingButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens the spinner's dropdown as if it had been tapped; the View parameter lets it serve as a
	 * click handler.
	 */
	public void workClientSpinner(View view){
		clientSpinner.performClick();
	}

	public void spinnerListenAndLoad(){

		spinnerListenerSet = false;
		clientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parentView, 
	            View selectedItemView, int position, long id) {
	        	// the first call comes from setting up the spinner, not from the user
	        	if(spinnerListenerSet){
        			String clientIdSelected = "";
	        		int spinnerCount =  clientSpinner.getAdapter().getCount();
	        		if(spinnerCount > 0 ){
			        	String spinnerText = clientSpinner.getSelectedItem().toString();
			        	// Maps the shown label back to an id by name; if two clients share a name,
			        	// the last match wins.
			        	for(Client thisClient: Clients){
			        		String clientName = thisClient.getName();
			        		if(clientName.equals(spinnerText)){
			        			clientIdSelected = thisClient.getId();
			        		}
			        	}
			        	// The trainer acts for the chosen client, so the trainer id becomes the
			        	// user's own id. This activity is not finished, so Back returns to the
			        	// picker.
			        	user.setClientId(Integer.parseInt(clientIdSelected));
			        	user.setTrainerId(user.getUserId());
			    		Intent byIntent = new Intent(mContext, MainActivity.class);
			    		startActivity(byIntent);
	        		}else{
	        			String message = "You don't have any clients";
					    Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();   
	        		}
	        	}else{
	        		spinnerListenerSet = true;
	        	}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {
	        }

	    });
	}

	/**
	 * Names come from the "username"+id preference, and a missing name shows as an empty label.
	 * The adapter is only replaced when at least one id was given.
	 */
	public void addDownloadedClientsToSpinner(String[] clientIds){
		try{
			spinnerListenerSet = false;
			List<String> clientList = new ArrayList<String>();
			for(String id: clientIds){
				String clientName = getClientName(id);
				clientList.add(clientName);
				Client client = new Client();
				client.setName(clientName);
				client.setId(id);
				Clients.add(client);
			}
			if(clientList.size() > 0){
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, clientList);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				clientSpinner.setAdapter(dataAdapter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The key is the prefix plus the id, e.g. id "42" reads "username42"; an absent key yields "".
	 */
	public String getClientName(String clid){
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		return prefs.getString("username"+clid,"");
	}

	public void addItemsOnSpinner(String resultString) {
	    spinnerListenerSet = false;
	    try{
			// The "clients" value is read as text and parsed again as an array. If the key is
			// missing the text is "", the parse throws, and the current adapter stays in place.
			String clientString = new JSONObject(resultString).optString("clients");
	    	JSONArray clientArray = new JSONArray(clientString);
	    	List<String> clientList = new ArrayList<String>();
	    	for(int i=0; i < clientArray.length(); i++){
	    		JSONObject jsonObject = clientArray.getJSONObject(i);
	    		Client client = new Client();
	    		client.setName(jsonObject.optString("name"));
	    		// Missing "name" or "id" fields become empty strings rather than failing.
	    		client.setId(jsonObject.optString("id"));
	    		Clients.add(client);
	    		clientList.add(jsonObject.optString("name"));
	    	}
	    	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	    	android.R.layout.simple_spinner_item, clientList);
	   	 	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   	 	clientSpinner.setAdapter(dataAdapter);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	}

	/**
	 * With several trainers a chooser dialog is shown, and with exactly one that trainer is used
	 * directly. With none nothing happens. Setting the client id to the user's own id means
	 * training for themselves.
	 */
	public void forYou(View view){
		if(trainers.size() > 1){
			trainerChooseTrainer();
		}else if(trainers.size() != 0){
			user.setTrainerId(trainers.get(0).getId());
			user.setClientId(user.getUserId());
			Intent authIntent = new Intent(getBaseContext(), MainActivity.class);
			startActivity(authIntent);
			finish();
		}
	}

	private void trainerChooseTrainer(){
		try{
			ArrayList<String> trainersList = new ArrayList<String>();
			for( Trainer thisTrainer: trainers){
				trainersList.add(thisTrainer.getName());	
			}
			// The same list object is captured, not a copy, so the dialog index refers to whatever
			// trainers holds when the item is tapped.
			final ArrayList<Trainer> trainersFinal = trainers;
			CharSequence[] trainersCS = trainersList.toArray(new CharSequence[trainersList.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Select Trainer");
			builder.setItems(trainersCS, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// which is the tapped row, in the same order as trainersList was built from
			    	// trainers.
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
	
	public void resetAndReauth(){
		startActivity(user.resetAndReauth());
		finish();
	}

	/**
	 * Only connected WIFI or MOBILE network entries count; any other network type reports no
	 * connection.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;
	    
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Arrays are stored as arrayName_size plus one entry per index. For example,
	 * downloadedClients_size = 2 reads downloadedClients_0 and downloadedClients_1, and a missing
	 * entry becomes null.
	 */
	public String[] loadArray(String arrayName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        int size =  prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }

	public class Client{
		private String clientName;
		private String clientId;

		public String getName(){
			return clientName;
		}
		public void setName(String userName){
			this.clientName = userName;
		}

		public String getId(){
			return clientId;
		}
		public void setId(String id){
			this.clientId = id;
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground off it, which keeps
	 * the network call off the main thread. getClients catches its own failures and records them
	 * in the activity's list, so this task's list rarely gets entries.
	 */
	private class getClientsRunner extends AsyncTask<String, String, String>{

		List<Exception> exceptions = new ArrayList<Exception>();

		@Override
		protected String doInBackground(String... params) {
			String returnString = "";
			try{
				returnString = getClients(user.getUserId());
			}catch(Exception e){
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnString;
		}

		@Override
	    protected void onProgressUpdate(String... text) {
			
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	Log.d("PTD", " 2 " + result);
			for(Exception e: exceptions){
				Log.e("Exception","File write failed: " + e.toString()); 
			}
			// The rotator is hidden before any branch, so it also clears on failure.
			stopRotator();
	        // "noInternet" is the marker getClients returns when the request failed, and null when
	        // reading its reply failed.
	        if(result == null || result.equals("noInternet")){
	        	String TMess = "There was a problem with your internet connection. Try refreshing later.";
		        Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
		    }else if(!checkForProblems(result)){
		    	addItemsOnSpinner(result);
		    	checkAddForYou(result);
		    }
		}

	    @Override
	    protected void onPreExecute() {    	
	    	startRotator();
	    }
	}

	public void stopRotator(){
		progressRotator.setVisibility(View.GONE);
	}
	public void startRotator(){
		progressRotator.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a URL-encoded form body in insertion order (LinkedHashMap), e.g. uid 7 gives
	 * "rtype=client_list&token=…&uid=7". Content-Length is the UTF-8 byte count of that body.
	 */
	public String getClients(int userId) {
		String responseString;
		String rType = "client_list";
	try {
		Map<String,Object> params = new LinkedHashMap<String,Object>();
		params.put("rtype", rType);
		params.put("token" , user.getToken()); 
		params.put("uid" , Integer.toString(userId)); 
		StringBuilder postData = new StringBuilder();
		for (Map.Entry<String,Object> param : params.entrySet()) {
		    if (postData.length() != 0) postData.append('&');
		    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
		    postData.append('=');
		    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		byte[] postDataBytes = postData.toString().getBytes("UTF-8");
		URL url = new URL(Constants.serverUrl);
		HttpURLConnection ptdConnection = (HttpURLConnection) url.openConnection();
		ptdConnection.setRequestMethod("POST");
		ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
		ptdConnection.setDoOutput(true);
		// Writing the body sends the request, and getInputStream throws for an HTTP error status.
		// Any failure along the way ends in the "noInternet" result.
		ptdConnection.getOutputStream().write(postDataBytes);
		InputStream in = ptdConnection.getInputStream();
		responseString = convertStreamToString(in);
	} catch (Exception e) {
	    e.printStackTrace();
		exceptions.add(e);
		responseString = "noInternet";
	}
		return responseString;
	}

	/**
	 * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n". Returns
	 * null if reading fails.
	 */
	public String convertStreamToString(InputStream inputStream){
    	String result = null;
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		    StringBuilder sb = new StringBuilder();
			String line = null;
		    while ((line = reader.readLine()) != null) {
		    	sb.append(line + "\n");
		    }
		    inputStream.close();
			result = sb.toString();
		}catch(Exception e){
			Log.e("Exception","File write failed: " + e.toString()); 
		}
	    return result;
	}

	public boolean checkForProblems(String responseToCheck){
		boolean haveProblem = false;
		try{
			JSONObject returnedObj = new JSONObject(responseToCheck);
			JSONArray problemArray = new JSONArray(returnedObj.optString("errors"));
			int problemArrLength = problemArray.length();
			for(int i=0; i < problemArrLength; i++){
				String problem = problemArray.getString(i);
				// "no_clients" only shows a message, while "device_problem" logs the user out
				// through resetAndReauth. Unknown codes are ignored and don't count as problems.
				if(problem.equals("no_clients")){
					String message = "You don't have any clients";
				    Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();  
					haveProblem = true;
				}else if(problem.equals("device_problem")){
					resetAndReauth();
					haveProblem = true;
				}
			}
		}catch(Exception e){
			Log.e("Exception","File write failed: " + e.toString()); 
		}
		return haveProblem;	
	}

	public void checkAddForYou(String responseString){
		try{
			JSONObject returnedObj = new JSONObject(responseString);
			// The array is parsed before trainers is cleared, so a missing or malformed "trainers"
			// field leaves the previous list intact.
			JSONArray trainersJsonArray = new JSONArray(returnedObj.optString("trainers"));
			trainers.clear();
			for(int i=0; i < trainersJsonArray.length(); i++){
				JSONObject trainerObject = trainersJsonArray.getJSONObject(i);
				Trainer thisTrainer = new Trainer();
				thisTrainer.setName(trainerObject.optString("first_name")+ " " + trainerObject.optString("surname"));
				// A missing user_id gives 0.
				thisTrainer.setId(trainerObject.optInt("user_id"));
				trainers.add(thisTrainer);
			}
			// This only ever shows the button; nothing here hides it when the list is empty.
			if(trainers.size() > 0){
				showHideFor();
			}
		}catch(Exception e){
			Log.e("Exception","File write failed: " + e.toString()); 
		}
	}

	/**
	 * Applies CustomColors to the action bar, overflow icon, both button images, the background
	 * and the rotator, looking up views from the trainer selector layout.
	 */
	public void setColors(){
		ActionBar actBar = getSupportActionBar();
		colors.updateActionBar(actBar);
		colors.setOverflowButtonColor(this);

		ImageView clientIv = (ImageView) findViewById(R.id.clients_choose_button_iv);
		ImageView myTrIv = (ImageView) findViewById(R.id.my_training_button_iv);

		colors.updateButtonImage(clientIv);
		colors.updateButtonImage(myTrIv);

		ViewGroup backgroundView = (ViewGroup) findViewById(R.id.main_main);
		colors.updateBackgroundImage(backgroundView);
		colors.updateProgressRotator(progressRotator);
	}
}
