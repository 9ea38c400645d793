/*
 * Drives the client's home, schedule and attachment screens under Robolectric as a signed-in
 * client. It checks what the screens show and what they leave in files, shared preferences and the
 * test server's data. Each test first calls downloadHome, which builds MainActivity and idles
 * until the client's name appears, so the downloaded files exist before they are read or
 * ScheduleActivity is built. The row and view helpers find a schedule row by its title and click
 * its open control. serverCheckInTime reads a check-in time back out of the home screen's client
 * data.
 */
package com.taldarel;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (home), 5 (schedule) and 14 (text and PDF attachments, section notes) for cathy (3) with tara (1). */
@RunWith(RobolectricTestRunner.class)
public class HomeScheduleTest {
    private Application app;

    @Before
    public void setUp() {
        // The reset comes before signIn so that each test signs in against the same server state,
        // not one left by an earlier test's check-ins.
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        // The last two arguments are client 3 and trainer 1, which the _3 file names, the ForUser3
        // preference keys and later PTDUser checks depend on.
        TestServer.signIn(app, "cathy@client.example", "cathy123", 3, 1);
        new File(app.getExternalFilesDir(null), "PTDVideos").mkdirs(); // made by SplashScreen
    }

    @Test
    public void homeDownloadsClientDataStartsSaveServiceAndOpensSchedule() throws Exception {
        MainActivity home = downloadHome();
        // Building the home screen starts SaveService, and getNextStartedService takes that start
        // off Robolectric's record of started services.
        assertEquals(SaveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        FileHelper files = new FileHelper(app);
        // The schedule is stored per client, hence the _3 suffix, and it holds eleven entries. The
        // next test expects the same count as rows in ScheduleActivity.
        assertEquals(11, new JSONArray(files.readFromFile("PTD_Schedule_3.txt")).length());
        assertEquals("Sleep Tips", new JSONArray(files.readFromFile("PTD_Text_Attachments_3.txt")).getJSONObject(0).getString("title"));
        SharedPreferences prefs = app.getSharedPreferences("com.taldarel", 0);
        // The three ids are joined into one string, so one assertion shows all of them when any
        // differs. A missing key reads as 0.
        assertEquals("1 1 1", prefs.getInt("FDIdForUser3", 0) + " " + prefs.getInt("ACIdForUser3", 0) + " " + prefs.getInt("RTIdForUser3", 0));
        assertTrue(files.readFromFile("PTD_food_diary_1.txt").contains("Porridge with berries"));
        assertEquals(2, new JSONArray(files.readFromFile("PTD_adherance_chart_1.txt")).length());
        assertEquals(0, files.loadArray("downloadedClients").length); // a client is no trainer's download

        // Under Robolectric the click only records the intent, so the test checks the intent's
        // target and does not build ScheduleActivity.
        home.findViewById(R.id.schedule_button).performClick();
        assertEquals(ScheduleActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Offline, home shows what was saved and starts no download.
        TestServer.setOnline(app, false);
        // This MainActivity is built after going offline, so the client name can only come from
        // what the first, online home screen stored. That is why this part runs after downloadHome
        // in the same test.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.rotator_holder).getVisibility());
        assertEquals("Cathy Client", ((TextView) offline.findViewById(R.id.client_name)).getText().toString());
    }

    @Test
    public void scheduleShowsDaysScrollsToTodayAndChecksInOnServer() throws Exception {
        MainActivity home = downloadHome();
        // The controller is kept, not only the activity, because windowFocusChanged is driven
        // through it below.
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        ScheduleActivity sched = controller.get();
        ViewGroup holder = sched.findViewById(R.id.schedule_holder);
        assertEquals(11, holder.getChildCount());
        // The Sleep Tips row is the one dated today, so it serves as the today row for the scroll
        // check.
        View today = row(holder, "Sleep Tips");
        assertEquals(new SimpleDateFormat("EEE dd MMM").format(new Date()),
                ((Toolbar) today.findViewById(R.id.dateToolbar)).getTitle().toString());
        // Scrolling to today is checked only after window focus is delivered. The today.getTop() >
        // 0 check stops the test from passing when both the row top and the scroll position are 0.
        controller.windowFocusChanged(true);
        NestedScrollView scroll = sched.findViewById(R.id.scheduleScroll);
        assertTrue(today.getTop() > 0);
        assertEquals(today.getTop(), scroll.getScrollY());

        // Workout 1 arrives already checked in, so its button reads Undo check in before any
        // click.
        assertEquals("Undo check in", ((TextView) row(holder, "Strength Phase 1 - Workout 1").findViewById(R.id.schedCheckIn)).getText().toString());
        TextView checkIn = row(holder, "Strength Phase 1 - Workout 2").findViewById(R.id.schedCheckIn);
        View rotator = sched.findViewById(R.id.rotator_holder);
        // The label changes at once on click, but the server request finishes later. So the test
        // waits for rotator_holder to hide before it reads the server's copy.
        checkIn.performClick();
        assertEquals("Undo check in", checkIn.getText().toString());
        assertTrue(TestServer.idleUntil(() -> rotator.getVisibility() == View.GONE));
        // check_in_time is in seconds, so the current milliseconds are divided by 1000. The
        // 120-second margin covers time that passes while the looper idles.
        assertTrue(Math.abs(serverCheckInTime(home, "106") - System.currentTimeMillis() / 1000) < 120);
        // theCalendarEntry is a field of the row read by reflection. It shows that the row's local
        // entry took the server's time, within one second.
        CalendarEntry entry = ReflectionHelpers.getField(row(holder, "Strength Phase 1 - Workout 2"), "theCalendarEntry");
        assertEquals(serverCheckInTime(home, "106"), entry.getCheckInTime(), 1);
        // A second click undoes the check-in, and the server then holds 0 for event 106.
        checkIn.performClick();
        assertEquals("Check in", checkIn.getText().toString());
        assertTrue(TestServer.idleUntil(() -> rotator.getVisibility() == View.GONE));
        assertEquals(0, serverCheckInTime(home, "106"));

        // Opening a workout row starts ShowProgram and stores the program id, program number and
        // event id in PTDUser. ShowProgram reads them from there, as openProgram in
        // ProgramExerciseTest shows.
        view(holder, "Strength Phase 1 - Workout 2");
        assertEquals(ShowProgram.class.getName(), shadowOf(sched).getNextStartedActivity().getComponent().getClassName());
        PTDUser user = new PTDUser(app);
        assertEquals(1, user.getProgramId());
        assertEquals(1, user.getProgramNumber());
        assertEquals(106, user.getEventId());
    }

    @Test
    public void textAndPdfAttachmentsAndSectionNotesShowInApp() throws Exception {
        downloadHome();
        ScheduleActivity sched = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        ViewGroup holder = sched.findViewById(R.id.schedule_holder);

        view(holder, "Sleep Tips");
        // The intent that was started is replayed into a new InstNut, so the screen gets the same
        // extras it would get on device.
        InstNut text = Robolectric.buildActivity(InstNut.class, shadowOf(sched).getNextStartedActivity()).setup().get();
        assertEquals("Sleep Tips", text.getTitle().toString());
        String shown = ((TextView) text.findViewById(R.id.inst_text)).getText().toString();
        // The shown text must contain no '<', so the markup is rendered rather than shown raw. The
        // text itself is the failure message, so a failure prints it.
        assertTrue(shown, shown.contains("Sleep well") && shown.contains("Aim for 7 to 9 hours.") && !shown.contains("<"));
        // An attachment opened from the schedule has no backTo extra, and its menu lacks
        // back_to_program.
        assertNull(menuOf(text).findItem(R.id.back_to_program));

        // A section note, opened as SectioHeaderView opens it, offers the way back to the program.
        Intent note = new Intent(app, InstNut.class).putExtra("title", "Warm Up").putExtra("data", "<p>Easy</p>").putExtra("backTo", "prog");
        // With the backTo extra set, the same menu gains the back_to_program item.
        assertNotNull(menuOf(Robolectric.buildActivity(InstNut.class, note).setup().get()).findItem(R.id.back_to_program));

        // The PDF is downloaded into PTDVideos; PdfRenderer can't run here, so a message follows.
        view(holder, "Nutrition Guide");
        // The first open has no local copy, so fileOrUrl is url and PDFViewer fetches the file.
        // The toast comes only after that fetch, so it is awaited.
        Intent pdf = shadowOf(sched).getNextStartedActivity();
        assertEquals("url", pdf.getStringExtra("fileOrUrl"));
        Robolectric.buildActivity(PDFViewer.class, pdf).setup();
        assertTrue(TestServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Unable to open the document", ShadowToast.getTextOfLatestToast());
        // The saved file must match the stub server's copy byte for byte, which shows the whole
        // download was written to PTDVideos under its file name.
        File saved = new File(app.getExternalFilesDir(null), "PTDVideos/nutrition_guide.pdf");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/attachments/nutrition_guide.pdf")),
                Files.readAllBytes(saved.toPath()));

        // Next time the saved copy is opened.
        view(holder, "Nutrition Guide");
        // The second open finds the saved file, so fileOrUrl switches to file and path carries the
        // file Uri.
        pdf = shadowOf(sched).getNextStartedActivity();
        assertEquals("file", pdf.getStringExtra("fileOrUrl"));
        assertEquals(Uri.fromFile(saved).toString(), pdf.getStringExtra("path"));
    }

    /**
     * The client name appears only once the client data has come down. Callers depend on that
     * before they read the files it writes or build ScheduleActivity.
     */
    private MainActivity downloadHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = home.findViewById(R.id.client_name);
        assertTrue(TestServer.idleUntil(() -> name.getText().toString().equals("Cathy Client")));
        return home;
    }

    /**
     * Returns the first child whose titleText equals the title exactly, so with duplicate titles
     * the earliest row wins. When nothing matches, the test fails with the title in the message.
     */
    static View row(ViewGroup holder, String title) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            View row = holder.getChildAt(i);
            if (((TextView) row.findViewById(R.id.titleText)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Clicks schedView, the control that opens the entry, as opposed to schedCheckIn, which
     * toggles the check-in.
     */
    static void view(ViewGroup holder, String title) {
        row(holder, title).findViewById(R.id.schedView).performClick();
    }

    /**
     * Runs the screen's onCreateOptionsMenu on a fresh MenuBuilder so its items can be looked up
     * by id. The method's return value is ignored.
     */
    private static MenuBuilder menuOf(InstNut screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static long serverCheckInTime(MainActivity home, String eventId) throws Exception {
        // The schedule field of the client data is itself a JSON array stored as a string, hence
        // the double parse. event_id is compared as a string, so callers pass "106". getLong also
        // accepts a numeric string.
        JSONArray schedule = new JSONArray(new JSONObject(home.getClientData()).getString("schedule"));
        for (int i = 0; i < schedule.length(); i++) {
            if (schedule.getJSONObject(i).getString("event_id").equals(eventId)) {
                return schedule.getJSONObject(i).getLong("check_in_time");
            }
        }
        throw new AssertionError("no event " + eventId);
    }
}
