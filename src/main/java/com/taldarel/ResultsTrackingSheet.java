/*
 * Shows the results-tracking sheet for the current client. It fetches the sheet JSON from the
 * server when a network is available and caches it to a per-sheet text file; offline, it reads
 * that cached file instead. One ExerciseView row is built per tracking item, and each row calls
 * back through ExerciseView.Communicator to open or close its results, which dims the other rows
 * and scrolls the chosen row to the centre, or to save a record or note. Online saves run in a
 * background task, with a counter keeping the progress spinner up while any save is running;
 * offline saves are written to a map file whose name is queued under "recordsToServer" for later
 * upload.
 */
package com.taldarel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsTrackingSheet extends AppCompatActivity implements ExerciseView.Communicator {

    Context mContext;
    PTDUser user;
    /**
     * Sheet id read from shared preferences, 0 when none is stored; it picks both the sheet
     * requested from the server and the cache filename.
     */
    int RTId;
    FileHelper fileHelper;
    /**
     * Filled by getResultsTracking when a request throws; every SaveRecordTask completion logs the
     * whole list, and nothing here ever clears it.
     */
    ArrayList<Exception> exceptions = new ArrayList<Exception>();
    CustomColors colors;
    ViewGroup contentView;
    ScrollView resultsTrackingScroll;
    /**
     * Number of SaveRecordTask runs started but not yet finished; the spinner is shown on the
     * change from 0 to 1 and hidden on the change from 1 to 0.
     */
    int savingRecordsInProgress;
    ViewGroup progressRotator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results_tracking_sheet);
        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);
        setTitle(getResources().getString(R.string.results_tracking));
        // Must run after user is created, because the preference key is built from user.clientId.
        this.loadRTId();
        contentView = (ViewGroup) findViewById(R.id.content);
        progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
        resultsTrackingScroll = (ScrollView) findViewById(R.id.resultsTrackingScroll);
        // Runs after progressRotator is looked up, since setColors styles that view.
        setColors();

        if(fileHelper.haveNetworkConnection()) {
            AsynchLoadResults loader = new AsynchLoadResults();
            loader.execute();
        }
        else {
            String loaded = this.loadFromFile();
            // An empty string or the marker "prob" from readFromFile counts as no usable cached
            // sheet, so only a toast is shown and the content stays empty.
            if(loaded.equals("") || loaded.equals("prob")) {
                String TMess = "Unable to load results";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
            }
            else {
                this.updateUI(loaded);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        menu.add(Menu.NONE, R.id.action_home, 1, R.string.select_client)
                .setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                startActivity(user.resetAndReauth());
                finish();
                return true;
            case R.id.action_home:
                this.goHome();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void goHome() {
        Intent byIntent = new Intent(this, MainActivity.class);
        startActivity(byIntent);
    }

    public void loadRTId() {
        SharedPreferences prefs = getSharedPreferences("com.taldarel", MODE_PRIVATE);
        // The key holds the client id, e.g. client 42 reads "RTIdForUser42", so each client keeps
        // its own sheet id.
        RTId = prefs.getInt("RTIdForUser" + Integer.toString(user.clientId),0);
    }

    /**
     * Called on the AsyncTask worker thread; any exception is recorded and turned into
     * "noInternet", which onPostExecute uses to skip caching and display.
     */
    public String getResultsTracking() {
        String rType = "getResultsTracking";
        String returnString;
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("rtype", rType);
            params.put("token", user.getToken());
            params.put("uid", Integer.toString(user.getUserId()));
            params.put("sheet_id", Integer.toString(this.RTId));
            returnString = fileHelper.postToServer(params);
        }
        catch(Exception e) {
            e.printStackTrace();
            exceptions.add(e);
            returnString = "noInternet";
        }
        return returnString;
    }

    public void saveFromServer(String result) {
        // Uses the same name scheme as loadFromFile, e.g. RTId 7 gives
        // "resultsTrackingSheet7.txt", so an offline launch reads what the last successful online
        // load wrote.
        String filename = "resultsTrackingSheet" + Integer.toString(this.RTId) + ".txt";
        fileHelper.writeToFile(result, filename);
    }

    public String loadFromFile() {
        String filename = "resultsTrackingSheet" + Integer.toString(this.RTId) + ".txt";
        return fileHelper.readFromFile(filename);
    }

    /**
     * Rebuilds every row from scratch. "tracking_items" and "extra_client_data" must hold JSON
     * text, as must each item's "recordsets", "last_record" and "last_record_note". A parse
     * failure ends the loop, leaving the rows already added, and is only logged.
     */
    public void updateUI(String resultString) {
        contentView.removeAllViews();
        try {
            JSONObject resultObject = new JSONObject(resultString);
            JSONArray trackItemArray = new JSONArray(resultObject.optString("tracking_items"));
            JSONObject ExtraClientData = new JSONObject(resultObject.optString("extra_client_data"));
            for(int i = 0; i < trackItemArray.length(); i++) {
                JSONObject thisTrackItem = trackItemArray.getJSONObject(i);
                String theId = thisTrackItem.optString("id");
                String type = thisTrackItem.optString("type");
                String name = thisTrackItem.optString("name");
                String presetId = thisTrackItem.optString("preset_id");
                String custom = thisTrackItem.optString("custom");
                String customVid = thisTrackItem.optString("custom_vid");
                JSONArray recordsets = new JSONArray(thisTrackItem.optString("recordsets"));
                JSONObject lastRecords = new JSONObject(thisTrackItem.optString("last_record"));
                JSONObject lastRecordNote = new JSONObject(thisTrackItem.optString("last_record_note"));
                // Each row is given this activity as its communicator, which is how opens, closes
                // and saves reach the methods below.
                ExerciseView newRow = new ExerciseView(this);
                newRow.setCommunicator(this);
                newRow.setCustom(custom, customVid);
                newRow.setPresetId(presetId, ExtraClientData);
                newRow.setType(type);
                newRow.setOnTrackingResults(true);
                newRow.setExerciseName(name, true);
                newRow.setRecordsFromJSON(lastRecords, recordsets);
                newRow.setRecordNote(lastRecordNote);

                if(type.equals("exercise")) {
                    newRow.setEntryIdExerciseId("0", theId);
                    ImageView thisImg = new ImageView(this);
                    String thumbSrc, thumbFile;
                    // Custom exercises ("1") and preset exercises use different thumbnail URL and
                    // filename patterns, both keyed by the item id.
                    if(custom.equals("1")) {
                        thumbSrc = Constants.customExerciseVideoPath + "cvd" + theId + "_thumb_00001.png";
                        thumbFile = "cvd" + theId + "_thumb_00001.png";
                    }
                    else {
                        thumbSrc = Constants.exerciseVideoPath + "vd" + theId + "m_thumb.png";
                        thumbFile = "vd" + theId + "m_thumb.png";
                    }
                    // A custom exercise without a video ("custom_vid" of "0") uses the bundled
                    // no_vid_thumb drawable, so nothing is read from disk or downloaded.
                    if(custom.equals("1") && customVid.equals("0")) {
                        int id = getResources().getIdentifier("com.taldarel:drawable/no_vid_thumb", null, null);
                        newRow.setThumbResource(id);
                    }
                    else {
                        // Thumbnails are cached in a PTDVideos folder under the app's external
                        // files directory; a cached file is decoded directly, otherwise the row
                        // gets both the URL and the local path to fetch it.
                        String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
                        String pathName = RootDir + "/" + thumbFile;
                        if(fileHelper.fileExists(pathName)) {
                            Bitmap bmp = BitmapFactory.decodeFile(pathName);
                            newRow.setThumbBitmap(bmp);
                        } else {
                            newRow.setThumbFromUrl(thumbSrc,pathName);
                        }
                    }
                }
                else {
                    // Non-exercise items show the default image and need a numeric id; a
                    // non-numeric id makes parseInt throw, which ends the row-building loop
                    // through the catch below.
                    newRow.setShowDefaultImage(true);
                    newRow.setExtraId(Integer.parseInt(theId));
                }
                newRow.checkForSaveLaters();
                Intent resultsIntent = new Intent(mContext, ResultsMain.class);
                resultsIntent.putExtra("backTo", "tracking");
                // The extra is the item type plus "Id", e.g. "exercise" gives "exerciseId".
                resultsIntent.putExtra("extraExerciseType", type + "Id");
                resultsIntent.putExtra("title", name);
                resultsIntent.putExtra("theId", theId);
                newRow.setGoResultsIntent(resultsIntent);
                contentView.addView(newRow);
                // Every row except the last gets bottom spacing.
                if(i < trackItemArray.length() - 1) {
                    newRow.setHasBottomSpace(true);
                }
            }
        }
        catch (Exception e) {
            Log.e("PTD", "Exception Caught Update UI: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Finds the row whose type and id match the sender; every other row is dimmed and, if it is
     * open, closed in the background.
     */
    @Override
    public void resultsOpened(String numLet, String type, int theId) {
        ExerciseView sendingView = null;
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View thisView = contentView.getChildAt(i);
            if (thisView instanceof ExerciseView) {
                ExerciseView thisExerciseView = (ExerciseView) thisView;
                if (thisExerciseView.getType().equals(type) && thisExerciseView.getTheId() == theId) {
                    sendingView = thisExerciseView;
                } else {
                    thisExerciseView.dim();
                    if(thisExerciseView.getIsOpen()) {
                        thisExerciseView.closeSesameInBackground();
                    }

                }
            }
        }
        final ExerciseView gotSendingView = sendingView;
        if(sendingView != null) {
            // Posted to the main thread's queue so the row's position is read on a later pass
            // rather than in the middle of the current callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int vTop = gotSendingView.getTop();
                    int vBottom = gotSendingView.getBottom();
                    int sHeight = resultsTrackingScroll.getHeight();
                    // Centres the row in the scroll view: with top 800, bottom 1000 and a viewport
                    // height of 600, scrollTo is (800 + 1000 - 600) / 2 = 600, so the viewport
                    // spans 600 to 1200 and the row's middle (900) sits at its centre.
                    int scrollTo = (vTop + vBottom - sHeight) / 2;
                    ObjectAnimator.ofInt(resultsTrackingScroll, "scrollY", scrollTo)
                            .setDuration(1000).start();
                }
            });
        }
    }

    /**
     * Undims every row and scrolls the closed row back to the centre using the same arithmetic as
     * resultsOpened.
     */
    @Override
    public void resultsClosed(String numLet, String type, int theId) {
        ExerciseView sendingView = null;
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View thisView = contentView.getChildAt(i);
            if (thisView instanceof ExerciseView) {
                ExerciseView thisExerciseView = (ExerciseView) thisView;
                thisExerciseView.unDim();
                if (thisExerciseView.getType().equals(type) && thisExerciseView.getTheId() == theId) {
                    sendingView = thisExerciseView;
                }
            }
        }
        final ExerciseView gotSendingView = sendingView;
        if(sendingView != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int vTop = gotSendingView.getTop();
                    int vBottom = gotSendingView.getBottom();
                    int sHeight = resultsTrackingScroll.getHeight();
                    int scrollTo = (vTop + vBottom - sHeight) / 2;
                    ObjectAnimator.ofInt(resultsTrackingScroll, "scrollY", scrollTo)
                            .setDuration(1000).start();
                }
            });
        }

    }

    @Override
    public void playExercise(Intent goExercise) {
        startActivity(goExercise);
    }

    @Override
    public void goResults(Intent resultsIntent) {
        this.startActivity(resultsIntent);
    }

    @Override
    public void saveRecord(Map<String, String> saveData) {
        Map<String, String> saveParams = saveData;
        saveParams.put("save_phase_id", Integer.toString(user.getProgramId()));
        String rType = "saveTrackingRecord";
        saveParams.put("rtype", rType);
        saveParams.put("uid", Integer.toString(user.getUserId()));
        saveParams.put("token", user.getToken());

        if (fileHelper.haveNetworkConnection()) {
            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveParams);
        }
        else {
            String saveFilenameStart;
            // The offline filename starts with "recmaps", the set id and "e", e.g. set_id "3"
            // gives the prefix "recmaps3e".
            saveFilenameStart = "recmaps" + saveParams.get("set_id") + "e";
            this.saveRecordToSaveLater(saveParams, saveFilenameStart);
        }

    }

    /**
     * The "date" value must parse as "dd MMM yyyy" in the default locale; if it doesn't, the
     * exception is logged and nothing is queued. The full name is the prefix plus entry id, type,
     * extra id, "d" and the date as yyyyMMdd. The name is added to "recordsToServer" without
     * duplicates, so repeated saves under the same name appear once in the queue.
     */
    private void saveRecordToSaveLater(Map<String, String> params, String prefix) {
        try {
            DateFormat dayFormatter = new SimpleDateFormat("dd MMM yyyy");
            Date dateDate = dayFormatter.parse(params.get("date"));

            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            //different format for the filename, e.g. 20150412
            String dateString = dateFormat.format(dateDate);
            String entryId = params.get("entry_id");
            String type = params.get("type");
            String extraId = params.get("extra_id");
            String filename = prefix + entryId + type + extraId + "d" + dateString;
            fileHelper.writeMapToFile(params,filename);
            String arrayName = "recordsToServer";
            fileHelper.addToSavedArrayNoDuplicate(filename, arrayName);
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }

    }

    /**
     * Used for both records and notes; it posts a single map, and an exception leaves the result
     * as "noInternet".
     */
    private class SaveRecordTask extends AsyncTask<Map<String, String>, String, String> {
        @Override
        protected String doInBackground(Map<String, String>... params) {
            String returnString = "noInternet";
            Map<String, String> saveData = params[0];
            try {
                returnString = fileHelper.postToServer(saveData);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            for (Exception e : exceptions) {
                Log.e("Exception","File write failed: " + e.toString());
            }
            // onPreExecute and onPostExecute both run on the UI thread, so the counter is only
            // ever changed from that one thread.
            savingRecordsInProgress--;
            if(savingRecordsInProgress == 0) {
                stopProgress();
            }
            // The toast appears only when the server call itself returns the text "noInternet".
            if(result.equals("noInternet")) {
                String TMess = "There was a problem with your intenet connection";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            if(savingRecordsInProgress == 0) {
                startProgress();
            }
            savingRecordsInProgress++;
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

    }

    /**
     * Same flow as saveRecord, but adds trainer and client ids; offline notes are queued in
     * "recordsToServer" under the "notemape" prefix.
     */
    @Override
    public void saveNote(Map<String, String> saveData) {
        Map<String, String> saveParams = saveData;
        String rType = "uploadTrackingNote";
        saveParams.put("rtype", rType);
        saveParams.put("uid", Integer.toString(user.getUserId()));
        saveParams.put("token", user.getToken());
        saveParams.put("save_phase_id", Integer.toString(user.getProgramId()));
        saveParams.put("trainer_id", Integer.toString(user.getTrainerId()));
        saveParams.put("client_id", Integer.toString(user.getClientId()));

        if (fileHelper.haveNetworkConnection()) {
            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveParams);
        }
        else {
            String saveFilenameStart;
            saveFilenameStart = "notemape";
            this.saveRecordToSaveLater(saveParams, saveFilenameStart);
        }
    }

    /**
     * Applies the custom colours to the action bar, the main background and the progress spinner.
     */
    public void setColors() {
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);
        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.mainBackground);
        colors.updateBackgroundImage(backgroundView);
        colors.updateProgressRotator(progressRotator);
    }

    public void startProgress() {
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        progressRotator.setVisibility(View.GONE);
    }

    /**
     * Loads the sheet off the UI thread and shows the spinner for the whole request. Its own
     * exceptions field hides the activity's list of the same name inside this class.
     */
    private class AsynchLoadResults extends AsyncTask<String, String, String> {
        List<Exception> exceptions = new ArrayList<Exception>();

        @Override
        protected String doInBackground(String... params) {
            String returnString = "";
            try {
                returnString = getResultsTracking();
            }
            catch(Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            stopProgress();
            for (Exception e : exceptions) {
                Log.e("Exception","File write failed: " + e.toString());
            }
            // Only a response that is neither "noInternet" nor flagged by hasErrors is cached and
            // shown; otherwise the screen keeps whatever it had, and the cached file is not
            // consulted.
            if (!result.equals("noInternet") && !fileHelper.hasErrors(result)) {
                saveFromServer(result);
                updateUI(result);
            }
        }

        @Override
        protected void onPreExecute() {
            startProgress();
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

    }

}
