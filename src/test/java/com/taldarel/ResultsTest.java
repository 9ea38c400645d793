/*
 * Tests the results screens against the seeded server: exercise 12's chart with a date range, the
 * choice of left and right axis, the notes and records tab, and the cached copy shown offline.
 * They also cover the tracking sheet's rows, its body-fat calculation and save, and a record that
 * lacks one set. The static helpers open ResultsMain the way a program row does and wait until its
 * rotator is gone and the chart fragment has a view. They read the chart's data by reflection and
 * drive the date and axis dialogs by taking the latest dialog and idling the main looper. ask
 * posts straight to the server as the signed-in user, acting for client 3 and trainer 1.
 */
package com.taldarel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private Context context;

    @Before
    public void setUp() {
        TestServer.reset();
        context = RuntimeEnvironment.getApplication();
        TestServer.signIn(context, "cathy@client.example", "cathy123", 3, 1);
    }

    /** Job 8: chart with data, a date range, left and right axis, notes and records tabs, offline from the cache. */
    @Test
    public void resultsChartRangeAxesTabsAndOfflineCache() {
        // Without a range the chart holds all five seeded entries, weight first and reps second.
        ResultsMain results = openResults("12");
        LineData data = chartData(results);
        assertEquals("Weight kg", data.getDataSets().get(0).getLabel());
        assertEquals("Reps reps", data.getDataSets().get(1).getLabel());
        assertEquals(5, data.getDataSets().get(0).getEntries().size());

        ResultsChartFragment chart = results.resultsChartFragment;
        // The date item opens a picker for the start date; confirming it opens one for the end
        // date.
        chart.chartToolbar.getMenu().performIdentifierAction(R.id.choose_date, 0);
        pickDate(daysAgo(15));
        pickDate(daysAgo(0));
        // From 15 days ago to today only 3 of the 5 entries remain.
        assertEquals(3, chartData(results).getDataSets().get(0).getEntries().size());

        // Recordset 1 (reps) goes to the left axis and recordset 0 (weight) to the right, so the
        // two data sets swap order and weight depends on the RIGHT axis, still inside the chosen
        // range.
        pickAxis(chart, R.id.pickYAxisLeft, 1);
        pickAxis(chart, R.id.pickYAxisRight, 0);
        LineDataSet left = chartData(results).getDataSets().get(0);
        LineDataSet right = chartData(results).getDataSets().get(1);
        assertEquals("Reps reps", left.getLabel());
        assertEquals("Weight kg", right.getLabel());
        assertEquals(YAxis.AxisDependency.RIGHT, right.getAxisDependency());
        assertEquals(3, right.getEntries().size());

        ((TabLayout) results.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = TestServer.visibleTexts(results);
        assertTrue(texts.toString(), texts.contains("Felt strong today."));
        assertTrue(texts.contains("Lower back a bit tight on the last set."));
        assertTrue(texts.toString(), texts.contains("Weight: 62.5 kg"));

        // A new screen opened offline must draw its chart and notes from the cache; its reps set
        // has all 5 entries, so the range picked above is not carried over.
        TestServer.setOnline(context, false);
        ResultsMain offline = openResults("12");
        assertEquals(5, chartData(offline).getDataSets().get(1).getEntries().size());
        assertTrue(TestServer.visibleTexts(offline).contains("Felt strong today."));
    }

    /** Job 9: one row per item of the client's sheet, the body-fat calculation, a save that reaches the server. */
    @Test
    public void trackingSheetRowsBodyFatAndSave() throws Exception {
        ResultsTrackingSheet sheet = openSheet();
        List<String> names = new ArrayList<>();
        // Every child of contentView is an ExerciseView, one per item of the sheet, in the
        // server's order.
        for (int i = 0; i < sheet.contentView.getChildCount(); i++) {
            names.add(((ExerciseView) sheet.contentView.getChildAt(i)).exerciseName.getText().toString());
        }
        assertEquals(Arrays.asList("Body Fat", "Resting Heart Rate", "Back Squat", "Sled Push", "Band Pull Apart"), names);

        ExerciseView bodyFat = (ExerciseView) sheet.contentView.getChildAt(0);
        // Set 109 shows the stored body-fat value until new measurements are typed.
        assertEquals("23.4", text(bodyFat, 109));
        type(bodyFat, "70", "10", "12", "15", "11", "20", "14", "18");
        String percentage = text(bodyFat, 109);
        assertNotEquals("23.4", percentage);
        // Sets 110 and 111 split the typed weight of 70, so their sum must be 70 within 0.11 for
        // rounding.
        assertEquals(70.0, Double.parseDouble(text(bodyFat, 110)) + Double.parseDouble(text(bodyFat, 111)), 0.11);

        bodyFat.resultsToolbar.getMenu().performIdentifierAction(R.id.saveResults, 0);
        // The save is finished once no record save is left in progress.
        assertTrue(TestServer.idleUntil(() -> sheet.savingRecordsInProgress == 0));
        JSONObject reply = ask("rtype", "getResults", "extraId", "1");
        // The newest record comes first; its records field is a JSON string keyed by set id, so
        // 109 must hold the percentage shown and 101 the weight.
        JSONObject newest = new JSONObject(new JSONArray(reply.getString("records")).getJSONObject(0).getString("records"));
        assertEquals(percentage, newest.getJSONObject("109").getString("record"));
        assertEquals("70", newest.getJSONObject("101").getString("record"));
    }

    /** ExerciseView's body-fat rule: by sex and age; no sex leaves the outputs as they were. */
    @Test
    public void bodyFatCalculationBySexAndAge() throws Exception {
        ExerciseView bodyFat = (ExerciseView) openSheet().contentView.getChildAt(0);
        // Each case is sex, age, then the expected sets 109, 110 and 111; 14.2 + 55.8, 10.3 + 59.7
        // and 12 + 58 each give the weight of 70.
        String[][] cases = {{"f", "30", "20.3", "14.2", "55.8"}, {"m", "30", "14.8", "10.3", "59.7"},
                {"m", "50", "17.1", "12", "58"}};
        for (String[] c : cases) {
            bodyFat.setPresetId("bf", new JSONObject().put("sex", c[0]).put("dob", bornYearsAgo(Integer.parseInt(c[1]))));
            type(bodyFat, "70", "10", "12", "15", "11", "20", "14", "18");
            assertEquals(c[0] + c[1], Arrays.asList(c[2], c[3], c[4]),
                    Arrays.asList(text(bodyFat, 109), text(bodyFat, 110), text(bodyFat, 111)));
        }
        // An empty sex leaves the outputs of the previous case (m, 50), even though the weight is
        // now 90.
        bodyFat.setPresetId("bf", new JSONObject().put("sex", "").put("dob", "0"));
        type(bodyFat, "90", "20", "20", "20", "20", "20", "20", "20");
        assertEquals(Arrays.asList("17.1", "12", "58"), Arrays.asList(text(bodyFat, 109), text(bodyFat, 110), text(bodyFat, 111)));
        // No birth date at all counts as missing too.
        bodyFat.setPresetId("bf", new JSONObject().put("sex", "m"));
        type(bodyFat, "80", "20", "20", "20", "20", "20", "20", "20");
        assertEquals(Arrays.asList("17.1", "12", "58"), Arrays.asList(text(bodyFat, 109), text(bodyFat, 110), text(bodyFat, 111)));
    }

    /** A record with no entry for one set (one added after it) and no save time is still listed, that set blank, and charted. */
    @Test
    public void recordMissingASetIsListedBlankAndCharted() throws Exception {
        ResultsMain results = openResults("12");
        JSONObject reply = ask("rtype", "getResults", "exerciseId", "12");
        JSONArray records = new JSONArray(reply.getString("records"));
        JSONObject entries = new JSONObject(records.getJSONObject(0).getString("records"));
        // Drops set 2 from the newest record and blanks its save time before feeding the altered
        // reply to updateUI.
        entries.remove("2");
        records.getJSONObject(0).put("records", entries.toString()).put("save_time", "");
        results.updateUI(reply.put("records", records.toString()).toString());
        ((TabLayout) results.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, results.resultsRecordsFragment.recordsHolder.getChildCount());
        // The missing set is shown with an empty value, hence two spaces between "Reps:" and
        // "reps".
        assertTrue(TestServer.visibleTexts(results).contains("Reps:  reps"));
        assertEquals(5, chartData(results).getDataSets().get(0).getEntries().size());
    }

    /** Opens the results of one of Cathy's exercises as a program row does, and waits for the chart. */
    static ResultsMain openResults(String exerciseId) {
        // The extras are those a program row sends: the exercise id, its type and that it has
        // recordsets.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsMain.class).putExtra("backTo", "prog").putExtra("theId", exerciseId)
                .putExtra("extraExerciseType", "exerciseId").putExtra("title", "Results").putExtra("hasRecordsets", "has");
        ResultsMain results = Robolectric.buildActivity(ResultsMain.class, intent).setup().get();
        assertTrue(TestServer.idleUntil(() -> results.progressRotator.getVisibility() == View.GONE
                && results.resultsChartFragment.getView() != null));
        return results;
    }

    static LineData chartData(ResultsMain results) {
        // The chart's data is read from its mData field by reflection.
        return ReflectionHelpers.getField(results.resultsChartFragment.chartHolder, "mData");
    }

    static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    /** Sets the date on the date picker that is showing and taps its OK button. */
    static void pickDate(Calendar c) {
        // Only valid while a DatePickerDialog is the latest dialog shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickAxis(ResultsChartFragment chart, int itemId, int recordset) {
        chart.chartToolbar.getMenu().performIdentifierAction(itemId, 0);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The position clicked is the recordset index in the axis list.
        dialog.getListView().performItemClick(null, recordset, recordset);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ResultsTrackingSheet openSheet() {
        // Gives user 3 tracking sheet 1, then waits until all five rows are built.
        context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).edit().putInt("RTIdForUser3", 1).commit();
        ResultsTrackingSheet sheet = Robolectric.buildActivity(ResultsTrackingSheet.class).setup().get();
        assertTrue(TestServer.idleUntil(() -> sheet.contentView.getChildCount() == 5));
        return sheet;
    }

    private static String text(ExerciseView row, int setId) {
        return ((EditText) row.findViewById(setId)).getText().toString();
    }

    /** Types the weight and the seven skinfolds (sets 101 to 108) of the body-fat row. */
    private static void type(ExerciseView row, String... values) {
        // Values fill sets 101, 102 and so on in order; fewer values leave the later sets as they
        // were.
        for (int i = 0; i < values.length; i++) {
            ((EditText) row.findViewById(101 + i)).setText(values[i]);
        }
    }

    /**
     * Day 1 of the current month, years back, so this month's birthday has passed and the age is
     * exactly years; returns Unix seconds.
     */
    private static int bornYearsAgo(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return (int) (c.getTimeInMillis() / 1000L);
    }

    /** Asks the server directly, as the signed-in user for Cathy. */
    static JSONObject ask(String... pairs) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PTDUser user = new PTDUser(context);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", Integer.toString(user.getUserId()));
        params.put("token", user.getToken());
        params.put("cuid", "3");
        params.put("truid", "1");
        // The pairs are added after the fixed fields, so a pair with the same key replaces one of
        // them.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return new JSONObject(new FileHelper(context).postToServer(params));
    }
}
