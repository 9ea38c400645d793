/*
 * Covers signing in and out under Robolectric. This includes the splash screen's delay and
 * folders, how Authenticate routes clients with one or two trainers and how it routes trainers,
 * the failure toasts, the trainer's client picker online and offline, and logging out from several
 * screens. Activities are built with Robolectric, and the next started intent is awaited through
 * next. PTDUser and the com.taldarel preferences are then read back to check what sign-in stored.
 * setUp resets the test server and sets the online state before each test. Some tests then call
 * TestServer.signIn to start already signed in instead of using the login form.
 */
package com.taldarel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * This same text is expected both for a wrong password and for an empty email field.
     */
    private static final String NO_USER = "Sorry, there is no user for that email and password. Please check your details and try again.";
    private Application app;

    @Before
    public void setUp() {
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Online is set on every run because several tests switch it off partway through.
        TestServer.setOnline(app, true);
    }

    @Test
    public void splashMakesTheVideoFoldersAndOpensLoginAfterThreeSeconds() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(new File(app.getExternalFilesDir(null), "PTDVideos/.nomedia").isFile());
        assertTrue(new File(app.getExternalFilesDir(null), "PTDCompVideos").isDirectory());
        // Idling 2900 ms and then 200 ms more brackets the three-second delay: nothing is started
        // before it, and Authenticate is started after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Authenticate.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void clientWithOneTrainerLogsInToHomeAndIsRegisteredForPush() throws Exception {
        Authenticate login = logIn(null, "cathy@client.example", "cathy123");
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        PTDUser user = new PTDUser(app);
        assertEquals(3, user.getUserId());
        assertEquals(3, user.getClientId());
        assertEquals(1, user.getTrainerId());
        assertEquals("client", user.getType());
        assertFalse(user.getToken().isEmpty());
        // Cathy's colours are her trainer Tara's
        assertEquals(0xff6a1b9a, prefs().getInt("redString", 0));
        assertEquals(0xff3e2723, prefs().getInt("actBarBgString", 0));
        assertEquals("tara_background.png", prefs().getString("backgroundFilename", ""));
        // The push registration id kept under PROPERTY_REG_ID must also have reached the server,
        // which stores it as gcm_regid on user 3's record.
        String regId = prefs().getString(Authenticate.PROPERTY_REG_ID, "");
        assertFalse(regId.isEmpty());
        assertEquals(regId, serverUser(3).getString("gcm_regid"));
    }

    @Test
    public void clientWithTwoTrainersPicksOneInADialog() throws Exception {
        Authenticate login = logIn(null, "dan@client.example", "dan123");
        // The trainer dialog appears only after the server replies, so it is awaited. No activity
        // is started until a trainer is picked.
        assertTrue(TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getWindow().getDecorView().getParent() != null); // in the window manager: shown
        ListView choices = dialog.getListView();
        assertEquals(Arrays.asList("Tara Trainer", "Sam Coach"), items(choices));
        assertNull(shadowOf(login).getNextStartedActivity());
        // Position 1 is Sam Coach, the second name listed. Picking it stores client 4 with trainer
        // 2.
        choices.performItemClick(null, 1, 1);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        PTDUser user = new PTDUser(app);
        assertEquals(4, user.getClientId());
        assertEquals(2, user.getTrainerId());
    }

    @Test
    public void trainerWithUserIdOneLogsInToTheClientPicker() {
        // A trainer's sign-in goes to TrainerSelector instead of MainActivity.
        Authenticate login = logIn(null, "tara@trainer.example", "tara123");
        assertEquals(TrainerSelector.class.getName(), next(login).getComponent().getClassName());
        PTDUser user = new PTDUser(app);
        assertEquals(1, user.getUserId());
        assertEquals(1, user.getTrainerId());
        assertEquals("trainer", user.getType());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsNoUserAndNoServerShowsTheInternetMessage() {
        Authenticate login = logIn(null, "cathy@client.example", "wrong");
        // The toast count is awaited rather than the text. Both failures show the same text, so
        // only the count proves a new toast arrived.
        assertTrue(TestServer.idleUntil(() -> ShadowToast.shownToastCount() == 1));
        assertEquals(NO_USER, ShadowToast.getTextOfLatestToast());
        logIn(login, "", "cathy123");
        assertTrue(TestServer.idleUntil(() -> ShadowToast.shownToastCount() == 2));
        assertEquals(NO_USER, ShadowToast.getTextOfLatestToast());

        // With the server stopped, valid details give the connection message. The checks after it
        // show that no screen opened, no user id was stored and the login screen stayed open.
        TestServer.stop();
        logIn(login, "cathy@client.example", "cathy123");
        assertTrue(TestServer.idleUntil(() -> ShadowToast.shownToastCount() == 3));
        assertEquals("There was a problem with your internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, new PTDUser(app).getUserId());
        assertFalse(login.isFinishing());
    }

    @Test
    public void trainerPicksAServerClientAndLaterSeesTheDownloadedOneOffline() {
        // Client 0 signs the trainer in with no client chosen.
        TestServer.signIn(app, "tara@trainer.example", "tara123", 0, 1);
        TrainerSelector picker = Robolectric.buildActivity(TrainerSelector.class).setup().get();
        // The adapter is set only when the client list arrives, so a null adapter means the list
        // is still loading.
        assertTrue(TestServer.idleUntil(() -> picker.clientSpinner.getAdapter() != null));
        assertEquals(Arrays.asList("Sam Coach", "Cathy Client", "Dan Double"), items(picker.clientSpinner.getAdapter()));
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 is Dan Double in the order asserted above, and choosing it stores client 4
        // under trainer 1.
        picker.clientSpinner.setSelection(2);
        Intent home = next(picker);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(4, new PTDUser(app).getClientId());
        assertEquals(1, new PTDUser(app).getTrainerId());

        // MainActivity acts for Dan: his data comes down and he is kept for the offline picker
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Waiting for Dan's name makes sure his data finished downloading before the test goes
        // offline.
        assertTrue(TestServer.idleUntil(() -> main.clientName.getText().toString().equals("Dan Double")));

        // Signing in again puts the trainer back with no client chosen before the offline picker
        // is built.
        TestServer.signIn(app, "tara@trainer.example", "tara123", 0, 1);
        TestServer.setOnline(app, false);
        TrainerSelector offline = Robolectric.buildActivity(TrainerSelector.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Only programs you have downloaded to your device are available offline", ShadowToast.getTextOfLatestToast());
        // Offline, the list holds only the clients downloaded earlier, which is Dan alone here.
        assertEquals(Arrays.asList("Dan Double"), items(offline.clientSpinner.getAdapter()));
    }

    @Test
    public void trainerRefreshesTrainsForHimselfAndLogsOut() {
        TestServer.signIn(app, "sam@trainer.example", "sam123", 0, 2);
        TestServer.setOnline(app, false);
        TrainerSelector picker = Robolectric.buildActivity(TrainerSelector.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing downloaded and no server, the picker has no adapter and hides the
        // my-training button.
        assertNull(picker.clientSpinner.getAdapter());
        assertEquals(View.GONE, picker.myTrainingButton.getVisibility());

        TestServer.setOnline(app, true);
        // After going back online, check_progd reloads from the server. That fills the list and
        // shows the button.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.check_progd));
        assertTrue(TestServer.idleUntil(() -> picker.clientSpinner.getAdapter() != null));
        assertEquals(Arrays.asList("Dan Double", "Eve Easy"), items(picker.clientSpinner.getAdapter()));
        assertEquals(View.VISIBLE, picker.myTrainingButton.getVisibility());

        // Training for himself stores client 2 with trainer 1.
        picker.myTrainingButton.performClick();
        assertEquals(MainActivity.class.getName(), next(picker).getComponent().getClassName());
        assertEquals(2, new PTDUser(app).getClientId());
        assertEquals(1, new PTDUser(app).getTrainerId());

        TrainerSelector again = Robolectric.buildActivity(TrainerSelector.class).setup().get();
        // Logout is checked on a freshly built picker.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertLoggedOut(again);
    }

    @Test
    public void trainersOwnTrainersAreNamedByFirstNameAndSurname() throws Exception {
        TestServer.signIn(app, "sam@trainer.example", "sam123", 0, 2);
        TrainerSelector picker = Robolectric.buildActivity(TrainerSelector.class).setup().get();
        // The reply is built in the server's shape, with trainers as a JSON string inside the
        // object. checkAddForYou can take it without a network call, and forYou then shows the
        // choice; it accepts null for its argument here.
        JSONArray two = new JSONArray().put(new JSONObject().put("user_id", "1").put("first_name", "Tara").put("surname", "Trainer"))
                .put(new JSONObject().put("user_id", "4").put("first_name", "Dan").put("surname", "Double"));
        picker.checkAddForYou(new JSONObject().put("trainers", two.toString()).toString());
        picker.forYou(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getWindow().getDecorView().getParent() != null); // in the window manager: shown
        ListView choices = dialog.getListView();
        assertEquals(Arrays.asList("Tara Trainer", "Dan Double"), items(choices));
        // Position 1 is Dan, so trainer 4 is stored and client 2 is kept.
        choices.performItemClick(null, 1, 1);
        assertEquals(4, new PTDUser(app).getTrainerId());
        assertEquals(2, new PTDUser(app).getClientId());
    }

    @Test
    public void logOutFromAScreensMenu() {
        Class<?>[] screens = {MainActivity.class, ScheduleActivity.class, FoodDiary.class};
        for (Class<?> screen : screens) {
            // The user signs in again on each pass because the previous pass logged out.
            TestServer.signIn(app, "cathy@client.example", "cathy123", 3, 1);
            // asSubclass narrows the Class<?> so that buildActivity accepts it.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
            assertLoggedOut(activity);
        }
    }

    /**
     * Reuses a given screen so that repeated attempts share its toasts and started intents, and
     * builds a new one when given null. The result of the click arrives later, so callers must
     * wait for it.
     */
    private Authenticate logIn(Authenticate login, String email, String password) {
        if (login == null) {
            login = Robolectric.buildActivity(Authenticate.class).setup().get();
        }
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    private static Intent next(Activity activity) {
        // Peeking waits without consuming, and then the get consumes, so later checks never see
        // the same intent twice.
        assertTrue(TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Logging out must open Authenticate, finish the screen and clear the user id, client id and
     * token to 0, 0 and the empty string.
     */
    private void assertLoggedOut(Activity activity) {
        assertEquals(Authenticate.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        PTDUser user = new PTDUser(app);
        assertEquals(0, user.getUserId());
        assertEquals(0, user.getClientId());
        assertEquals("", user.getToken());
    }

    private android.content.SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, and the file name must match the one the app writes.
        return app.getSharedPreferences("com.taldarel", 0);
    }

    /**
     * The spinner's and the dialog's lists are read through different types, hence two helpers.
     * Each item's toString gives the shown name.
     */
    private static List<String> items(SpinnerAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    private static List<String> items(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    static JSONObject serverUser(int id) throws Exception {
        // Reads the private db object of the server that TestServer.start returns, by reflection,
        // so stored fields can be checked directly. It returns null when no user has the id.
        JSONArray users = ((JSONObject) ReflectionHelpers.getField(TestServer.start(), "db")).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("id") == id) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }
}
