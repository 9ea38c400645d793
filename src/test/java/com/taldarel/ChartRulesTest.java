/*
 * Robolectric tests of the results chart. Each test signs in as client 3 of trainer 1, opens one
 * exercise's results through the ResultsTest helpers, and reads the chart's line data straight out
 * of the chart holder by reflection. The tests check axis bounds and formatting, how a picked date
 * range filters records, how the chart behaves when a refresh brings no records, and how many
 * records it takes to draw. Any records a test needs are saved on the server through saveReps
 * before the results screen is opened, so the screen finds them when it fetches.
 */
package com.taldarel;

import android.view.View;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {

    /**
     * Reset runs before sign-in so each test starts from the same server state, and records saved
     * by an earlier test's saveReps are gone.
     */
    @Before
    public void setUp() {
        TestServer.reset();
        // The charts below read this client's records.
        TestServer.signIn(RuntimeEnvironment.getApplication(), "cathy@client.example", "cathy123", 3, 1);
    }

    /** The axes span the records with 10% room and show the records' decimals; time sets (units_id 3) show as times. */
    @Test
    public void axisRangeDecimalsAndTimeLabels() {
        // Exercise 12 shows weight on the left axis and reps on the right.
        ResultsChartFragment squat = ResultsTest.openResults("12").resultsChartFragment;
        YAxis left = squat.chartHolder.getAxisLeft();
        YAxis right = squat.chartHolder.getAxisRight();
        assertEquals(59f, left.getAxisMinValue(), 0f);
        assertEquals(71f, left.getAxisMaxValue(), 0f);
        // 62.5 keeps its single decimal, so the left axis formatter does not round weights to
        // whole numbers.
        assertEquals("62.5", left.getValueFormatter().getFormattedValue(62.5f, left));
        assertEquals(5f, right.getAxisMinValue(), 0f);
        assertEquals(9f, right.getAxisMaxValue(), 0f);
        // A whole 7 still prints as "7.0", so the right axis also shows one decimal place.
        assertEquals("7.0", right.getValueFormatter().getFormattedValue(7f, right));
        LineDataSet weight = chartData(squat).getDataSets().get(0);
        // The data set's own formatter labels the points: the first weight entry, 60, prints as
        // "60.0". The viewport argument is passed as null.
        assertEquals("60.0", weight.getValueFormatter().getFormattedValue(60f, weight.getEntries().get(0), 0, null));

        ResultsChartFragment plank = ResultsTest.openResults("20").resultsChartFragment;
        YAxis timeAxis = plank.chartHolder.getAxisLeft();
        // Exercise 20 is a time set, so its left axis holds seconds.
        assertEquals(41f, timeAxis.getAxisMinValue(), 0f);
        assertEquals(84f, timeAxis.getAxisMaxValue(), 0f);
        // 65 seconds print as "1m 5s": whole minutes first, then the seconds left over.
        assertEquals("1m 5s", timeAxis.getValueFormatter().getFormattedValue(65f, timeAxis));
        // With only a time series there is no second axis, so the right one is off.
        assertFalse(plank.chartHolder.getAxisRight().isEnabled());
        LineDataSet time = chartData(plank).getDataSets().get(0);
        assertEquals("1m 20s", time.getValueFormatter().getFormattedValue(80f, time.getEntries().get(0), 0, null));
    }

    /** A picked range with no records in it gives no x labels and no lines. */
    @Test
    public void pickedRangeWithoutRecordsBuildsNoLabels() {
        ResultsChartFragment chart = ResultsTest.openResults("12").resultsChartFragment;
        // Running choose_date through the menu takes the same path as a tap. The two pickDate
        // calls that follow give the start day and then the end day.
        chart.chartToolbar.getMenu().performIdentifierAction(R.id.choose_date, 0);
        ResultsTest.pickDate(ResultsTest.daysAgo(5));
        ResultsTest.pickDate(ResultsTest.daysAgo(0));
        LineData data = chartData(chart);
        // Five days ago through today holds no records of this exercise, so the x labels and the
        // entries are both empty.
        assertEquals(0, data.getXVals().length);
        assertEquals(0, data.getEntryCount());
    }

    /** When a refresh brings no records, the axis still offered draws nothing. */
    @Test
    public void axisPickedAfterTheRecordsAreGoneDrawsNothing() throws Exception {
        ResultsMain results = ResultsTest.openResults("12");
        // The refresh reply is the getResults reply with its records replaced by an empty array,
        // fed straight to updateUI.
        results.updateUI(ResultsTest.ask("rtype", "getResults", "exerciseId", "12").put("records", "[]").toString());
        // The axis menu still offers its first choice. Picking it must build an empty chart rather
        // than fail on the missing records.
        ResultsTest.pickAxis(results.resultsChartFragment, R.id.pickYAxisLeft, 0);
        assertEquals(0, chartData(results.resultsChartFragment).getXVals().length);
    }

    /** Picked days count whole: a record just after the start day's midnight and one late on the end day are in range. */
    @Test
    public void pickedDaysRunFromMidnightToMidnight() throws Exception {
        // The three records fall at 00:30 three days ago, at noon two days ago and at 23:30
        // yesterday. The first and last sit half an hour inside the edges of the picked days.
        saveReps(at(3, 0, 30), "10");
        saveReps(at(2, 12, 0), "12");
        saveReps(at(1, 23, 30), "15");
        ResultsChartFragment chart = ResultsTest.openResults("15").resultsChartFragment;
        chart.chartToolbar.getMenu().performIdentifierAction(R.id.choose_date, 0);
        ResultsTest.pickDate(ResultsTest.daysAgo(3));
        ResultsTest.pickDate(ResultsTest.daysAgo(1));
        // All three count, so the range starts at midnight of the first day and ends at midnight
        // after the last day.
        assertEquals(3, chartData(chart).getEntryCount());
    }

    /** Two records are not enough for a chart: the message shows; a third record draws it. */
    @Test
    public void tooFewRecordsShowNotEnoughMessage() throws Exception {
        saveReps(ResultsTest.daysAgo(3), "10");
        saveReps(ResultsTest.daysAgo(2), "12");
        ResultsMain results = ResultsTest.openResults("15");
        ResultsChartFragment chart = results.resultsChartFragment;
        // Two records hide the chart layout and show the message in its place.
        assertEquals(View.GONE, chart.chartLayout.getVisibility());
        assertTrue(TestServer.visibleTexts(results).contains("Not enough records to draw a chart"));

        saveReps(ResultsTest.daysAgo(1), "15");
        // The results are opened again so the chart is built from the three records now stored.
        chart = ResultsTest.openResults("15").resultsChartFragment;
        assertEquals(View.VISIBLE, chart.chartLayout.getVisibility());
        assertEquals(View.GONE, chart.noDataMessage.getVisibility());
        assertEquals(3, chartData(chart).getEntryCount());
    }

    /**
     * Reads the chart's mData field by reflection, which ties these tests to the chart library's
     * internal field name.
     */
    private static LineData chartData(ResultsChartFragment chart) {
        return org.robolectric.util.ReflectionHelpers.getField(chart.chartHolder, "mData");
    }

    /**
     * Only hour and minute are set; every other field keeps the value daysAgo gave it.
     */
    private static Calendar at(int daysAgo, int hour, int minute) {
        Calendar c = ResultsTest.daysAgo(daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /** A Push Up (exercise 15, set 3) record saved on the server at the given time. */
    private static void saveReps(Calendar when, String reps) throws Exception {
        // The server takes whole seconds; integer division turns 90,500 ms into 90.
        long saveTime = when.getTimeInMillis() / 1000L;
        // Asserting success here makes a rejected save fail at the save itself, not later at an
        // entry count.
        assertEquals("success", ResultsTest.ask("rtype", "saveTrackingRecord", "save_time", Long.toString(saveTime),
                "date", "", "entry_id", "0", "exercise_id", "15", "extra_id", "0", "type", "exercise", "set_id", "3",
                "record", reps, "save_phase_id", "0").getString("status"));
    }
}
