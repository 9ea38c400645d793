/*
 * Tests TimeHelper's date, timestamp and duration conversions, CalendarEntry's day heading and
 * time, ScheduleActivity's choice of next entry and its routing of each entry type, and
 * MainActivity's reaction to server errors. The schedule tests write a JSON array of entries to
 * PTD_Schedule_3.txt and open ScheduleActivity on it; row and view from HomeScheduleTest find a
 * row by its title and tap its view control. Each test resets the server and signs in as Cathy,
 * client 3 of trainer 1.
 */
package com.taldarel;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;
import com.taldarel.support.TimeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static com.taldarel.HomeScheduleTest.row;
import static com.taldarel.HomeScheduleTest.view;
import static org.robolectric.Shadows.shadowOf;

/** Rules under jobs 4 and 5: TimeHelper's conversions, CalendarEntry's routing, MainActivity's errors. */
@RunWith(RobolectricTestRunner.class)
public class TimeAndRoutingTest {
    private final TimeHelper th = new TimeHelper();
    private Application app;

    @Before
    public void setUp() {
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        TestServer.signIn(app, "cathy@client.example", "cathy123", 3, 1);
    }

    @Test
    public void scheduleDateStringsAreEnglishTwelveHourOnAnyLocale() throws Exception {
        Date pm = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 5, 0).getTime();
        // The hour is on a 12-hour clock: 12:30 AM parses to 00:30 and 12:30 PM to 12:30.
        assertEquals(pm, th.scheduleDateStringToDate("Tue Mar 05 2024 02:05:00 PM"));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5, 0, 30, 0).getTime(),
                th.scheduleDateStringToDate("Tue Mar 05 2024 12:30:00 AM"));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 30, 0).getTime(),
                th.scheduleDateStringToDate("Tue Mar 05 2024 12:30:00 PM"));
        Locale saved = Locale.getDefault();
        // Under a French default locale the English day and month names and AM/PM must still
        // parse, and formatting must still give English.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals(pm, th.scheduleDateStringToDate("Tue Mar 05 2024 02:05:00 PM"));
            assertEquals("Tue Mar 05 2024 02:05:00 PM", th.scheduleDateToString(pm));
        } finally {
            Locale.setDefault(saved);
        }
        // A string not in the schedule form gives a date within 5 s of now.
        assertTrue(Math.abs(th.scheduleDateStringToDate("05/03/2024").getTime() - System.currentTimeMillis()) < 5000);

        // The schedule row's day heading and 24-hour time.
        CalendarEntry entry = new CalendarEntry(app, entry("Tue Mar 05 2024 02:05:00 PM", "Program", "Workout"));
        assertEquals("Tue 05 Mar", entry.getDateText());
        assertEquals("14:05", entry.getTimeText24NoAMPM());
    }

    @Test
    public void timestampsShortDatesAndDurationsForCharts() {
        int lastSecond = (int) (new GregorianCalendar(2024, Calendar.MARCH, 5, 23, 59, 59).getTimeInMillis() / 1000);
        int midnight = (int) (new GregorianCalendar(2024, Calendar.MARCH, 5).getTimeInMillis() / 1000);
        // 23:59:59 is still 5 Mar; one second later it is 6 Mar.
        assertEquals("5 Mar 24", th.timestampToShortDate(lastSecond));
        assertEquals("6 Mar 24", th.timestampToShortDate(lastSecond + 1));
        assertEquals(midnight, th.shortDateToTimestamp("5 Mar 24"));
        // A short date that cannot be parsed gives 0.
        assertEquals(0, th.shortDateToTimestamp("March 5"));
        assertEquals(lastSecond, th.dateToTimeSince1970(th.timeSince1970ToDate(lastSecond)));
        // Months are zero-based Calendar months, so March is 2.
        assertEquals(Calendar.MARCH, th.getMonthFromTimestamp(lastSecond));

        // 1 h + 2 m + 3 s = 3600 + 120 + 3 = 3723 s.
        assertEquals(3723, th.timeStringToSeconds("1h 2m 3s"));
        assertEquals(0, th.timeStringToSeconds(""));
        assertEquals("1h 2m 3s", th.secondsToTimeString(3723));
        assertEquals("", th.secondsToTimeString(0));
        // Hours are not wrapped into days: 90061 s = 25 × 3600 + 60 + 1.
        assertEquals("25h 1m 1s", th.secondsToTimeString(90061));
        // 3000000 s = 833 h (2998800 s) + 20 m; the zero seconds are left out but the space after
        // the minutes stays.
        assertEquals("833h 20m ", th.secondsToTimeString(3000000));
    }

    /** The local time adds the daylight saving only while it is in force. */
    @Test
    public void localTimeOutsideDaylightSavingHasNoExtraHour() {
        TimeZone before = TimeZone.getDefault();
        // Picks a zone not in daylight saving now: Sydney while London is in summer time, London
        // otherwise.
        TimeZone zone = TimeZone.getTimeZone(TimeZone.getTimeZone("Europe/London").inDaylightTime(new Date())
                ? "Australia/Sydney" : "Europe/London");
        TimeZone.setDefault(zone);
        try {
            long now = System.currentTimeMillis();
            // The expected local time is now plus the zone's offset, in seconds, within 2 s.
            assertEquals((now + zone.getOffset(now)) / 1000L, th.timestampUTCHere(), 2);
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void nextEntryIsTheFirstDatedTodayOrLater() throws Exception {
        Calendar c = Calendar.getInstance();
        Date todayStart = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).getTime();
        // One second before today's midnight, so it counts as yesterday.
        Date yesterdayEnd = new Date(todayStart.getTime() - 1000);

        ScheduleActivity sched = schedule(new JSONArray().put(entry(th.scheduleDateToString(yesterdayEnd), "Other", "Late"))
                .put(entry(th.scheduleDateToString(todayStart), "Other", "Early")) // past, but today
                .put(entry(th.scheduleDateToString(todayStart), "Other", "Also early")));
        ViewGroup holder = sched.findViewById(R.id.schedule_holder);
        // The next entry is the first dated today or later, even though midnight has passed.
        assertSame(row(holder, "Early"), sched.nextEntryFromNowView);
        // A second entry on the same day hides its date heading, so the day has one heading.
        assertEquals(View.GONE, row(holder, "Also early").findViewById(R.id.dateToolbar).getVisibility()); // same day, one heading

        sched = schedule(new JSONArray().put(entry(th.scheduleDateToString(yesterdayEnd), "Other", "Late")));
        // With only past entries there is no next entry.
        assertNull(sched.nextEntryFromNowView);
    }

    @Test
    public void viewRoutesEachTypeToItsScreenAndUnknownOnesNowhere() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        FileHelper files = new FileHelper(app);
        // Waits until MainActivity has stored the seeded schedule, that is, until the file no
        // longer reads as "prob".
        assertTrue(TestServer.idleUntil(() -> !files.readFromFile("PTD_Schedule_3.txt").equals("prob")));
        JSONArray seeded = new JSONArray(files.readFromFile("PTD_Schedule_3.txt"));
        String when = seeded.getJSONObject(0).getString("date_string");
        ScheduleActivity sched = schedule(seeded.put(entry(when, "Seminar", "Talk"))
                .put(entry(when, "Update Progress", "Update: Body Scan")));
        ViewGroup holder = sched.findViewById(R.id.schedule_holder);

        // Assessments and forms open no screen; a dialog tells the user to use the main website.
        assertEquals("Assessments must be completed on the main website", dialogAfterView(holder, "Fitness Assessment"));
        assertEquals("Forms must be viewed on the main website", dialogAfterView(holder, "Weekly Check-in Form"));

        view(holder, "Squat Technique");
        Intent video = shadowOf(sched).getNextStartedActivity();
        assertEquals("video/mp4", video.getType());
        // With no local copy the video attachment streams from the server's attachments URL as
        // video/mp4.
        assertEquals(TestServer.start().baseUrl() + "/attachments/squat_technique.mp4", video.getDataString());
        File copy = new File(app.getExternalFilesDir(null), "PTDVideos/squat_technique.mp4");
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        view(holder, "Squat Technique");
        // Once a copy exists under PTDVideos, the local file is opened instead.
        assertEquals(Uri.fromFile(copy), shadowOf(sched).getNextStartedActivity().getData());

        view(holder, "Update: Results Tracking");
        assertEquals(ResultsTrackingSheet.class.getName(), shadowOf(sched).getNextStartedActivity().getComponent().getClassName());
        Class<?>[] picked = {FoodDiary.class, Adherence.class, ProgressPhotoSheet.class};
        for (int i = 0; i < picked.length; i++) {
            // The combined update row opens a chooser whose items 0, 1 and 2 open the food diary,
            // the adherence chart and the photo sheet; only the first two get dateSet "no".
            view(holder, "Update: Food Diary / Adherence Chart / Progress Photos / Results Tracking");
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(null, i, i);
            Intent next = shadowOf(sched).getNextStartedActivity();
            assertEquals(picked[i].getName(), next.getComponent().getClassName());
            assertEquals(i < 2 ? "no" : null, next.getStringExtra("dateSet"));
        }

        // Seminar and Body Scan entries must start no screen and show no new dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        view(holder, "Talk");
        view(holder, "Update: Body Scan");
        assertNull(shadowOf(sched).getNextStartedActivity());
        assertSame(last, ShadowDialog.getLatestDialog());
        // A rest day has no view control.
        assertEquals(View.GONE, row(holder, "Rest Day").findViewById(R.id.schedView).getVisibility());
    }

    @Test
    public void wrongTokenLogsOutAndOtherErrorsKeepHome() {
        // A wrong token must finish home, open Authenticate, clear the token and leave the
        // schedule file reading "prob".
        new PTDUser(app).setToken("wrong");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestServer.idleUntil(home::isFinishing));
        assertEquals(Authenticate.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new PTDUser(app).getToken());
        assertEquals("prob", new FileHelper(app).readFromFile("PTD_Schedule_3.txt"));

        // Client 99 does not exist; home stays open with the rotator hidden, nothing is stored for
        // 99, and the user id is kept.
        TestServer.signIn(app, "cathy@client.example", "cathy123", 99, 1); // no such client
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View rotator = home.findViewById(R.id.rotator_holder);
        assertTrue(TestServer.idleUntil(() -> rotator.getVisibility() == View.GONE));
        assertFalse(home.isFinishing());
        assertEquals("prob", new FileHelper(app).readFromFile("PTD_Schedule_99.txt"));
        assertEquals(3, new PTDUser(app).getUserId());
    }

    private ScheduleActivity schedule(JSONArray entries) {
        new FileHelper(app).writeToFile(entries.toString(), "PTD_Schedule_3.txt");
        return Robolectric.buildActivity(ScheduleActivity.class).setup().get();
    }

    private static JSONObject entry(String dateString, String type, String title) throws Exception {
        // Every entry has event id 900, no notes and no attachment; only the date, type and title
        // vary.
        return new JSONObject().put("title", title).put("type", type).put("date_string", dateString).put("notes", "")
                .put("event_id", "900").put("scheduled_id", "0").put("prog_num", "0").put("check_in_time", "0")
                .put("attachment_type", "").put("file_path", "");
    }

    private static String dialogAfterView(ViewGroup holder, String title) {
        view(holder, title);
        // The message text of the dialog the tap opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
