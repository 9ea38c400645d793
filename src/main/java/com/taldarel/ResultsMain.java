/*
 * Shows a tabbed results screen for one exercise item, picked by Intent extras, with chart, notes
 * and records pages all fed from a single JSON response. onCreate reads the extras and builds the
 * pager tabs. It then renders any cached response from a local file and, when a network connection
 * exists, starts GetResultsTask to fetch a fresh one. The task's result is written to the same
 * cache file and pushed through updateUI into the fragments. The fragments keep the parsed data
 * themselves, so updateUI may run before their views exist.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsMain extends AppCompatActivity {

    Context mContext;

    PTDUser user;

    FileHelper fileHelper;

    /**
     * These defaults are replaced in onCreate by the Intent extras. backTo chooses the menu
     * layout, and extraExerciseType plus theId form both the request parameter and the cache
     * filename.
     */
    String backTo = "prog";
    String extraExerciseType = "exerciseId";
    int theId = 0;
    List<Exception> exceptions = new ArrayList<Exception>();
    String title;

    ViewGroup progressRotator;

    CustomColors colors;

    /**
     * The chart and records fragments are created only when the Intent reports recordsets, so
     * otherwise they stay null.
     */
    ResultsChartFragment resultsChartFragment;
    ResultsNotesFragment resultsNotesFragment;
    ResultsRecordsFragment resultsRecordsFragment;


    private TabLayout tabLayout;
    private ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every setup step runs inside this try. A missing extra (equals on hasRecordsets) or a
        // non-numeric theId (Integer.parseInt) throws here; the exception is logged and all later
        // steps are skipped, including the server fetch.
        try{
            super.onCreate(savedInstanceState);

            mContext = this;

            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);

            colors = new CustomColors(mContext);

            setContentView(R.layout.results_main);
            setTitle("Results");

            progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);

            tabLayout = (TabLayout) findViewById(R.id.tabs);
            viewPager = (ViewPager) findViewById(R.id.viewpager);

            Intent resultsIntent = getIntent();
            backTo = resultsIntent.getStringExtra("backTo");
            theId = Integer.parseInt(resultsIntent.getStringExtra("theId"));
            extraExerciseType = resultsIntent.getStringExtra("extraExerciseType");
            title = resultsIntent.getStringExtra("title");

            Boolean hasRecordsets = false;
            setTitle(title);
            if (resultsIntent.getStringExtra("hasRecordsets").equals("has")) {
                hasRecordsets = true;
            }

            // The adapter must be set before setupWithViewPager so the tabs take their titles from
            // it, and setColors then styles those tabs.
            setupViewPager(viewPager, hasRecordsets);

            tabLayout.setupWithViewPager(viewPager);

            setColors();

            // show cached results first, then refresh from the server
            String filename = "results"+extraExerciseType+Integer.toString(theId)+".txt";

            // For extraExerciseType "exerciseId" and theId 12 the cache file is
            // resultsexerciseId12.txt, the same name saveFromServer writes. A read result of
            // "prob" counts as no cached data and nothing is rendered.
            String savedData = fileHelper.readFromFile(filename);
            if (!savedData.equals("prob")) updateUI(savedData);

            if (fileHelper.haveNetworkConnection()){

                getResultsFromServer();

            }



        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    //set up menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // use the supplied menu xml as the basis for the menu
        getMenuInflater().inflate(R.menu.just_logout, menu);

        // When backTo is "prog" the menu gets both a select-client item and a back-to-program
        // item. Otherwise only the select-client item is added next to the logout item from the
        // inflated menu resource.
        if (backTo.equals("prog")) {
            menu.add(Menu.NONE, R.id.action_home, 1, R.string.select_client)
                    .setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem homeItem = menu.findItem(R.id.action_home);
            colors.menuItemColor(homeItem);

            menu.add(Menu.NONE, R.id.back_to_program, 1, R.string.back_to_program)
                    .setIcon(R.drawable.ic_menu_paste_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem backItem = menu.findItem(R.id.back_to_program);
            colors.menuItemColor(backItem);

        } else {

            menu.add(Menu.NONE, R.id.action_home, 1, R.string.select_client)
                    .setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem homeItem = menu.findItem(R.id.action_home);
            colors.menuItemColor(homeItem);

        }
        return super.onCreateOptionsMenu(menu);
    }

    // when a menu option is selected, what to do
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only unrecognised ids fall through to the superclass; each handled case returns true.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.back_to_program:
                goProgram();
                break;

            case R.id.action_logout:
                // The Intent from resetAndReauth is started and this screen is finished, so going
                // back does not land on these results.
                startActivity(user.resetAndReauth());
                finish();
                break;

            case R.id.action_home:
                goHome();
                break;

            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }


    //go to main Activity
    public void goHome() {
        Intent byIntent = new Intent(this, MainActivity.class);
        startActivity(byIntent);
    }

    public void goProgram() {
        Intent progIntent = new Intent(this, ShowProgram.class);
        startActivity(progIntent);
    }

    /**
     * Tabs are added in the order CHART, NOTES, RECORDS. With recordsets their positions are 0, 1
     * and 2; without them NOTES is the only tab, at position 0.
     */
    private void setupViewPager(ViewPager viewPager, Boolean hasRecordsets) {
        ResultsMain.ViewPagerAdapter adapter = new ResultsMain.ViewPagerAdapter(getSupportFragmentManager());

        if (hasRecordsets) {
            resultsChartFragment = new ResultsChartFragment();
            adapter.addFragment(resultsChartFragment, "CHART");

        }

        resultsNotesFragment = new ResultsNotesFragment();
        adapter.addFragment(resultsNotesFragment, "NOTES");

        if (hasRecordsets) {
            resultsRecordsFragment = new ResultsRecordsFragment();
            adapter.addFragment(resultsRecordsFragment, "RECORDS");
        }

        viewPager.setAdapter(adapter);
    }

    /**
     * Holds fragments and titles in two parallel lists, filled through addFragment before the
     * adapter is set. Index n in both lists describes the same tab.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public void getResultsFromServer() {

        // The LinkedHashMap keeps the parameters in insertion order. The exercise parameter's key
        // is the value of extraExerciseType itself, so the request carries a pair such as
        // exerciseId=12.
        Map<String, String> postData = new LinkedHashMap();

        postData.put("rtype", "getResults");
        postData.put("uid", Integer.toString(user.getUserId()));
        postData.put("token",user.getToken());
        postData.put(extraExerciseType, Integer.toString(theId));
        postData.put("cuid",Integer.toString(user.getClientId()));
        postData.put("truid",Integer.toString(user.getTrainerId()));


        GetResultsTask getResults = new GetResultsTask();

        getResults.execute(postData);
    }

    public void saveFromServer(String result) {
        String filename = "results"+extraExerciseType+Integer.toString(theId)+".txt";
        fileHelper.writeToFile(result, filename);
    }

    /**
     * Expects a JSON object whose errors, recordsets, notes and records members are JSON array
     * strings. A non-empty errors array only raises a toast and leaves the fragments untouched. A
     * missing member makes optString return an empty string, which JSONArray rejects, so the
     * handler below logs the exception and the update stops.
     */
    public void updateUI(String result) {

        try {
            JSONObject resultsObject = new JSONObject(result);

            JSONArray errors = new JSONArray(resultsObject.optString("errors"));

            if (errors.length() > 0) {
                String probMessage = "There was a problem loading your results";
                Toast.makeText(getBaseContext(),probMessage, Toast.LENGTH_LONG).show();
            } else {



               JSONArray recordsets = new JSONArray(resultsObject.optString("recordsets"));
               JSONArray notes = new JSONArray(resultsObject.optString("notes"));
               JSONArray records = new JSONArray(resultsObject.optString("records"));



               // The chart and records pages are fed only when recordsets are present, and both
               // receive the same recordsets and records arrays.
               if (recordsets.length() > 0) {
                   resultsChartFragment.updateFromMain(recordsets, records);
                   resultsRecordsFragment.updateFromMain(recordsets, records);
               }

               resultsNotesFragment.updateFromMain(notes);

           }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD","Exception Caught: " + e.toString());
        }

    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, so the rotator
     * is shown before the request and hidden once any result arrives.
     */
    private class GetResultsTask extends AsyncTask<Map<String, String>, String, String> {


        @Override
        protected String doInBackground(Map<String, String>... params) {

            String returnString = "noInternet";

            Map<String, String> postData = params[0];

            try {
                // If postToServer throws, "noInternet" is returned, so onPostExecute keeps the
                // cached results instead of overwriting them.
                returnString = fileHelper.postToServer(postData);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return returnString;
        }

        protected void onPostExecute(String result) {

            for(Exception except : exceptions) {
                Log.e("Exception", "File write failed: " + except.toString());
            }

            stopProgress();

            // Only the "noInternet" marker is handled as a failure. Any other response overwrites
            // the cache file before it is rendered, so the next launch starts from it.
            if (!result.equals("noInternet")) {
                saveFromServer(result);
                updateUI(result);
            } else {
                String TMess = "There was a problem with your intenet connection";
                Toast.makeText(getBaseContext(),TMess, Toast.LENGTH_LONG).show();
            }
        }

        protected void onPreExecute() {
            startProgress();
        }

        protected void onProgressUpdate(String... text) {


        }
    }

    public void startProgress() {
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        progressRotator.setVisibility(View.GONE);
    }

    /**
     * Relies on tabLayout and progressRotator having been looked up in onCreate, so it must run
     * after those findViewById calls.
     */
    public void setColors() {

        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);

        colors.setOverflowButtonColor(this);

        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);

        colors.updateTabs(tabLayout);

        colors.updateProgressRotator(progressRotator);

    }

}
