/*
 * Robolectric tests of FileHelper's storage and reply checks. They cover string arrays kept in
 * shared preferences, which TrainerSelector reads as well, maps serialized to .ser files, plain
 * text files, error detection in replies, and postToServer with and without TestServer running.
 */
package com.taldarel;

import android.app.Application;

import com.taldarel.support.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    private Application app;
    private FileHelper files;

    @Before
    public void setUp() {
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        files = new FileHelper(app);
    }

    @Test
    public void arraysAreKeptInPrefsAsTrainerSelectorReadsThem() {
        assertEquals(0, files.loadArray("downloadedClients").length);
        files.addToSavedArrayNoDuplicate("3", "downloadedClients");
        files.addToSavedArrayNoDuplicate("4", "downloadedClients");
        // Adding "3" again is ignored, and the insertion order "3", "4" is kept.
        files.addToSavedArrayNoDuplicate("3", "downloadedClients");
        // TrainerSelector's own loadArray must read the same store FileHelper writes.
        assertArrayEquals(new String[] {"3", "4"}, new TrainerSelector().loadArray("downloadedClients", app));
        files.removeFromArray("downloadedClients", "3");
        assertArrayEquals(new String[] {"4"}, files.loadArray("downloadedClients"));
    }

    @Test
    public void mapsAndTextsAreKeptInTheFilesDirectory() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("rtype", "foodSave");
        map.put("breakfast", "Eggs");
        files.writeMapToFile(map, "foodsavelaterd1m2y2024");
        assertTrue(new File(app.getFilesDir(), "foodsavelaterd1m2y2024.ser").exists());
        assertEquals(map, files.readMapFromFile("foodsavelaterd1m2y2024"));
        // A map never written reads back as an empty map.
        assertTrue(files.readMapFromFile("nothingQueued").isEmpty());

        // A text file never written reads back as "prob".
        assertEquals("prob", files.readFromFile("PTD_food_diary_7.txt"));
        files.writeToFile("[{\"day\":\"1\"}]", "PTD_food_diary_7.txt");
        // trim lets a trailing line break added on read pass.
        assertEquals("[{\"day\":\"1\"}]", files.readFromFile("PTD_food_diary_7.txt").trim());
    }

    @Test
    public void repliesWithErrorsAndNoServer() {
        // errors holds a JSON array as a string, and an empty array counts as no errors.
        assertFalse(files.hasErrors("{\"errors\":\"[]\",\"photos\":\"[]\"}"));
        assertTrue(files.hasErrors("{\"errors\":\"[\\\"device_problem\\\"]\"}"));
        // The "noInternet" reply counts as an error too.
        assertTrue(files.hasErrors("noInternet"));

        Map<String, String> auth = new LinkedHashMap<>();
        auth.put("rtype", "auth");
        auth.put("email", "nobody@example.com");
        auth.put("password", "x");
        // Unknown credentials still get a reply, with user_id "0".
        assertTrue(files.postToServer(auth).contains("\"user_id\":\"0\""));
        TestServer.stop();
        // With the server stopped, postToServer returns "noInternet" instead of a reply.
        assertEquals("noInternet", files.postToServer(auth));
    }
}
