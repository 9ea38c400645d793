/*
 * Shows a client's schedule, read from a locally saved JSON file, as a list of ScheduleEntryView
 * rows and scrolls to the first day that is today or later. onCreate reads the file named after
 * the client id and hands the text to updateUI, which rebuilds the rows in addCalendarEntryViews
 * and remembers the row to scroll to. scrollToNextEntry uses that row, and runs again whenever the
 * window gains focus. The activity also serves as the entries' Communicator: it toggles the
 * progress rotator, supplies the user and launches companion intents, while menu items log out or
 * return to the main screen.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;
import com.taldarel.views.ScheduleEntryView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleActivity extends AppCompatActivity implements CalendarEntry.Communicator {
    PTDUser user;
    FileHelper fileHelper;
    /**
     * First row of the first date group dated today or later; it is set while rows are built and
     * read by scrollToNextEntry. It stays null when every entry is in the past, so no scroll
     * happens.
     */
    ScheduleEntryView nextEntryFromNowView = null;
    Context mContext;
    NestedScrollView scheduleScroll;
    ViewGroup schedule_holder;
    ViewGroup rotator_holder;
    CustomColors colors;

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
  		try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);

            setContentView(R.layout.schedule);

            rotator_holder = (ViewGroup) findViewById(R.id.rotator_holder);
            scheduleScroll = (NestedScrollView) findViewById(R.id.scheduleScroll);
            schedule_holder = (ViewGroup) findViewById(R.id.schedule_holder);

            //set action bar title
            setTitle(R.string.schedule);

            // setColors looks up views and tints rotator_holder, so it must run after
            // setContentView and after the lookups above.
            setColors();

            String scheduleFileContents;
            // There is one schedule file per client; for example, client id 42 reads
            // PTD_Schedule_42.txt.
            String fileName = "PTD_Schedule_" + Integer
                    .toString(user.getClientId()) + ".txt";

            //this is in try/catch
            scheduleFileContents = fileHelper.readFromFile(fileName);

            // The marker "prob" from the read means there is nothing usable, so no rows are built
            // and the holder stays empty.
            if(!scheduleFileContents.equals("prob")) {
                updateUI(scheduleFileContents);
            }

            // At this point layout has usually not run, so the target row may still report a top
            // of zero; onWindowFocusChanged repeats the scroll once the window is shown.
            scrollToNextEntry();
        } catch (Exception e) {
            Log.e("Exception", "File write failed2: " + e.toString());
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.food_diary_menu, menu);
        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;
        switch (item.getItemId()) {
            case R.id.action_logout:
                // Logging out starts the intent returned by resetAndReauth and finishes this
                // screen so Back does not return to it.
                Intent reAuthIntent = user.resetAndReauth();
                startActivity(reAuthIntent);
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus){
            scrollToNextEntry();
        }
    }

    public void updateUI(String scheduleString) {
        addCalendarEntryViews(scheduleString);
    }

    public void addCalendarEntryViews(String scheduleString) {
        // Clears earlier rows so that calling this again rebuilds the list instead of appending to
        // it.
        schedule_holder.removeAllViews();

        //String to hold previous date so we can show date heading for first entry for
        //each date.
        String lastDateText = "";

        SimpleDateFormat forDateString = CalendarEntry
                .getSimpleDateFormatForDateString();
        final Date today = new Date();
        // Today's date in the same format as the entry date texts, so same-day matching compares
        // text rather than time.
        String todayDateText = forDateString.format(today);

        //skip if schedule file has prob or none
        if (!scheduleString.equals("prob") && !scheduleString.equals("none")) {
            try {
                // Entries are shown in array order, and a heading appears only when the date text
                // differs from the previous entry, so entries for one day must be adjacent to
                // share a heading.
                JSONArray schedEntryArray = new JSONArray(scheduleString);

                for (int i = 0; i < schedEntryArray.length(); i++) {
                    JSONObject entryObject = schedEntryArray.getJSONObject(i);
                    CalendarEntry theEntry = new CalendarEntry(mContext, entryObject);
                    theEntry.setCommunicator(this);
                    ScheduleEntryView newRow = new ScheduleEntryView(this, theEntry);

                    if (!theEntry.getDateText().equals(lastDateText)) {
                        newRow.showDate();

                        //if we haven't found next entry from now yet
                        if (nextEntryFromNowView == null) {
                            //If same day, show it as its equal but parsing to long leaves it out
                            if (theEntry.getDateText().equals(todayDateText)) {
                                nextEntryFromNowView = newRow;
                            }
                            //if not same day
                            else {
                                //if entry has date after today
                                if (theEntry.getDate().getTime() > today.getTime()) {
                                    // Example: at noon today, an entry dated tomorrow has a later
                                    // time and is chosen; one dated yesterday is not, and the
                                    // search moves on to the next date group.
                                    nextEntryFromNowView = newRow;
                                }
                            }
                        }
                    }

                    lastDateText = theEntry.getDateText();
                    schedule_holder.addView(newRow);
                    // Only the last row loses its bottom spacing.
                    if (i >= schedEntryArray.length() - 1) {
                        newRow.removeBottomSpace();
                    }
                }
            } catch (Exception e) {
                // A parse or entry failure ends the loop, and rows already added stay on screen.
                Log.e("Exception", "File write failed3: " + e.toString());
            }
        }
    }

    //Scroll to next enetry after today. If there is none, then don't scroll.
    //call it when view loaded
    private void scrollToNextEntry() {
        if(nextEntryFromNowView != null){
            nextEntryFromNowView.measure(0, 0);
            // Scrolls so the chosen row's top edge sits at the top of the scroll view.
            int scrollToPos = nextEntryFromNowView.getTop();
            scheduleScroll.scrollTo(0, scrollToPos);
        }
    }

    public void goHome(){
        Intent byIntent = new Intent(this, MainActivity.class);
        startActivity(byIntent);
    }

    public void setColors() {
        // following block alters the action bar colors.
        ActionBar actBar  = getSupportActionBar();
        colors.updateActionBar(actBar);

        //following changes menu button color.
        colors.setOverflowButtonColor(this);

        //change background color
        ViewGroup backgroundView = (ViewGroup)findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);
        colors.updateProgressRotator(rotator_holder);
    }

    /**
     * Communicator callbacks from CalendarEntry, used to show and hide the shared rotator overlay.
     */
    @Override
    public void startProgress() {
        rotator_holder.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopProgress() {
        rotator_holder.setVisibility(View.GONE);
    }

    @Override
    public PTDUser getPTDUser() {
        return user;
    }

    @Override
    public void viewCompanion(Intent goViewCompanionIntent) {
        startActivity(goViewCompanionIntent);
    }
}
