/*
 * Robolectric tests that drive the FoodDiary and Adherence screens against TestServer. Each test
 * signs a client in and opens a screen with an intent saying whether a day was chosen. It waits
 * for the loading rotator to hide, then reads and writes entry rows and fires toolbar menu
 * actions. Rows are read and written through value and set, which treat each row's second child as
 * an EditText or a Spinner. The offline test needs MainActivity to download and cache first, and
 * only then turns the connection off.
 */
package com.taldarel;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.taldarel.support.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryAdherenceTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        // The preference keys written below end in 3, the third argument passed here.
        // aNoauthSaveReplyLogsOutOfTheDiaryAndTheChart later expects that id and the fourth
        // argument to drop to 0.
        TestServer.signIn(app, "cathy@client.example", "cathy123", 3, 1);
        // the diary and chart ids home stores from the client's data
        app.getSharedPreferences("com.taldarel", 0).edit().putInt("FDIdForUser3", 1).putInt("ACIdForUser3", 1).commit();
    }

    @Test
    public void foodDiaryLoadsFromTheServerSavesAndPicksAnotherDate() {
        // A null day sends dateSet "no", so the screen shows its default day rather than a picked
        // one.
        FoodDiary diary = open(FoodDiary.class, null);
        assertEquals("Eggs on toast", value(diary, R.id.breakfastEdit));
        set(diary, R.id.supperEdit, "Chicken curry");
        // Both screens use the save_food_diary menu id for saving.
        tap(diary, R.id.save_food_diary);
        // The save finishes asynchronously, and the toast is the only signal of completion checked
        // here.
        assertTrue(TestServer.idleUntil(() -> "Diary saved".equals(ShadowToast.getTextOfLatestToast())));
        FoodDiary later = open(FoodDiary.class, null); // nothing cached or queued: the server's copy
        assertEquals("Chicken curry", value(later, R.id.supperEdit));

        // The original activity finishes after the pick, so assertions continue on the activity it
        // started.
        FoodDiary picked = pickDate(diary, FoodDiary.class, daysAgo(1));
        assertEquals("Porridge with berries", value(picked, R.id.breakfastEdit));
        // The toolbar title must match title(), the "EEE d MMM" format in the default locale.
        assertEquals(title(daysAgo(1)), toolbar(picked).getTitle().toString());
    }

    @Test
    public void adherenceLoadsFromTheServerSavesAndPicksAnotherDate() {
        Adherence chart = open(Adherence.class, null);
        // "Select" is the spinner entry expected before anything has been chosen for that day.
        assertEquals("Select", value(chart, R.id.meal1Edit));
        set(chart, R.id.meal1Edit, "Compliant (X)");
        set(chart, R.id.drinkEdit, "N/A");
        tap(chart, R.id.save_food_diary);
        assertTrue(TestServer.idleUntil(() -> "Adherence chart saved".equals(ShadowToast.getTextOfLatestToast())));
        Adherence later = open(Adherence.class, null);
        assertEquals("Compliant (X)", value(later, R.id.meal1Edit));
        assertEquals("N/A", value(later, R.id.drinkEdit));

        Adherence picked = pickDate(chart, Adherence.class, daysAgo(2));
        assertEquals("Missed (O)", value(picked, R.id.meal3Edit));
        assertEquals("Non Compliant (*)", value(picked, R.id.meal5Edit));
        assertEquals(title(daysAgo(2)), toolbar(picked).getTitle().toString());
    }

    @Test
    public void offlineBothShowTheCachedDayQueueASaveAndShowItFirst() {
        Robolectric.buildActivity(MainActivity.class).setup(); // home downloads and caches both books
        // Only the chart's cache file is waited for. Its suffix 1 matches the chart id stored in
        // setUp.
        assertTrue(TestServer.idleUntil(() -> new File(app.getFilesDir(), "PTD_adherance_chart_1.txt").exists()));
        TestServer.setOnline(app, false);
        // Arguments are the row kept from the cache and its expected text, the row changed and its
        // new text, the queue array name and the word used in the toast.
        offline(FoodDiary.class, R.id.breakfastEdit, "Porridge with berries", R.id.supperEdit, "Fish pie", "foodLater", "diary");
        offline(Adherence.class, R.id.drinkEdit, "Non Compliant (*)", R.id.meal1Edit, "Missed (O)", "adherenceLater", "adherence chart");
    }

    @Test
    public void aNoauthSaveReplyLogsOutOfTheDiaryAndTheChart() {
        // The whole sign-in is repeated for each screen, because the previous pass ends with user
        // id, client id and token cleared.
        for (Class<? extends Activity> screen : new Class[] {FoodDiary.class, Adherence.class}) {
            TestServer.signIn(app, "cathy@client.example", "cathy123", 3, 1);
            // Replacing the token makes the save reply refuse authentication, which should sign
            // the user out.
            new PTDUser(app).setToken("stale");
            Activity activity = open(screen, null);
            tap(activity, R.id.save_food_diary);
            // The screen's class name is the failure message, so a failure shows which of the two
            // screens did not finish.
            assertTrue(screen.getName(), TestServer.idleUntil(activity::isFinishing));
            assertEquals("This device has not been authenticated for this user", ShadowToast.getTextOfLatestToast());
            assertEquals(Authenticate.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            PTDUser user = new PTDUser(app);
            assertEquals(0, user.getUserId());
            assertEquals(0, user.getClientId());
            assertEquals("", user.getToken());
        }
    }

    /**
     * Opens yesterday's day from the cache and checks an untouched row against the cached text. It
     * saves one change and expects the offline toast and exactly one queued entry. Reopening must
     * show the queued change over the cached day while the untouched row keeps its cached value.
     */
    private void offline(Class<? extends Activity> screen, int kept, String cached, int changed, String to, String queue, String what) {
        Activity activity = open(screen, daysAgo(1));
        assertEquals(cached, value(activity, kept));
        set(activity, changed, to);
        tap(activity, R.id.save_food_diary);
        assertEquals("Your " + what + " will be saved when you are back online.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new FileHelper(app).loadArray(queue).length);
        Activity again = open(screen, daysAgo(1));
        assertEquals(to, value(again, changed));
        assertEquals(cached, value(again, kept));
    }

    private <T extends Activity> T open(Class<T> screen, Calendar day) {
        // The flag is sent as the string "yes" or "no", not as a boolean.
        Intent intent = new Intent(app, screen).putExtra("dateSet", day == null ? "no" : "yes");
        if (day != null) {
            // Calendar.MONTH counts from zero, so one is added. For example, MONTH 2 is sent as
            // "3". Every date part travels as a string.
            intent.putExtra("day", "" + day.get(Calendar.DAY_OF_MONTH)).putExtra("month", "" + (day.get(Calendar.MONTH) + 1))
                    .putExtra("year", "" + day.get(Calendar.YEAR));
        }
        return shown(Robolectric.buildActivity(screen, intent).setup().get());
    }

    private <T extends Activity> T shown(T activity) {
        // rotator_holder stays visible while the screen loads, so waiting for it to hide means the
        // day's data has been shown.
        assertTrue(TestServer.idleUntil(() -> activity.findViewById(R.id.rotator_holder).getVisibility() != View.VISIBLE));
        return activity;
    }

    private <T extends Activity> T pickDate(Activity activity, Class<T> screen, Calendar day) {
        tap(activity, R.id.choose_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes the same zero-based month as Calendar, so no adjustment is needed
        // here.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date makes the screen finish itself.
        assertTrue(TestServer.idleUntil(activity::isFinishing));
        // The replacement screen is built from the intent the old one started, so it receives the
        // new date extras.
        return shown(Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup().get());
    }

    private static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.dateToolbar);
    }

    private static void tap(Activity activity, int item) {
        // Menu actions are fired directly by id, without needing a visible menu item.
        toolbar(activity).getMenu().performIdentifierAction(item, 0);
    }

    private static String value(Activity activity, int id) {
        // Each row id names a ViewGroup whose child at index 1 holds the input.
        View entry = ((ViewGroup) activity.findViewById(id)).getChildAt(1);
        return entry instanceof EditText ? ((EditText) entry).getText().toString() : ((Spinner) entry).getSelectedItem().toString();
    }

    private static void set(Activity activity, int id, String value) {
        View entry = ((ViewGroup) activity.findViewById(id)).getChildAt(1);
        if (entry instanceof EditText) {
            ((EditText) entry).setText(value);
        } else {
            Spinner spinner = (Spinner) entry;
            // The text is matched exactly against the adapter's entries, so the value must be one
            // of them.
            spinner.setSelection(((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(value));
        }
    }

    private static Calendar daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        // Adding a negative day count rolls back across months and years. For example, one day
        // before the 1st gives the last day of the previous month.
        day.add(Calendar.DAY_OF_MONTH, -days);
        return day;
    }

    private static String title(Calendar day) {
        return new SimpleDateFormat("EEE d MMM").format(day.getTime());
    }
}
