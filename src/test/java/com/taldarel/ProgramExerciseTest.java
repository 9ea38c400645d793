/*
 * Tests the workout screen and the single-exercise screen for a signed-in client. It covers what a
 * scheduled workout shows, saving records and notes online and queuing them offline, and the links
 * to notes, charts, comparison videos and local video copies. openProgram sets program 1, a
 * workout number and an event in PTDUser before building ShowProgram, then waits for the expected
 * number of rows. Online saves are checked through saved, which asks the server directly with
 * postToServer. Offline saves are checked through assertQueued, which looks for the .ser map file
 * and for its name in the recordsToServer list.
 */
package com.taldarel;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 (ShowProgram) and 7 (ShowExercise) as cathy (client 3) of trainer tara (1). */
@RunWith(RobolectricTestRunner.class)
public class ProgramExerciseTest {
    private Application context;
    private PTDUser user;

    @Before
    public void setUp() {
        TestServer.reset();
        context = RuntimeEnvironment.getApplication();
        TestServer.signIn(context, "cathy@client.example", "cathy123", 3, 1);
        user = new PTDUser(context);
    }

    @Test
    public void programShowsScheduledWorkoutWithOverridesAndSavesFromARow() throws Exception {
        // With event 108 the screen shows Sets: 5 and no Conditioning section. With event 101, in
        // the next test, B1 shows Sets: 4.
        ShowProgram program = openProgram(user, 0, 108, 6);
        List<String> texts = TestServer.visibleTexts(program);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Warm Up", "Strength", "A1", "A2", "B1", "B2",
                "Push Up", "Plank", "Back Squat", "Sled Push", "Sets: 5", "Reps: 5", "Intensity: 80%")));
        assertFalse(texts.contains("Conditioning"));
        assertFalse(texts.contains("Sets: 4"));

        // Child 0 of programHolder is the Warm Up section header. Its toolbar's view_note item
        // opens the section note in InstNut.
        Toolbar warmUp = program.programHolder.getChildAt(0).findViewById(R.id.sectToolbar);
        warmUp.getMenu().performIdentifierAction(R.id.view_note, 0);
        Intent note = shadowOf(program).getNextStartedActivity();
        assertEquals(InstNut.class.getName(), note.getComponent().getClassName());
        assertTrue(note.getStringExtra("data").contains("mobility"));

        // A1 (Push Up, set 3): a record and a note saved online reach the server.
        ExerciseView pushUp = row(program, "A1");
        // The more arrow expands the row so that its record fields exist. The field is then found
        // by its numeric view id.
        pushUp.moreArrow.performClick();
        ((EditText) pushUp.findViewById(3)).setText("21");
        pushUp.notesEditText.setText("Felt easy");
        pushUp.resultsToolbar.getMenu().performIdentifierAction(R.id.saveResults, 0);
        // Waits until both the record and the note are on the server and the progress rotator is
        // hidden, so the next check sees the updated row.
        assertTrue(TestServer.idleUntil(() -> saved("15").contains("\"record\":\"21\"")
                && saved("15").contains("Felt easy") && program.progressRotator.getVisibility() == View.GONE));
        assertTrue(TestServer.visibleTexts(program).contains("Reps: 21 reps"));

        // Offline the same save is queued for SaveService.
        TestServer.setOnline(context, false);
        ((EditText) pushUp.findViewById(3)).setText("23");
        pushUp.notesEditText.setText("Queued note");
        pushUp.resultsToolbar.getMenu().performIdentifierAction(R.id.saveResults, 0);
        // The queued names end in today's date as yyyyMMdd. today() rebuilds that date so the
        // expected names match on any day.
        assertQueued("recmaps3e1001exercise0d" + today(), "record", "23");
        assertQueued("notemape1001exercise0d" + today(), "content", "Queued note");
        assertEquals("The records will be saved when you are back online", ShadowToast.getTextOfLatestToast());

        // Play on B1 opens ShowExercise with the overridden prescription.
        row(program, "B1").playExercise.performClick();
        Intent play = shadowOf(program).getNextStartedActivity();
        assertEquals(ShowExercise.class.getName(), play.getComponent().getClassName());
        assertEquals("12", play.getStringExtra("exerciseId"));
        assertEquals("1003", play.getStringExtra("entryId"));
        assertEquals("5", play.getStringExtra("sets"));
        assertEquals("&lt;p&gt;Heavier today: five sets of five.&lt;/p&gt;", play.getStringExtra("note"));
        assertEquals(2, new JSONArray(play.getStringExtra("recordsetsJSON")).length());
    }

    @Test
    public void exerciseShowsVideoNotePrescriptionAndSavesRecords() throws Exception {
        ShowProgram program = openProgram(user, 0, 101, 6);
        row(program, "B1").playExercise.performClick();
        Intent intent = shadowOf(program).getNextStartedActivity();
        ShowExercise exercise = Robolectric.buildActivity(ShowExercise.class, intent).setup().get();
        VideoView video = exercise.findViewById(R.id.videoView);
        // With no local copy, the video streams from the test server's base URL.
        assertEquals(TestServer.start().baseUrl() + "/vd12mlow.mp4", shadowOf(video).getVideoURIString());
        assertEquals("Sit back and keep your chest up.", exercise.noteView.getText().toString().trim());
        ExerciseView view = (ExerciseView) exercise.scrollInside.getChildAt(0);
        view.moreArrow.performClick();
        List<String> texts = TestServer.visibleTexts(exercise);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Loading video...", "Sets: 4", "Reps: 8",
                "Tempo: 3010", "Rest: 90s", "Intensity: 75%", "Weight: 70 kg", "Reps: 6 reps")));

        ((EditText) view.findViewById(1)).setText("72.5");
        ((EditText) view.findViewById(2)).setText("5");
        view.notesEditText.setText("New best");
        view.resultsToolbar.getMenu().performIdentifierAction(R.id.saveResults, 0);
        assertTrue(TestServer.idleUntil(() -> saved("12").contains("\"record\":\"72.5\"")
                && saved("12").contains("\"record\":\"5\"") && saved("12").contains("New best")));

        // Offline, the save goes to the queue instead of the server.
        TestServer.setOnline(context, false);
        ((EditText) view.findViewById(1)).setText("75");
        view.resultsToolbar.getMenu().performIdentifierAction(R.id.saveResults, 0);
        assertQueued("recmaps1e1003exercise0d" + today(), "record", "75");

        // drawChart opens ResultsMain for exercise 12, with the hasRecordsets extra marking that
        // records exist.
        view.resultsToolbar.getMenu().performIdentifierAction(R.id.drawChart, 0);
        Intent results = shadowOf(exercise).getNextStartedActivity();
        assertEquals(ResultsMain.class.getName(), results.getComponent().getClassName());
        assertEquals("12", results.getStringExtra("theId"));
        assertEquals("has", results.getStringExtra("hasRecordsets"));

        // videoToggle opens the recorder while no comparison video exists, and it opens the player
        // once compVideo12c3.mp4 is in PTDCompVideos. The file is created empty because only its
        // existence matters.
        view.resultsToolbar.getMenu().performIdentifierAction(R.id.videoToggle, 0);
        assertEquals(CompVideosRecord.class.getName(), shadowOf(exercise).getNextStartedActivity().getComponent().getClassName());
        File comp = new File(context.getExternalFilesDir(null), "PTDCompVideos/compVideo12c3.mp4");
        comp.getParentFile().mkdirs();
        assertTrue(comp.createNewFile());
        view.resultsToolbar.getMenu().performIdentifierAction(R.id.videoToggle, 0);
        Intent play = shadowOf(exercise).getNextStartedActivity();
        assertEquals(CompVideosPlay.class.getName(), play.getComponent().getClassName());
        assertEquals("12", play.getStringExtra("exerciseId"));

        // A saved copy in PTDVideos is played instead of the stream.
        File copy = new File(context.getExternalFilesDir(null), "PTDVideos/vd12mlow.mp4");
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        ShowExercise again = Robolectric.buildActivity(ShowExercise.class, intent).setup().get();
        assertEquals(copy.getPath(), shadowOf((VideoView) again.findViewById(R.id.videoView)).getVideoPath());
    }

    /** ShowProgram for a workout of program 1 and a scheduled event, once it shows that many rows. */
    static ShowProgram openProgram(PTDUser user, int workout, int eventId, int children) {
        // These values go into PTDUser because ShowProgram is built without extras and reads them
        // from there.
        user.setProgramId(1);
        user.setProgramNumber(workout);
        user.setEventId(eventId);
        ShowProgram program = Robolectric.buildActivity(ShowProgram.class).setup().get();
        // The row count is the wait condition, so callers pass how many children the workout
        // shows: 6 in both tests.
        assertTrue(TestServer.idleUntil(() -> program.programHolder.getChildCount() == children));
        return program;
    }

    /**
     * Only ExerciseView children are compared, so section headers are skipped. Rows are matched by
     * their number-letter label, such as A1.
     */
    static ExerciseView row(ShowProgram program, String numLet) {
        for (int i = 0; i < program.programHolder.getChildCount(); i++) {
            View child = program.programHolder.getChildAt(i);
            if (child instanceof ExerciseView && numLet.equals(((ExerciseView) child).getNumberLetter())) {
                return (ExerciseView) child;
            }
        }
        throw new AssertionError("no row " + numLet);
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * A queued save must exist as name.ser in the app's private files, with its map holding the
     * value under key. Its name must also be listed in recordsToServer.
     */
    private void assertQueued(String name, String key, String value) {
        FileHelper files = new FileHelper(context);
        assertTrue(context.getFileStreamPath(name + ".ser").exists());
        assertEquals(value, files.readMapFromFile(name).get(key));
        assertTrue(Arrays.asList(files.loadArray("recordsToServer")).contains(name));
    }

    /** What the server now holds for an exercise of client 3 (asked directly): newest save's records, then notes. */
    private String saved(String exerciseId) {
        // LinkedHashMap keeps the parameters in the order they are put. cuid 3 and truid 1 match
        // the sign-in done in setUp.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("rtype", "getResults");
        params.put("uid", Integer.toString(user.getUserId()));
        params.put("token", user.getToken());
        params.put("exerciseId", exerciseId);
        params.put("cuid", "3");
        params.put("truid", "1");
        try {
            JSONObject reply = new JSONObject(new FileHelper(context).postToServer(params));
            // records is a JSON array stored as a string, and its first element's records string
            // is joined with notes so that one contains check covers both. A failed request
            // returns an empty string, which simply makes those checks false.
            return new JSONArray(reply.getString("records")).getJSONObject(0).getString("records") + reply.getString("notes");
        } catch (Exception e) {
            return "";
        }
    }
}
