/*
 * Shows one exercise from a program: a looping video sized to the screen, the trainer's note, and
 * an ExerciseView where the user records sets and reps. onCreate pulls the exercise fields and
 * JSON record data from the launching intent, then builds the record view, renders the note and
 * sets up the video, which plays from a saved local copy when one exists and streams otherwise.
 * Records and notes entered in the ExerciseView come back through the Communicator callbacks and
 * gain user and token fields. SaveRecordTask posts them when online; offline they are written to a
 * file queued under recordsToServer, and a shared counter keeps the rotator visible while any post
 * runs.
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowExercise extends AppCompatActivity implements MediaPlayer.OnPreparedListener,
    ExerciseView.Communicator {
	PTDUser user;
	FileHelper fileHelper;
	Context mContext;
	/**
	 * Record data parsed from the intent extras and passed to the ExerciseView in
	 * setUpExerciseView.
	 */
	JSONArray recordsets;
	JSONObject lastRecordNote;
	JSONObject lastRecords;
	int exerciseId;
	int entryId;
    /**
     * Exercise fields copied from the intent extras as strings; each is null when its extra is
     * absent.
     */
    String sets = null;
    String reps = null;
    String tempo = null;
    String rest = null;
    String time = null;
    String intensity = null;
    String exerciseName = null;
    String note = null;
    String custom = null;
    String customVid = null;

	private String compVideoPath;

	ProgressDialog progDialog;
	TextView noteView;
	TextView loadVideoText;
	CustomColors colors;
	ViewGroup scrollInside;
	ViewGroup progressRotator;
    /**
     * Number of SaveRecordTask posts started and not yet finished; the rotator shows while it is
     * above zero. It changes only in onPreExecute and onPostExecute, which run on the main thread.
     */
    int savingRecordsInProgress = 0;
    List<Exception> exceptions = new ArrayList<>();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			mContext = this;
			user = new PTDUser(mContext);
			fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);

            setContentView(R.layout.show_exercise_layout);

			noteView = (TextView)findViewById(R.id.noteView);
			scrollInside = (ViewGroup)findViewById(R.id.exercise_scroll_inside);
			progressRotator = (ViewGroup)findViewById(R.id.rotator_holder);

			Intent exDeats = getIntent();
			// Both ids arrive as strings. A missing or non-numeric extra throws here, the catch
			// below logs it, and the rest of the screen is left unbuilt.
			exerciseId = Integer.parseInt(exDeats.getStringExtra("exerciseId"));
			entryId = Integer.parseInt(exDeats.getStringExtra("entryId"));

            sets = exDeats.getStringExtra("sets");
            reps = exDeats.getStringExtra("reps");
            tempo = exDeats.getStringExtra("tempo");
            rest = exDeats.getStringExtra("rest");
            intensity = exDeats.getStringExtra("intensity");
            time = exDeats.getStringExtra("time");
            exerciseName = exDeats.getStringExtra("excersiseName");
            note = exDeats.getStringExtra("note");
            custom = exDeats.getStringExtra("custom");
            customVid = exDeats.getStringExtra("customVid");

            // Each JSON extra must parse, or the same catch ends setup.
            recordsets = new JSONArray
					(exDeats.getStringExtra("recordsetsJSON"));
			lastRecordNote = new JSONObject
					(exDeats.getStringExtra("lastRecordNoteJSON"));
			lastRecords = new JSONObject(exDeats.getStringExtra
					("lastRecordsJSON"));
	    	setTitle(exerciseName);

			// setColors tints progressRotator, so it runs after the lookups above;
			// setUpExerciseView needs every field read above.
			setColors();

			setUpExerciseView();

			// Html.fromHtml runs in two passes: the first turns escaped markup into markup text
			// and the second renders it. For example, "&lt;b&gt;Go&lt;/b&gt;" becomes "<b>Go</b>"
			// and then a bold "Go".
			String html = Html.fromHtml(note).toString();
			noteView.setText(Html.fromHtml(html));

			setUpVideo();
		} catch (Exception e) {
			Log.e("Exception", "Show ex on create: " + e.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.just_logout, menu);
		 // Home and back-to-program items are added in code next to the inflated logout item; both
		 // are kept visible on the action bar and tinted.
		 menu.add(0 , R.id.action_home, 1, R.string.select_client).setIcon(
				 R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		 MenuItem item = menu.findItem(R.id.action_home);
		 colors.menuItemColor(item);



        menu.add(0 , R.id.back_to_program, 1, R.string.back_to_program).setIcon(
                R.drawable.ic_menu_paste_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item2 = menu.findItem(R.id.back_to_program);
        colors.menuItemColor(item2);

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;
        switch (item.getItemId()) {
            case R.id.back_to_program:
                goProgram();
                returnVal = true;
                break;
            case R.id.action_logout:
                startActivity(user.resetAndReauth());
                finish();
                returnVal = true;
                break;
            case R.id.action_home:
                goHome();
                returnVal = true;
                break;
            default:
                // If you got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

	public void goHome(){
		Intent byIntent = new Intent(this, MainActivity.class);
		startActivity(byIntent);
	}

    public void goProgram(){
        Intent progIntent = new Intent(this, ShowProgram.class);
        startActivity(progIntent);
    }

	public void setUpVideo() {
		//first set the size of the video player in the video view container.
		//called from OnCreate
		setVideoPlayerSize();

        String videoPath;
        String videoFileName;

        // The custom flag "1" picks the custom video source and a cvd file name; anything else
        // picks the standard source, so exerciseId 15 gives vd15mlow.mp4. The file name matches
        // the last part of the path, so a saved copy can be found by name.
        if (custom.equals("1")) {
            videoPath = Constants.customExerciseVideoPath + "cvd" +
                    Integer.toString(exerciseId) + ".mp4";
            videoFileName = "cvd" + Integer.toString(exerciseId) + ".mp4";
        } else {
            videoPath =
                    Constants.exerciseVideoPath + "vd" + Integer.toString(exerciseId) + "mlow.mp4";
            videoFileName = "vd" + Integer.toString(exerciseId) + "mlow.mp4";
        }

        Uri vidPathUri = Uri.parse(videoPath);

        //get list of video files in the video directory
        getVideoFileList();

        //assume video file not on SD card
        String vidOnSD = "no";

        //construct file name and stream video
        final String RootDir = mContext
                .getExternalFilesDir(null) + File.separator + "PTDVideos";
        // Saved copies live in the PTDVideos folder of the app's external files directory; when a
        // file with this name exists there, it is played instead of streamed.
        String savedVideoFilePath = RootDir + "/" + videoFileName;

        if (fileHelper.fileExists(savedVideoFilePath)) {
            vidOnSD = "yes";
        }

        //get video view
        VideoView mVideoView = (VideoView) findViewById(R.id.videoView);

        // A custom exercise with customVid "0" has no video, so the VideoView is removed from its
        // container and replaced by a white panel with two lines of text.
        if (custom.equals("1") && customVid.equals("0")) {
            ViewGroup vidHolder = (ViewGroup)findViewById(R.id.videoViewContainer);
            //custom exercise without a video, so show a note in place of
            //the video view.
            LinearLayout lLayout = new LinearLayout(this);
            lLayout.setOrientation(LinearLayout.VERTICAL);
            lLayout.setBackgroundColor(Color.WHITE);
            lLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
            lLayout.setGravity(Gravity.CENTER);


            TextView noCustVid = new TextView(this);
            String noVidText = "This is a custom exercise uploaded by your trainer";

            noCustVid.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            noCustVid.setText(noVidText);
            noCustVid.setTextColor(Color.BLACK);
            noCustVid.setTextSize(12);
            noCustVid.setPadding(10, 0, 0, 10);

            lLayout.addView(noCustVid);

            TextView noCustVidLow = new TextView(this);
            String noVidTextLow = "It has no video";

            noCustVidLow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            noCustVidLow.setText(noVidTextLow);
            noCustVidLow.setTextColor(Color.BLACK);
            noCustVidLow.setTextSize(12);
            noCustVidLow.setPadding(0, 0, 0, 10);

            lLayout.addView(noCustVidLow);
            vidHolder.addView(lLayout);
            vidHolder.removeView(mVideoView);
        } else {
            //for the moving bar and playing from url
            MediaController videoMediaController = new MediaController(this);

            //change background color to black rather than app default
            mVideoView.setBackgroundColor(Color.BLACK);

            //set it to play from device if its on there, otherwise from URL
            if (vidOnSD.equals("yes")) {
                // Plays the local copy when found; otherwise streams from the URI built above.
                mVideoView.setVideoPath(savedVideoFilePath);
            } else {
                mVideoView.setVideoURI(vidPathUri);
            }

            // The controller supplies play, pause and seek controls, and onPrepared starts
            // playback once the video is ready.
            videoMediaController.setMediaPlayer(mVideoView);
            mVideoView.setMediaController(videoMediaController);
            //listen for the video being prepared
            mVideoView.setOnPreparedListener(this);
            addLoadVideoText();
        }
    }

    // Adds the record table for sets and reps from corresponding layout file
    public void setUpExerciseView() {
        // Builds the sets and reps record table, fills it from the intent fields and last records,
        // and inserts it at the top of the scroll content. The view reports back through this
        // activity's Communicator methods. Its results intent opens ResultsMain for this exercise
        // id, with a way back to the program.
        ExerciseView setsRepsRecordView = new ExerciseView(this);
        setsRepsRecordView.setOnShowExercise(true);
        setsRepsRecordView.setEntryIdExerciseId(
                Integer.toString(entryId), Integer.toString(exerciseId));
        setsRepsRecordView.setExerciseName(exerciseName, false);
        setsRepsRecordView.setSets(sets);
        setsRepsRecordView.setCustom(custom, customVid);
        setsRepsRecordView.setReps(reps);
        setsRepsRecordView.setRest(rest);
        setsRepsRecordView.setTempo(tempo);
        setsRepsRecordView.setTime(time);
        setsRepsRecordView.setIntensity(intensity);

        setsRepsRecordView.setRecordsFromJSON(lastRecords, recordsets);
        setsRepsRecordView.setRecordNote(lastRecordNote);

        setsRepsRecordView.setCommunicator(this);

        setsRepsRecordView.checkForSaveLaters();

        Intent resultsIntent = new Intent(mContext, ResultsMain.class);

        resultsIntent.putExtra("backTo", "prog");
        resultsIntent.putExtra("extraExerciseType", "exerciseId");
        resultsIntent.putExtra("title", exerciseName);
        resultsIntent.putExtra("theId", Integer.toString(exerciseId));

        setsRepsRecordView.setGoResultsIntent(resultsIntent);

        // add at first position
        scrollInside.addView(setsRepsRecordView, 0);
    }
	// - android.media.MediaPlayer.OnPreparedListener interface
	/** Called when MediaPlayer is ready */
	@Override
	public void onPrepared(MediaPlayer player) {
		//change background to clear when video starts
		VideoView mVideoView = (VideoView) findViewById(R.id.videoView);
		// Runs when the video is ready: the black placeholder background is cleared so frames
		// show, and playback loops until the screen is left.
		mVideoView.setBackgroundColor(Color.TRANSPARENT);
		//set looping to true.
		player.setLooping(true);
		player.start();
		removeLoadVideoText();
	}



	//utility function to round all the video heights
	private int round(double d){
		// Rounds half away from zero by working on the absolute value: 2.5 gives 3, -2.5 gives -3
		// and 2.49 gives 2.
		double dAbs = Math.abs(d);
		int i = (int) dAbs;
		double result = dAbs - i;
		if(result<0.5){
			return d<0 ? -i : i;
		}else{
			return d<0 ? -(i+1) : i+1;
		}
	}

	/**
	 * Sizes the video container from the screen size and the video aspect ratio, holding 30 pixels
	 * out of the scaled part. Portrait screens get the full width; landscape screens get 40
	 * percent of the height.
	 */
	@SuppressLint("NewApi") public void setVideoPlayerSize() {
		//get width and height of device
		Display display = getWindowManager().getDefaultDisplay();
		// width and height holders
		int width;
		int height;
		//code below updated to handle display size in API < level 13
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		}
		else{
			width = display.getWidth();
			height = display.getHeight();
		}
		//aspect ratio of the video.
		double aspect = 1.77866;
		//new width and height
		int newWidth;
		int newHeight;
		//if screen vertical rather than horizontal
		if(width / 2 < height * .4) {
			newWidth = width;
			newHeight = round(((width - 30) / aspect) + 30);
		//horizontal orientation
		} else {
			// Example 1920 by 1080: 960 is not below 432, so the height is 432 and the width is
			// round(402 * 1.77866 + 30) = 745.
			double heightHolder = .4 * height;
			newHeight = round(heightHolder);
			newWidth = round(((newHeight -30)* aspect) + 30);
		}
		ViewGroup vidLayout = (ViewGroup)findViewById(R.id.videoViewContainer);
		// Both sizes are in pixels and replace the container's layout params.
		vidLayout.setLayoutParams(new AppBarLayout.LayoutParams(newWidth, newHeight));
	}

	//regex to see if passed in String is a number.
	public static boolean isNumeric(String str)
	{
		// Accepts an optional minus sign, digits and an optional fraction: "-12" and "3.5" match,
		// while "3." and ".5" do not.
		return str.matches("-?\\d+(\\.\\d+)?");
	}

	//get the various video file total names including file extensions
	//to check to see if any video matches ones in sequence
	public ArrayList<String> getVideoFileList() {
		// Collects the names of all files in the saved video folder; the list is empty when the
		// folder is missing, because listFiles then returns null.
		ArrayList<String> fileNames = new ArrayList<String>();
		String path = mContext
				.getExternalFilesDir(null) + File.separator + "PTDVideos";
		File f = new File(path);
		File file[] = f.listFiles();
		if(file != null) {
			for (int i=0; i < file.length; i++)
			{
				fileNames.add(file[i].getName());
			}
		}

		return(fileNames);
	}

	public void addLoadVideoText(){
		loadVideoText = new TextView(this);
		loadVideoText.setText("Loading video...");
		loadVideoText.setTextColor(Color.WHITE);
		loadVideoText.setBackgroundColor(Color.BLACK);
		((ViewGroup)findViewById(R.id.videoViewContainer)).addView(loadVideoText);
	}

	public void removeLoadVideoText(){
		((ViewGroup)findViewById(R.id.videoViewContainer)).removeView(loadVideoText);
	}

    public void setColors() {
		// following block alters the action bar colors.
		ActionBar actBar  = getSupportActionBar();

		colors.updateActionBar(actBar);

		//following changes menu button color.
		colors.setOverflowButtonColor(this);



		ViewGroup backgroundView = (ViewGroup)findViewById(R.id.background_layout);
		colors.updateBackgroundImage(backgroundView);

		//change progress rotator for when saving records
		colors.updateProgressRotator(progressRotator);
    }

    @Override
    public void resultsOpened(String numLet, String type, int theId) {
        // do nothing yet
    }

    @Override
    public void resultsClosed(String numLet, String type, int theId) {
        // do nothing yet
    }

    @Override
    public void playExercise(Intent goExercise) {
        // do nothing, shouldn't happen in show exercise
    }

    @Override
    public void goResults(Intent goResults) {
        // Starts whatever results intent the ExerciseView passes back.
        startActivity(goResults);
    }

    @Override
    public void saveRecord(Map<String, String> saveData) {
        // Adds the program id, request type, user id and token to the map the ExerciseView filled,
        // so the same map serves both the post and the offline file.
        saveData.put("save_phase_id", Integer.toString(user.getProgramId()));
        String rType = "saveTrackingRecord";
        saveData.put("rtype", rType);
        saveData.put("uid", Integer.toString(user.getUserId()));
        saveData.put("token", user.getToken());

        // Online saves post right away. Offline saves go to a file whose name starts with the set
        // id; for example, set_id 12 gives the prefix recmaps12e.
        if (fileHelper.haveNetworkConnection()) {
            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveData);
        } else {
            String saveFilenameStart = "recmaps" + saveData.get("set_id") + "e";
            saveRecordToSaveLater(saveData, saveFilenameStart);
        }
    }

    /**
     * Writes the map to a file and adds its name to the recordsToServer list, which refuses
     * duplicates, so unsent saves can be found later. The map must hold a date in dd MMM yyyy form
     * plus entry_id, type and extra_id. Example: prefix recmaps12e, entry 5, type i, extra 7 and
     * date 03 Jan 2014 give recmaps12e5i7d20140103. A date that fails to parse is logged and
     * nothing is saved.
     */
    private void saveRecordToSaveLater(Map<String, String> saveData, String prefix) {
        String filename;
        String entryId;
        String type;
        String extraId;

        try {

            DateFormat dayFormatter = new SimpleDateFormat("dd MMM yyyy");
            Date dateDate = dayFormatter.parse(saveData.get("date"));
            // used in filename below
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String dateString = dateFormat.format(dateDate);

            // create filename i.e. recmaps667209e23311161i42d20131219(.txt)
            // prefix variable is set in calling function, i.e. "recmaps1234e"
            // where 1234 is set_id
            entryId = saveData.get("entry_id");
            type = saveData.get("type");
            extraId = saveData.get("extra_id");

            filename = prefix + entryId + type + extraId + "d" + dateString;

            fileHelper.writeMapToFile(saveData, filename);

            String arrayName = "recordsToServer";

            fileHelper.addToSavedArrayNoDuplicate(filename, arrayName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    @Override
    public void saveNote(Map<String, String> saveData) {

        // Notes get the same fields as records plus trainer and client ids; offline they are saved
        // with the fixed prefix notemape.
        String rType = "uploadTrackingNote";
        saveData.put("rtype", rType);
        saveData.put("uid", Integer.toString(user.getUserId()));
        saveData.put("token", user.getToken());
        saveData.put("save_phase_id", Integer.toString(user.getProgramId()));
        saveData.put("trainer_id", Integer.toString(user.getTrainerId()));
        saveData.put("client_id", Integer.toString(user.getClientId()));

        if(fileHelper.haveNetworkConnection()){
            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveData);
        } else {
            saveRecordToSaveLater(saveData, "notemape");
        }
    }

    public String tryThis(){
        return "hi";
    }

    /**
     * Show and hide the rotator used while records save.
     */
    public void startProgress() {
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        progressRotator.setVisibility(View.GONE);
    }

    /**
     * Posts record data to the server, showing the progress rotator
     * while saves are in progress.
     *
     * @return A String from the server.
     */
    private class SaveRecordTask extends AsyncTask<Map<String,String>, String, String> {
        /**
         * Runs off the main thread. Any failure is printed and "noInternet" is returned, so
         * onPostExecute always receives a non-null result and tells the user.
         */
        @Override
        protected String doInBackground(Map<String, String>... params) {
            String returnString = "noInternet";
            Map<String, String> saveData = params[0];
            try {
                returnString = fileHelper.postToServer(saveData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            for (Exception e : exceptions) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
            // Hides the rotator only when the last running post finishes, so overlapping saves
            // keep it shown.
            savingRecordsInProgress--;
            if (savingRecordsInProgress == 0) {
                stopProgress();
            }


            // A result of "noInternet" from postToServer tells the user of a connection problem
            // with a long toast.
            if (result.equals("noInternet")) {
                String TMess = "There was a problem with your intenet connection";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute() {
            // Shows the rotator for the first post only, then counts this one.
            if (savingRecordsInProgress == 0) {
                startProgress();
            }
            savingRecordsInProgress++;
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }
}
