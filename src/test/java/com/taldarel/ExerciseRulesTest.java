/*
 * Robolectric tests of the rules the program screen follows: section numbers shown as letters,
 * section header titles and menu items, and rows refilled from records queued on disk. They also
 * cover per-event overrides of the prescription and ShowProgram's fallback to its cached program.
 * Programs are opened with openProgram from ProgramExerciseTest, and rows are looked up with its
 * row helper by their label such as "A1". Queued records and notes are written straight to files
 * with FileHelper before the screen opens.
 */
package com.taldarel;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.taldarel.ProgramExerciseTest.openProgram;
import static com.taldarel.ProgramExerciseTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules jobs 6 and 7 rest on: section letters, record refills, overrides, the program's fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseRulesTest {
    private Application context;
    private PTDUser user;

    @Before
    public void setUp() {
        TestServer.reset();
        context = RuntimeEnvironment.getApplication();
        TestServer.signIn(context, "cathy@client.example", "cathy123", 3, 1);
        // Created after signIn so it reads that signed-in user.
        user = new PTDUser(context);
    }

    @Test
    public void sectionNumbersBecomeLettersOfRowsAndHeaders() {
        int[] numbers = {1, 2, 26, 0};
        // Numbers map to letters from 1, so 1 gives A and 26 gives Z. Zero is expected to give A
        // as well, not a character before it.
        String[] letters = {"A", "B", "Z", "A"};
        for (int i = 0; i < numbers.length; i++) {
            Section section = new Section();
            section.setSectionNum(numbers[i]);
            assertEquals(letters[i], section.getLetter());
        }
        ShowProgram program = openProgram(user, 1, 106, 5);
        for (String[] r : new String[][] {{"A1", "Sled Push"}, {"A2", "Band Pull Apart"}, {"B1", "Plank"}}) {
            assertEquals(r[1], row(program, r[0]).exerciseName.getText().toString());
        }
        // Children 0 and 3 of programHolder are taken as section headers, with rows lying between
        // them.
        Toolbar first = program.programHolder.getChildAt(0).findViewById(R.id.sectToolbar);
        Toolbar untitled = program.programHolder.getChildAt(3).findViewById(R.id.sectToolbar);
        assertEquals("Conditioning", first.getTitle().toString());
        // A section with no title falls back to "Section " plus its letter.
        assertEquals("Section B", untitled.getTitle().toString());
        Menu menu = first.getMenu();
        assertTrue(menu.findItem(R.id.view_note).isVisible());
        assertTrue(menu.findItem(R.id.sect_rounds).isVisible());
        assertEquals("3 Rounds", menu.findItem(R.id.sect_rounds).getTitle().toString());
        // The note and rounds items are hidden for the untitled section and shown for the first.
        assertFalse(untitled.getMenu().findItem(R.id.view_note).isVisible());
        assertFalse(untitled.getMenu().findItem(R.id.sect_rounds).isVisible());
    }

    @Test
    public void queuedSavesOfTodayRefillRecordsEvenWithoutAnEarlierRecord() {
        FileHelper files = new FileHelper(context);
        String today = ProgramExerciseTest.today();
        // Yesterday is taken as 24 hours before now, in the same yyyyMMdd form appended to the
        // file names.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
        // Record files are named from set id, exercise id and day. Only today's files should
        // refill rows, so the yesterday record must not appear.
        files.writeMapToFile(map("set_id", "3", "record", "20"), "recmaps3e1001exercise0d" + today);
        files.writeMapToFile(map("content", "Queued today"), "notemape1001exercise0d" + today);
        files.writeMapToFile(map("set_id", "4", "record", "9m"), "recmaps4e1002exercise0d" + yesterday);

        // Push Up (A1) has no record on the server; every row after it must still be built.
        ShowProgram program = openProgram(user, 0, 101, 6);
        List<String> texts = TestServer.visibleTexts(program);
        String day = new SimpleDateFormat("EEE d MMM yy").format(new Date());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Reps: 20 reps", "Time: 1m 20s", "B2")));
        assertFalse(texts.contains("Time: 9m"));
        ExerciseView pushUp = row(program, "A1");
        // Either form is accepted, with or without a trailing space after the colon.
        assertTrue(texts.contains(day + ":") || texts.contains(day + ": "));
        // Input views use the set id as their view id, so set 3 is found with findViewById(3).
        assertEquals("20", ((EditText) pushUp.findViewById(3)).getText().toString());
        assertEquals("Queued today", pushUp.lastNote.getText().toString());

        // A save with every field empty sends nothing and keeps the last record on show.
        ExerciseView plank = row(program, "A2");
        ((EditText) plank.findViewById(4)).setText("");
        plank.resultsToolbar.getMenu().performIdentifierAction(R.id.saveResults, 0);
        // The rotator staying GONE and the empty recordsToServer queue show that the empty save
        // was dropped without sending or queueing.
        assertEquals(View.GONE, program.progressRotator.getVisibility());
        assertTrue(TestServer.visibleTexts(program).contains("Time: 1m 20s"));
        assertEquals(0, files.loadArray("recordsToServer").length);
    }

    /** A last record with no entry for one set keeps its other sets, and every input row is built. */
    @Test
    public void lastRecordMissingASetStillBuildsEveryInputRow() throws Exception {
        ExerciseView view = new ExerciseView(openProgram(user, 0, 101, 6));
        // time is a seconds count held in a string, and records is a JSON string nested inside the
        // object. It has an entry only for set 1.
        view.setRecordsFromJSON(new JSONObject().put("time", "1709647500").put("time_string", "Tue Mar 05 2024 02:05:00 PM")
                .put("records", "{\"1\":{\"record\":\"60\",\"record_id\":\"1\"}}"),
                new JSONArray("[{\"set_id\":\"1\",\"name\":\"Weight\",\"units\":\"kg\",\"units_id\":\"1\"},"
                        + "{\"set_id\":\"2\",\"name\":\"Reps\",\"units\":\"reps\",\"units_id\":\"2\"}]"));
        assertEquals("60", ((EditText) view.findViewById(1)).getText().toString());
        // Set 2 has no entry in the record, so its input is built but left empty.
        assertEquals("", ((EditText) view.findViewById(2)).getText().toString());
    }

    @Test
    public void overridesReplaceThePrescriptionOnlyForTheirEvent() {
        ShowProgram program = openProgram(user, 0, 101, 6);
        List<String> texts = TestServer.visibleTexts(program);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sets: 4", "Reps: 8", "Tempo: 3010", "Intensity: 75%")));
        // The override values must replace the prescription for this event, so "Sets: 5" may
        // appear nowhere.
        assertFalse(texts.contains("Sets: 5"));
        row(program, "B1").playExercise.performClick();
        Intent play = shadowOf(program).getNextStartedActivity();
        // The play screen gets the overridden set count as a string extra.
        assertEquals("4", play.getStringExtra("sets"));
        // The note is passed on still HTML-escaped, exactly as expected from the reply.
        assertEquals("&lt;p&gt;Sit back and keep your chest up.&lt;/p&gt;", play.getStringExtra("note"));
    }

    @Test
    public void programFallsBackToItsCacheAndIgnoresErrorReplies() {
        openProgram(user, 0, 101, 6);
        FileHelper files = new FileHelper(context);
        String cached = files.readFromFile("PTD_Program_1.txt");
        assertTrue(cached.contains("Strength Phase 1"));

        // A reply with errors is neither shown nor cached.
        String token = user.getToken();
        // A wrong token makes the program reply carry errors.
        user.setToken("wrong");
        ShowProgram refused = Robolectric.buildActivity(ShowProgram.class).setup().get();
        assertTrue(TestServer.idleUntil(() -> refused.progressRotator.getVisibility() == View.GONE));
        assertEquals(0, refused.programHolder.getChildCount());
        // The cache must be unchanged after the refused load.
        assertTrue("cache kept", cached.equals(files.readFromFile("PTD_Program_1.txt")));
        // The real token is restored so the later loads run as the signed-in user.
        user.setToken(token);

        // Offline, and online with no server answering, the cached program is shown.
        TestServer.setOnline(context, false);
        ShowProgram offline = Robolectric.buildActivity(ShowProgram.class).setup().get();
        // Offline, the cached program is checked without waiting, so it must already be built.
        assertEquals(6, offline.programHolder.getChildCount());
        TestServer.setOnline(context, true);
        // With the server stopped, the online load gets no answer and must still end on the cache.
        TestServer.stop();
        ShowProgram unreachable = Robolectric.buildActivity(ShowProgram.class).setup().get();
        assertTrue(TestServer.idleUntil(() -> unreachable.programHolder.getChildCount() == 6));
        assertTrue(TestServer.visibleTexts(unreachable).contains("Back Squat"));

        // Offline with nothing cached, the user is told.
        TestServer.setOnline(context, false);
        // Program 3 was never downloaded, so no cache exists for it.
        user.setProgramId(3);
        ShowProgram none = Robolectric.buildActivity(ShowProgram.class).setup().get();
        assertEquals(0, none.programHolder.getChildCount());
        assertEquals("Unable to load the program", ShadowToast.getTextOfLatestToast());
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // Keys and values alternate and keep their order. An odd count fails on pairs[i + 1] with
        // an out-of-bounds index.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
