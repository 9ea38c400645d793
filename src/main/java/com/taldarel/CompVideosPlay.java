/*
 * Plays the exercise's reference video and the client's recorded comparison video together,
 * starting both only once each has prepared and the reference file is stored locally. onCreate
 * reads the intent extras, builds both file paths, then sets up each VideoView. The reference
 * video either loads from app storage or is first fetched by AsyncDownloadVideo, whose
 * onPostExecute loads it afterwards. Each view's prepared listener sets its ready flag and calls
 * playVideosIfAllReady, so whichever video prepares last starts both. The toolbar can retry
 * playback or switch to the recording screen.
 */
package com.taldarel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompVideosPlay extends AppCompatActivity {

    Context mContext;
    private VideoView exVidView;
    private VideoView recVidView;
    /**
     * Set once the reference file is known to be on local storage, either found at setup or after
     * a successful download; playback is held back until it is true.
     */
    Boolean exVidOnSD = false;
    private Boolean exVidReady = false;
    private Boolean recVidReady = false;
    /**
     * Filled on the background download thread and read in onPostExecute on the UI thread, so
     * errors are only logged after the task ends.
     */
    List<Exception> exceptions = new ArrayList<>();
    String exerciseName;
    int exerciseId;
    PTDUser user;
    FileHelper fileHelper;
    String custom;
    String customVid;
    CustomColors colors;
    private Toolbar compVidPlayToolbar;
    private String compVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comp_videos_play);
        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);
        Intent exDeats = getIntent();
        // The id arrives as a string extra and must parse as a decimal integer; a missing or
        // non-numeric value throws here before any view is set up.
        exerciseId = Integer.parseInt(exDeats.getStringExtra("exerciseId"));
        // The key keeps this exact spelling because goToRec sends the name back under the same
        // key.
        exerciseName = exDeats.getStringExtra("excersiseName");
        custom = exDeats.getStringExtra("custom");
        customVid = exDeats.getStringExtra("customVid");
        setTitle(exerciseName);
        setColors();
        exVidView = (VideoView) findViewById(R.id.exVidView);
        recVidView = (VideoView) findViewById(R.id.recVidView);
        compVidPlayToolbar = (Toolbar) findViewById(R.id.compVidPlayToolbar);
        String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDCompVideos";
        // For example, exerciseId 12 and client id 5 give PTDCompVideos/compVideo12c5.mp4 under
        // the app's external files directory.
        compVideoPath = RootDir + "/compVideo" + Integer.toString(exerciseId) + "c" + Integer.toString(user.getClientId()) + ".mp4";
        setUpExerciseVideo();
        setUpRecordedVideo();
        setUpToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        menu.add(Menu.NONE, R.id.action_home, 1, R.string.select_client)
                .setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);
        menu.add(Menu.NONE, R.id.back_to_program, 1, R.string.back_to_program)
                .setIcon(R.drawable.ic_menu_paste_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem item2 = menu.findItem(R.id.back_to_program);
        colors.menuItemColor(item2);
        // Both added items use order 1, so they sort after any inflated items with the default
        // order.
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
                returnVal = super.onOptionsItemSelected(item);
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

    public void setUpExerciseVideo() {
        try {
            String videoPath;
            String videoFileName;
            // A custom flag of "1" picks the custom-exercise server and the "cvd" name, e.g.
            // cvd12.mp4 for exercise 12; any other value picks the standard low-quality file, e.g.
            // vd12mlow.mp4.
            if (custom.equals(("1"))){
                videoPath = Constants.customExerciseVideoPath + "cvd" + Integer.toString(exerciseId) + ".mp4";
                videoFileName = "cvd" + Integer.toString(exerciseId) + ".mp4";
            } else {
                videoPath = Constants.exerciseVideoPath + "vd" + Integer.toString(exerciseId) + "mlow.mp4";
                videoFileName = "vd" + Integer.toString(exerciseId) + "mlow.mp4";
            }
            String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
            String savedVideoFilePath = RootDir + "/" + videoFileName;
            // The file name is the same one used in the download URL, so a previously downloaded
            // video is reused instead of fetched again.
            if (fileHelper.fileExists(savedVideoFilePath)) {
                exVidOnSD = true;
            }
            exVidView.requestFocus();
            if (exVidOnSD) {
                try {
                    exVidView.setVideoURI(Uri.parse(savedVideoFilePath));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PTD", "Set up exercise video: " + e.toString());
                    // On failure the ready flag is still set, so the recorded video is not left
                    // waiting on this one.
                    exVidReady = true;
                    playVideosIfAllReady();
                }
            }
            else {
                // Not stored locally yet, so download it first
                Map<String, String> dataMap = new LinkedHashMap<>();
                dataMap.put("url", videoPath);
                dataMap.put("filename", videoFileName);
                dataMap.put("filePath", savedVideoFilePath);
                AsyncDownloadVideo vidDownloadTask = new AsyncDownloadVideo();
                vidDownloadTask.execute(dataMap);
            }
            // The prepared callback is the usual way exVidReady becomes true; whichever view
            // prepares second is the one whose callback actually starts playback.
            exVidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    exVidReady = true;
                    playVideosIfAllReady();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Set up exercise video: " + e.toString());
        }
    }

    public void setUpRecordedVideo() {
        try {
            recVidView.requestFocus();
            // If no recorded file exists, the view is given no source, so recVidReady stays false
            // and playVideosIfAllReady never starts either video.
            if (fileHelper.fileExists(compVideoPath)) {
                try {
                    recVidView.setVideoPath(compVideoPath);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PTD", "Set up exercise video: " + e.toString());
                    recVidReady = true;
                    playVideosIfAllReady();
                }
            }
            recVidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    recVidReady = true;
                    playVideosIfAllReady();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Set up exercise video: " + e.toString());
        }
    }

    public void setUpToolbar() {
        compVidPlayToolbar.inflateMenu(R.menu.comp_video_play_toolbar);
        compVidPlayToolbar.setTitle("Playback");
        compVidPlayToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean returnVal = true;
                // The play item only calls the same readiness check, so pressing it does nothing
                // until both videos are prepared and the reference file is local.
                if (item.getItemId() == R.id.play_comp_vid) {
                    playVideosIfAllReady();
                } else if (item.getItemId() == R.id.go_to_rec) {
                    goToRec();
                } else {
                    returnVal = false;
                }
                return returnVal;
            }
        });
    }

    private void playVideosIfAllReady() {
        // All three flags must hold. The recorded video starts first, then the exercise video.
        // Each start has its own try, so a failure in one does not stop the other.
        if (exVidReady && recVidReady && exVidOnSD) {
            try {
                recVidView.start();
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e("PTD", "Play videos rec: " + e.toString());
            }
            try {
                exVidView.start();
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e("PTD", "Play videos ex: " + e.toString());
            }
        }
    }

    /**
     * The same extras, under the same keys and string types, are passed back so the recording
     * screen can rebuild its state.
     */
    private void goToRec(){
        Intent compVidIntent = new Intent(this, CompVideosRecord.class);
        compVidIntent.putExtra("excersiseName", exerciseName);
        compVidIntent.putExtra("exerciseId", Integer.toString(exerciseId));
        compVidIntent.putExtra("custom", custom);
        compVidIntent.putExtra("customVid", customVid);
        startActivity(compVidIntent);
        // Finishing means this screen is not left on the back stack beneath the recording screen.
        finish();
    }

    public void setColors(){
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);
    }

    /**
     * Runs the download for one video, described by a map with "url", "filename" and "filePath"
     * keys, and reports "prob" or "noProbs" to onPostExecute.
     */
    private class AsyncDownloadVideo extends AsyncTask<Map<String, String>, Integer, String> {

        /**
         * Built with the activity context when the task is created; onPreExecute shows it and
         * onPostExecute dismisses it.
         */
        ProgressDialog dialog = new ProgressDialog(mContext);
        /**
         * Stored by doInBackground so onPostExecute, on the UI thread, knows which local file to
         * load.
         */
        String filePath;

        @Override
        protected String doInBackground(Map<String, String>... params) {
            String returnString = "noProbs";
            Map<String, String> dataMap = params[0];
            String url = dataMap.get("url");
            String filename = dataMap.get("filename");
            filePath = dataMap.get("filePath");
            // Progress goes in two fixed steps, 3 and then 100, around the single download call
            // rather than tracking bytes.
            publishProgress(3);
            try {
                if (!fileHelper.downloadVideoFile(url, filename)) {
                    returnString = "prob";
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A thrown exception is collected here and, like a false return, gives "prob".
                exceptions.add(e);
                returnString = "prob";
            }
            publishProgress(100);
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            for (Exception e : exceptions) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Only the "prob" result shows the toast; any other result is treated as success.
            if (result.equals("prob")) {
                String TMess = "There was a problem downloading the exercise video";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
            }
            else {
                exVidOnSD = true;
                try {
                    exVidView.setVideoURI(Uri.parse(filePath));
                    // At this point exVidReady is normally still false, so nothing plays yet;
                    // playback actually begins from the prepared listener once the new source has
                    // loaded.
                    playVideosIfAllReady();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PTD", "Play videos after download: " + e.toString());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                String dialogText = "Just a moment while the exercise video downloads";
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setMax(100);
                // The dialog cannot be dismissed by back or outside touches, so the user waits
                // until onPostExecute closes it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(dialogText);
                dialog.setTitle("Downloading");
                dialog.show();
            }
            catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }
    }
}
