/*
 * Shows one workout of the current program: PTDUser's programId and programNumber pick it, and its
 * eventId picks the overrides of the scheduled event. The program comes from the server when
 * online and is cached in PTD_Program_<programId>.txt, which is read offline. Each section gets a
 * SectioHeaderView row followed by one ExerciseView row per entry, numbered like "A1". The activity
 * is the rows' Communicator: play opens ShowExercise, the chart opens ResultsMain, opening a row
 * dims the others, and records and notes are posted online or queued under "recordsToServer".
 */
package com.taldarel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ScrollView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.support.OverrideEntry;
import com.taldarel.views.SectioHeaderView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowProgram extends AppCompatActivity implements ExerciseView.Communicator {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;
    CustomColors colors;
    ViewGroup programHolder;
    ScrollView programScroll;
    ViewGroup progressRotator;
    /**
     * Number of SaveRecordTask posts started and not yet finished; the rotator shows while it is
     * above zero.
     */
    int savingRecordsInProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_program);
        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);

        programHolder = (ViewGroup) findViewById(R.id.program_holder);
        programScroll = (ScrollView) findViewById(R.id.programScroll);
        progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);

        if (user.getProgramTitle().equals("")) {
            setTitle("Program");
        } else {
            setTitle(user.getProgramTitle());
        }
        setColors();

        if (fileHelper.haveNetworkConnection()) {
            AsynchLoadProgram loader = new AsynchLoadProgram();
            loader.execute();
        } else {
            loadFromFile();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.food_diary_menu, menu);
        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);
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
                goHome();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void goHome() {
        Intent byIntent = new Intent(this, MainActivity.class);
        startActivity(byIntent);
    }

    public String getCacheFilename() {
        return "PTD_Program_" + Integer.toString(user.getProgramId()) + ".txt";
    }

    /**
     * Shows the cached program, or a toast when none was saved.
     */
    public void loadFromFile() {
        String loaded = fileHelper.readFromFile(getCacheFilename());
        if (loaded.equals("") || loaded.equals("prob")) {
            String TMess = "Unable to load the program";
            Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
        } else {
            updateUI(loaded);
        }
    }

    public String getProgram() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("rtype", "getProgram");
        params.put("token", user.getToken());
        params.put("uid", Integer.toString(user.getUserId()));
        params.put("cuid", Integer.toString(user.getClientId()));
        params.put("truid", Integer.toString(user.getTrainerId()));
        params.put("phase_id", Integer.toString(user.getProgramId()));
        params.put("prog_num", Integer.toString(user.getProgramNumber()));
        return fileHelper.postToServer(params);
    }

    /**
     * Rebuilds every row. Only sections and entries of workout programNumber are shown; an entry's
     * fields are replaced by the override with this event's id and the entry's id.
     */
    public void updateUI(String programString) {
        programHolder.removeAllViews();
        try {
            JSONObject programObject = new JSONObject(programString);
            String title = programObject.optString("title");
            if (!title.equals("")) {
                user.setProgramTitle(title);
                // Once coloured, the action bar keeps its own title, so the new one is set there.
                getSupportActionBar().setTitle(title);
                colors.updateActionBar(getSupportActionBar());
            }
            JSONArray sections = new JSONArray(programObject.optString("sections"));
            JSONArray entries = new JSONArray(programObject.optString("entries"));
            JSONArray overridesArray = new JSONArray(programObject.optString("overrides"));
            Map<Integer, OverrideEntry> overrides = new LinkedHashMap<Integer, OverrideEntry>();
            for (int i = 0; i < overridesArray.length(); i++) {
                OverrideEntry override = new OverrideEntry(overridesArray.getJSONObject(i));
                if (override.getEventId() == user.getEventId()) {
                    overrides.put(override.getEntryId(), override);
                }
            }
            int workoutNum = user.getProgramNumber();
            ExerciseView lastRow = null;

            for (int s = 0; s < sections.length(); s++) {
                JSONObject sectionObject = sections.getJSONObject(s);
                if (Integer.parseInt(sectionObject.optString("workout_num")) != workoutNum) {
                    continue;
                }
                Section section = new Section();
                section.setWorkoutNum(workoutNum);
                section.setSectionNum(Integer.parseInt(sectionObject.optString("section_num")));
                section.setTitle(sectionObject.optString("title"));
                section.setNote(sectionObject.optString("note"));
                section.setRounds(sectionObject.optString("rounds"));
                section.setRoundsSelect(sectionObject.optInt("rounds_select", 0));
                programHolder.addView(new SectioHeaderView(this, section));

                int number = 0;
                for (int e = 0; e < entries.length(); e++) {
                    JSONObject entry = entries.getJSONObject(e);
                    if (Integer.parseInt(entry.optString("workout_num")) != workoutNum
                            || Integer.parseInt(entry.optString("section_num")) != section.getSectionNum()) {
                        continue;
                    }
                    number++;
                    if (lastRow != null) {
                        lastRow.setHasBottomSpace(true);
                    }
                    lastRow = addEntryRow(entry, section.getLetter() + number,
                            overrides.get(Integer.parseInt(entry.optString("entry_id"))));
                }
            }
        } catch (Exception e) {
            Log.e("PTD", "Exception Caught Update UI: " + e.toString());
            e.printStackTrace();
        }
    }

    private ExerciseView addEntryRow(JSONObject entry, String numLet, OverrideEntry override) throws Exception {
        String entryId = entry.optString("entry_id");
        String exerciseId = entry.optString("exercise_id");
        String name = entry.optString("name");
        String custom = entry.optString("custom");
        String customVid = entry.optString("custom_vid");
        String sets = entry.optString("sets");
        String reps = entry.optString("reps");
        String tempo = entry.optString("tempo");
        String rest = entry.optString("rest");
        String intensity = entry.optString("intensity");
        String time = entry.optString("time");
        String note = entry.optString("note");
        if (override != null) {
            sets = override.getSets();
            reps = override.getReps();
            tempo = override.getTempo();
            rest = override.getRest();
            intensity = override.getIntensity();
            time = override.getTime();
            note = override.getNote();
        }
        String recordsetsJSON = entry.optString("recordsets");
        String lastRecordsJSON = entry.optString("last_record");
        String lastRecordNoteJSON = entry.optString("last_record_note");

        ExerciseView newRow = new ExerciseView(this);
        newRow.setCommunicator(this);
        newRow.setNumberLetter(numLet);
        newRow.setCustom(custom, customVid);
        newRow.setEntryIdExerciseId(entryId, exerciseId);
        newRow.setExerciseName(name, true);
        newRow.setSets(sets);
        newRow.setReps(reps);
        newRow.setTime(time);
        newRow.setTempo(tempo);
        newRow.setIntensity(intensity);
        newRow.setRest(rest);
        newRow.setRecordsFromJSON(new JSONObject(lastRecordsJSON), new JSONArray(recordsetsJSON));
        newRow.setRecordNote(new JSONObject(lastRecordNoteJSON));

        // Thumbnails as ResultsTrackingSheet loads them: the bundled image for a custom exercise
        // without a video, a saved copy in PTDVideos, or the server's copy.
        String thumbSrc, thumbFile;
        if (custom.equals("1")) {
            thumbSrc = Constants.customExerciseVideoPath + "cvd" + exerciseId + "_thumb_00001.png";
            thumbFile = "cvd" + exerciseId + "_thumb_00001.png";
        } else {
            thumbSrc = Constants.exerciseVideoPath + "vd" + exerciseId + "m_thumb.png";
            thumbFile = "vd" + exerciseId + "m_thumb.png";
        }
        if (custom.equals("1") && customVid.equals("0")) {
            newRow.setThumbResource(R.drawable.no_vid_thumb);
        } else {
            String pathName = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/" + thumbFile;
            if (fileHelper.fileExists(pathName)) {
                Bitmap bmp = BitmapFactory.decodeFile(pathName);
                newRow.setThumbBitmap(bmp);
            } else {
                newRow.setThumbFromUrl(thumbSrc, pathName);
            }
        }
        newRow.checkForSaveLaters();

        Intent exerciseIntent = new Intent(mContext, ShowExercise.class);
        exerciseIntent.putExtra("exerciseId", exerciseId);
        exerciseIntent.putExtra("entryId", entryId);
        exerciseIntent.putExtra("sets", sets);
        exerciseIntent.putExtra("reps", reps);
        exerciseIntent.putExtra("tempo", tempo);
        exerciseIntent.putExtra("rest", rest);
        exerciseIntent.putExtra("intensity", intensity);
        exerciseIntent.putExtra("time", time);
        exerciseIntent.putExtra("excersiseName", name);
        exerciseIntent.putExtra("note", note);
        exerciseIntent.putExtra("custom", custom);
        exerciseIntent.putExtra("customVid", customVid);
        exerciseIntent.putExtra("recordsetsJSON", recordsetsJSON);
        exerciseIntent.putExtra("lastRecordNoteJSON", lastRecordNoteJSON);
        exerciseIntent.putExtra("lastRecordsJSON", lastRecordsJSON);
        newRow.setGoExerciseIntent(exerciseIntent);

        Intent resultsIntent = new Intent(mContext, ResultsMain.class);
        resultsIntent.putExtra("backTo", "prog");
        resultsIntent.putExtra("extraExerciseType", "exerciseId");
        resultsIntent.putExtra("title", name);
        resultsIntent.putExtra("theId", exerciseId);
        newRow.setGoResultsIntent(resultsIntent);

        programHolder.addView(newRow);
        return newRow;
    }

    /**
     * Rows are told apart by their number-letter, since one exercise can appear twice in a
     * workout. Every other row is dimmed and, if open, closed in the background.
     */
    @Override
    public void resultsOpened(String numLet, String type, int theId) {
        ExerciseView sendingView = null;
        for (int i = 0; i < programHolder.getChildCount(); i++) {
            View thisView = programHolder.getChildAt(i);
            if (thisView instanceof ExerciseView) {
                ExerciseView thisExerciseView = (ExerciseView) thisView;
                if (thisExerciseView.getNumberLetter().equals(numLet)) {
                    sendingView = thisExerciseView;
                } else {
                    thisExerciseView.dim();
                    if (thisExerciseView.getIsOpen()) {
                        thisExerciseView.closeSesameInBackground();
                    }
                }
            }
        }
        scrollToCentre(sendingView);
    }

    @Override
    public void resultsClosed(String numLet, String type, int theId) {
        ExerciseView sendingView = null;
        for (int i = 0; i < programHolder.getChildCount(); i++) {
            View thisView = programHolder.getChildAt(i);
            if (thisView instanceof ExerciseView) {
                ExerciseView thisExerciseView = (ExerciseView) thisView;
                thisExerciseView.unDim();
                if (thisExerciseView.getNumberLetter().equals(numLet)) {
                    sendingView = thisExerciseView;
                }
            }
        }
        scrollToCentre(sendingView);
    }

    /**
     * Centres the row in the scroll view on a later pass of the main thread, as
     * ResultsTrackingSheet does.
     */
    private void scrollToCentre(final ExerciseView gotSendingView) {
        if (gotSendingView != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int scrollTo = (gotSendingView.getTop() + gotSendingView.getBottom()
                            - programScroll.getHeight()) / 2;
                    ObjectAnimator.ofInt(programScroll, "scrollY", scrollTo)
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
    public void goResults(Intent goResults) {
        startActivity(goResults);
    }

    @Override
    public void saveRecord(Map<String, String> saveData) {
        saveData.put("save_phase_id", Integer.toString(user.getProgramId()));
        saveData.put("rtype", "saveTrackingRecord");
        saveData.put("uid", Integer.toString(user.getUserId()));
        saveData.put("token", user.getToken());

        if (fileHelper.haveNetworkConnection()) {
            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveData);
        } else {
            saveRecordToSaveLater(saveData, "recmaps" + saveData.get("set_id") + "e");
        }
    }

    @Override
    public void saveNote(Map<String, String> saveData) {
        saveData.put("rtype", "uploadTrackingNote");
        saveData.put("uid", Integer.toString(user.getUserId()));
        saveData.put("token", user.getToken());
        saveData.put("save_phase_id", Integer.toString(user.getProgramId()));
        saveData.put("trainer_id", Integer.toString(user.getTrainerId()));
        saveData.put("client_id", Integer.toString(user.getClientId()));

        if (fileHelper.haveNetworkConnection()) {
            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveData);
        } else {
            saveRecordToSaveLater(saveData, "notemape");
        }
    }

    /**
     * Same file names as ShowExercise and ExerciseView.checkForSaveLaters: prefix, entry id, type,
     * extra id, "d" and the date as yyyyMMdd.
     */
    private void saveRecordToSaveLater(Map<String, String> saveData, String prefix) {
        try {
            DateFormat dayFormatter = new SimpleDateFormat("dd MMM yyyy");
            Date dateDate = dayFormatter.parse(saveData.get("date"));
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String filename = prefix + saveData.get("entry_id") + saveData.get("type")
                    + saveData.get("extra_id") + "d" + dateFormat.format(dateDate);
            fileHelper.writeMapToFile(saveData, filename);
            fileHelper.addToSavedArrayNoDuplicate(filename, "recordsToServer");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    public void setColors() {
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);
        colors.updateProgressRotator(progressRotator);
    }

    public void startProgress() {
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        progressRotator.setVisibility(View.GONE);
    }

    private class SaveRecordTask extends AsyncTask<Map<String, String>, String, String> {

        @Override
        protected void onPreExecute() {
            if (savingRecordsInProgress == 0) {
                startProgress();
            }
            savingRecordsInProgress++;
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            return fileHelper.postToServer(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            savingRecordsInProgress--;
            if (savingRecordsInProgress == 0) {
                stopProgress();
            }
            if (result.equals("noInternet")) {
                String TMess = "There was a problem with your intenet connection";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the program with the rotator up. A good reply is cached and shown; when the request
     * fails, the cached copy is shown instead.
     */
    private class AsynchLoadProgram extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            startProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            return getProgram();
        }

        @Override
        protected void onPostExecute(String result) {
            stopProgress();
            if (result.equals("noInternet")) {
                loadFromFile();
            } else if (!fileHelper.hasErrors(result)) {
                fileHelper.writeToFile(result, getCacheFilename());
                updateUI(result);
            }
        }
    }
}
