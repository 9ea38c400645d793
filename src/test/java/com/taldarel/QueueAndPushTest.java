/*
 * Tests on Robolectric against the in-process app server, which each test resets and signs Cathy
 * into as client 3 of trainer 1. The first test saves a program record and note, a food diary, an
 * adherence chart, a comparison video and a progress photo while offline, so each lands in its
 * saved queue. It then runs SaveService once online and checks that every queue is empty and that
 * the server returns the data. The push tests broadcast a messaging intent to the app's receiver,
 * check which service it starts, run that service by hand, and read the posted notification
 * through the shadow NotificationManager.
 */
package com.taldarel;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.taldarel.support.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueueAndPushTest {
    /**
     * Names of FileHelper's saved arrays, one per kind of queued save; after the offline step
     * recordsToServer holds two names (the record and the note) and each other queue holds one.
     */
    private static final String[] QUEUES = {"recordsToServer", "foodLater", "adherenceLater", "compVidsLater", "progressPhotoLater"};
    private Application app;
    private FileHelper files;

    @Before
    public void setUp() {
        // Resetting first gives every test the server's seed data; signIn then stores Cathy's
        // token from that fresh server.
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        files = new FileHelper(app);
        TestServer.signIn(app, "cathy@client.example", "cathy123", 3, 1);
        // The keys name user 3, the signed-in client, and the food and adherence posts at the end
        // of the first test ask for sheet id 1.
        app.getSharedPreferences("com.taldarel", 0).edit().putInt("FDIdForUser3", 1).putInt("ACIdForUser3", 1).commit();
    }

    @Test
    public void saveServiceSendsEveryQueuedKindBackOnline() throws Exception {
        // Offline, so each save below is expected to be queued rather than sent; the loop after
        // the saves checks this.
        TestServer.setOnline(app, false);
        // a program row's record and note, a diary, a chart, a comparison video and a photo
        ShowProgram program = Robolectric.buildActivity(ShowProgram.class).setup().get();
        // Today as, for example, "05 Mar 2024", the form the record and note carry.
        String date = new SimpleDateFormat("dd MMM yyyy").format(new Date());
        // save_time is in whole seconds: milliseconds divided by 1000.
        program.saveRecord(map("save_time", "" + System.currentTimeMillis() / 1000L, "date", date, "entry_id", "1003",
                "exercise_id", "12", "extra_id", "0", "type", "exercise", "set_id", "1", "record", "72.5"));
        program.saveNote(map("date", date, "exercise_id", "12", "entry_id", "1003", "extra_id", "0", "type", "exercise",
                "content", "Queued note"));
        // Puts "Queued breakfast" in the food diary's first entry; for the adherence chart the
        // entry is a spinner set to item 1.
        typeAndSave(FoodDiary.class, R.id.breakfastEdit);
        typeAndSave(Adherence.class, R.id.meal1Edit);
        // as CompVideosRecord.addVideoToUnuploaded queues a kept recording
        File video = new File(app.getExternalFilesDir(null), "PTDCompVideos/compVideo12c3.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), "video".getBytes("UTF-8"));
        files.writeMapToFile(map("exercise_id", "12", "filePath", video.getPath(), "rtype", "uploadCompVideo", "uid", "3",
                "cuid", "3", "truid", "1", "token", new PTDUser(app).getToken(), "saveAttempts", "1",
                "mapFilename", "compVideo12c3"), "compVideo12c3");
        files.addToSavedArrayNoDuplicate("compVideo12c3", "compVidsLater");
        File photo = new File(app.getExternalFilesDir(null), "progress1.jpg");
        Files.write(photo.toPath(), "photo".getBytes("UTF-8"));
        Robolectric.buildActivity(ProgressPhotoSheet.class).setup().get().queuePhoto(photo.getPath());
        // Expects 2 entries in recordsToServer and exactly 1 in each other queue before going
        // online.
        for (String queue : QUEUES) {
            assertEquals(queue, queue.equals("recordsToServer") ? 2 : 1, files.loadArray(queue).length);
        }

        TestServer.setOnline(app, true);
        // Calling onHandleIntent directly runs the whole send on the test thread, so the checks
        // below see its finished result.
        Robolectric.buildService(SaveService.class).create().get().onHandleIntent(new Intent(app, SaveService.class));
        for (String queue : QUEUES) {
            assertEquals(queue, 0, files.loadArray(queue).length);
        }
        // Once sent, no queued map file with the .ser ending may be left in the files directory.
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.endsWith(".ser")).length);
        String results = post("getResults", "exerciseId", "12");
        assertTrue(results, results.contains("72.5") && results.contains("Queued note"));
        assertTrue(post("food", "food_diary_id", "1").contains("Queued breakfast"));
        // The chart comes back as a JSON string inside the JSON reply, so its quotes are escaped;
        // the spinner's item 1 is stored as "X".
        assertTrue(post("adherence", "adherance_chart_id", "1").contains("\\\"meal1\\\":\\\"X\\\""));
        // start() returns the running server without restarting it; the uploaded video must be
        // served back with the bytes written above.
        try (InputStream in = new URL(TestServer.start().baseUrl() + "/comp_videos/compVideo12c3.mp4").openStream()) {
            assertEquals("video", new String(in.readAllBytes(), "UTF-8"));
        }
        assertTrue(post("getProgressPhotos", "truid", "1").contains("Progress Photo"));
    }

    /** A queued upload without an attempt count that keeps failing is tried three times, then dropped. */
    @Test
    public void failingUploadIsTriedThreeTimesThenDropped() throws Exception {
        // The map has no saveAttempts field, the case the test name describes.
        File photo = new File(app.getExternalFilesDir(null), "progress1.jpg");
        Files.write(photo.toPath(), "photo".getBytes("UTF-8"));
        files.writeMapToFile(map("filePath", photo.getPath(), "rtype", "uploadProgressPhoto", "mapFilename", "progress1"), "progress1");
        files.addToSavedArrayNoDuplicate("progress1", "progressPhotoLater");
        // The app is told it is online but the server is stopped, so every upload attempt fails to
        // connect.
        TestServer.setOnline(app, true);
        TestServer.stop();
        SaveService saver = Robolectric.buildService(SaveService.class).create().get();
        // The entry is still queued before the first, second and third runs; after the third
        // failure it is removed.
        for (int tries = 0; tries < 3; tries++) {
            assertEquals(1, files.loadArray("progressPhotoLater").length);
            saver.onHandleIntent(new Intent(app, SaveService.class));
        }
        assertEquals(0, files.loadArray("progressPhotoLater").length);
    }

    /** A push without a task, such as a system message, is ignored. */
    @Test
    public void aPushWithoutATaskStartsNothing() {
        // No task extra, so the receiver must start no service once the main looper has delivered
        // the broadcast.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anUpdateColoursPushStoresTheColoursAndNotifies() {
        // Sets colours as strings and notify to "1"; the checks read them back as parsed colour
        // ints from CustomColors.
        push(new Intent().putExtra("task", "update_colours").putExtra("red_color", "#112233").putExtra("green_color", "#445566")
                .putExtra("action_bar_bg", "#778899").putExtra("action_bar_text", "#000000").putExtra("background_filename_android", "")
                .putExtra("using_custom_background_android", "0").putExtra("clients_can_update_android", "1").putExtra("notify", "1"),
                UpdateColors.class);
        CustomColors colors = new CustomColors(app);
        assertEquals(Color.parseColor("#112233"), colors.getPTDRedCust());
        assertEquals(Color.parseColor("#778899"), colors.getActionBarBgColor());
        Notification shown = notifications().getNotification(UpdateColors.NOTIFICATION_ID);
        assertEquals("Colors Updated", shadowOf(shown).getContentTitle().toString());
    }

    @Test
    public void aNotificationPushPostsItsTitleAndMessageOpeningHome() {
        push(new Intent().putExtra("task", "notification").putExtra("title", "Session moved").putExtra("message", "See you at 9"),
                NotificationService.class);
        Notification shown = notifications().getNotification(NotificationService.NOTIFICATION_ID);
        assertEquals("Session moved", shadowOf(shown).getContentTitle().toString());
        assertEquals("See you at 9", shadowOf(shown).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void testServicePostsItsSampleNotification() {
        // Runs the service synchronously; the sample notification is posted under id 0 with three
        // actions and opens MainActivity.
        Robolectric.buildService(TestService.class).create().get().onHandleIntent(new Intent(app, TestService.class));
        Notification shown = notifications().getNotification(0);
        assertEquals("New mail from sender@mail.example", shadowOf(shown).getContentTitle().toString());
        assertEquals(3, shown.actions.length);
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Takes alternating keys and values; the LinkedHashMap keeps their order in the post. An odd
     * count makes keysAndValues[i + 1] throw.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Opens the screen with dateSet "no", fills the second child (index 1) of the given row, and
     * saves through the date toolbar's save item, which both diary screens use.
     */
    private void typeAndSave(Class<? extends Activity> screen, int first) {
        Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("dateSet", "no")).setup().get();
        View entry = ((ViewGroup) activity.findViewById(first)).getChildAt(1);
        if (entry instanceof EditText) {
            ((EditText) entry).setText("Queued breakfast");
        } else {
            ((Spinner) entry).setSelection(1);
        }
        ((Toolbar) activity.findViewById(R.id.dateToolbar)).getMenu().performIdentifierAction(R.id.save_food_diary, 0);
    }

    /** The device delivers the push to the app's receiver; the service it starts then runs. */
    private void push(Intent message, Class<?> service) {
        // Idling the main looper delivers the ordered broadcast so the receiver has started its
        // service before it is read.
        app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Only UpdateColors and NotificationService are run here; the service is built from the
        // started intent so its extras reach onHandleIntent.
        if (service == UpdateColors.class) {
            Robolectric.buildService(UpdateColors.class, started).create().get().onHandleIntent(started);
        } else {
            Robolectric.buildService(NotificationService.class, started).create().get().onHandleIntent(started);
        }
    }

    /**
     * The shadow keeps posted notifications by id, which the tests read with getNotification.
     */
    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Posts as Cathy with today's date, day and month without leading zeros (5 and 3 for 5 March),
     * plus one extra key and value.
     */
    private String post(String rtype, String key, String value) {
        Date now = new Date();
        return files.postToServer(map("rtype", rtype, "token", new PTDUser(app).getToken(), "uid", "3", "cuid", "3", "truid", "1",
                "day", new SimpleDateFormat("d").format(now), "month", new SimpleDateFormat("M").format(now),
                "year", new SimpleDateFormat("yyyy").format(now), key, value));
    }
}
