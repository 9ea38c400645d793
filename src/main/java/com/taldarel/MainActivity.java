/*
 * The home screen for the current client. When online, onCreate downloads the client's data with
 * an AsynchLoadClientData task and writes what the other screens read: the schedule and text
 * attachment files, the food diary, adherence chart and results tracking ids in shared
 * preferences, the cached diary and chart, and, for a trainer acting for a client, the client's
 * name and id for the offline client picker. Offline it shows what was saved before. It also starts
 * SaveService so saves queued while offline go out, and its Schedule button opens ScheduleActivity.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;
    CustomColors colors;
    TextView clientName;
    Button scheduleButton;
    ViewGroup progressRotator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);

        clientName = (TextView) findViewById(R.id.client_name);
        scheduleButton = (Button) findViewById(R.id.schedule_button);
        progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
        setColors();

        // What was downloaded before is shown first; a fresh download replaces it.
        showClientName();

        // SaveService checks the connection itself and sends whatever is queued.
        startService(new Intent(mContext, SaveService.class));

        if (fileHelper.haveNetworkConnection()) {
            AsynchLoadClientData loader = new AsynchLoadClientData();
            loader.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                startActivity(user.resetAndReauth());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Click handler of the Schedule button (android:onClick in activity_main).
     */
    public void goSchedule(View view) {
        Intent schedIntent = new Intent(mContext, ScheduleActivity.class);
        startActivity(schedIntent);
    }

    /**
     * The name is kept under "username" plus the client id, e.g. client 42 reads "username42".
     */
    public void showClientName() {
        SharedPreferences prefs = getSharedPreferences("com.taldarel", MODE_PRIVATE);
        clientName.setText(prefs.getString("username" + Integer.toString(user.getClientId()), ""));
    }

    public String getClientData() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("rtype", "getClientData");
        params.put("token", user.getToken());
        params.put("uid", Integer.toString(user.getUserId()));
        params.put("cuid", Integer.toString(user.getClientId()));
        params.put("truid", Integer.toString(user.getTrainerId()));
        return fileHelper.postToServer(params);
    }

    /**
     * Writes each part of the reply where its reader looks for it. The schedule, attachments,
     * diary and chart fields hold JSON text and are written as they are.
     */
    public void saveClientData(String result) {
        try {
            JSONObject dataObject = new JSONObject(result);
            String cid = Integer.toString(user.getClientId());
            fileHelper.writeToFile(dataObject.optString("schedule"), "PTD_Schedule_" + cid + ".txt");
            fileHelper.writeToFile(dataObject.optString("text_attachments"), "PTD_Text_Attachments_" + cid + ".txt");

            int fdId = dataObject.optInt("food_diary_id", 0);
            int acId = dataObject.optInt("adherance_chart_id", 0);
            int rtId = dataObject.optInt("results_tracking_id", 0);
            SharedPreferences.Editor editor = getSharedPreferences("com.taldarel", MODE_PRIVATE).edit();
            editor.putInt("FDIdForUser" + cid, fdId);
            editor.putInt("ACIdForUser" + cid, acId);
            editor.putInt("RTIdForUser" + cid, rtId);
            editor.putString("username" + cid, dataObject.optString("client_name"));
            editor.apply();

            fileHelper.writeToFile(dataObject.optString("food_diary"), "PTD_food_diary_" + Integer.toString(fdId) + ".txt");
            fileHelper.writeToFile(dataObject.optString("adherance_chart"), "PTD_adherance_chart_" + Integer.toString(acId) + ".txt");

            // Only a trainer acting for someone else keeps the client for the offline picker; a
            // client's id, like a trainer's own, is the user id.
            if (user.getClientId() != user.getUserId()) {
                fileHelper.addToSavedArrayNoDuplicate(cid, "downloadedClients");
            }
        } catch (Exception e) {
            Log.e("PTD", "Exception Caught saveClientData: " + e.toString());
        }
    }

    /**
     * True when the reply's errors include "device_problem", the server's answer to a wrong user
     * id and token pair.
     */
    public boolean hasDeviceProblem(String result) {
        try {
            JSONArray errors = new JSONArray(new JSONObject(result).optString("errors"));
            for (int i = 0; i < errors.length(); i++) {
                if (errors.getString(i).equals("device_problem")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("PTD", "Exception Caught hasDeviceProblem: " + e.toString());
        }
        return false;
    }

    public void setColors() {
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);
        colors.updateProgressRotator(progressRotator);
        colors.updateTextView(clientName);
        colors.updateElButton(scheduleButton);
    }

    public void startProgress() {
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        progressRotator.setVisibility(View.GONE);
    }

    private class AsynchLoadClientData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            startProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            return getClientData();
        }

        @Override
        protected void onPostExecute(String result) {
            stopProgress();
            if (result.equals("noInternet")) {
                String TMess = "There was a problem with your intenet connection";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
            } else if (hasDeviceProblem(result)) {
                startActivity(user.resetAndReauth());
                finish();
            } else if (!fileHelper.hasErrors(result)) {
                saveClientData(result);
                showClientName();
            }
        }
    }
}
