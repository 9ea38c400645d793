/*
 * Shows one exercise of a workout as a vertical card: its number or letter, name, thumbnail, a
 * flow of prescription labels and a results section that can be opened and closed. The host passes
 * in record sets, last records and last notes as JSON. The card builds one input row per record
 * set, keeps the values in shared maps and redraws the last-results area from them. Saving,
 * playing, charting and open or close events go out through the Communicator callbacks. For the
 * "bf" preset, typing in a measurement field recomputes the body fat fields. Unsaved entries for
 * today are read back from local files by checkForSaveLaters.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.taldarel.support.FileHelper;
import com.taldarel.support.Helper;
import com.taldarel.support.TimeHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host must call setCommunicator before any click, open, close or save reaches a callback, and
 * must call setRecordsFromJSON before opening the chart or saving, because those paths read
 * recordsets.
 */
public class ExerciseView extends LinearLayout {

    // members

    // numbers & misc
    int entryId = 0;
    /**
     * The ids are parsed from strings in setEntryIdExerciseId. They go into every saved record and
     * note, and into the local file names that checkForSaveLaters reads.
     */
    int exerciseId = 0;
    /**
     * theId is filled only by openSesame and closeSesame: extraId when type is "extra", otherwise
     * exerciseId. Before either runs, getTheId returns 0.
     */
    int extraId = 0;
    int theId = 0;
    /**
     * The shown code compares type only with "extra". Any other value, including this default,
     * counts as an exercise.
     */
    String type = "exercise";
    String numLet;
    /**
     * A presetId of "bf" turns on the body fat behaviour in addNewRecordsViews. sex is compared
     * with "m" and "f", and a dob of 0 means unknown.
     */
    String presetId = "";
    String sex = "";
    int dob = 0;

    // maps
    Map<String , String > records = new HashMap<>();
    /**
     * Holds two string entries: "timestamp" in seconds since 1970, which setLastNoteDate
     * multiplies by 1000, and "noteText". The other map, records, maps a set id as a string to its
     * record text, and the display, the input fields and saving all share it.
     */
    Map<String , String > lastRecordNote = new HashMap<>();

    // booleans
    Boolean hasBottomSpace = false;
    /**
     * Tracks the open state set by slideDownResults and slideUpResults. toggleResultsSection reads
     * the holder's visibility instead, and the two always change together.
     */
    Boolean isOpen = false;
    Boolean onShowExercise = false;
    Boolean onTrackingResults = false;
    Boolean onProgram = true;

    // body fat stuff
    private final String[] bfNonSummers = { "Fat Mass", "Lean Mass", "Body Fat Percentage" };
    /**
     * Maps each record set name to its set id, which is also the view id of that set's EditText.
     * The body fat calculation looks its fields up by name through this map.
     */
    Map<String, Integer> bodyFatNameSetIds = new HashMap<>();
    List<Exception> exceptions = new ArrayList<Exception>();

    // for spacing of views in flow layout:
    int setsRepsSpacing = 30;
    /**
     * Padding in pixels: 30 on the right separates items on one flow line, and 0 at the bottom
     * adds no gap between lines.
     */
    int setsRepsLineSpacing = 0;

    // animation time
    int transitionTime = 1000; // 1 second

    /**
     * Both intents come from the host. Play sends goExercise unchanged, and getGoResultsIntent
     * adds an extra to goResults before sending it.
     */
    Intent goExercise;
    Intent goResults;

    Communicator communicator;

    // video
    String compVideoPath;
    /**
     * Both flags are compared with "1" in openVideoComp, so setCustom must have run before the
     * video item is tapped.
     */
    String custom;
    String customVid;
    String exerciseNameVar;

    // helpers
    PTDUser user;
    FileHelper fileHelper;
    TimeHelper timeHelper;
    Helper helper;
    CustomColors colors;

    // records
    JSONObject lastRecords;
    /**
     * Each entry is read for "set_id" (parsed as an int), "units", "name" and "units_id". The
     * array's order sets the order of input rows and of the last-record strings.
     */
    JSONArray recordsets;
    /**
     * Formatted by updateLastRecords whenever the record list is not empty. It is set from the
     * JSON "time_string", by saveResults, or by checkForSaveLaters.
     */
    Date lastRecordDate;

    Context mContext;

    // views
    TextView numberLetter;
    TextView exerciseName;
    ImageView exerciseThumb;
    FlowLayout flowlayout;
    ViewGroup resultsSectionHolder;
    Toolbar resultsToolbar;
    ViewGroup lastRecordHolder;
    TextView lastDate;
    FlowLayout topLastResults;
    ViewGroup topLastResultsHolder;
    FlowLayout lastResultsFlow;
    ViewGroup recordsHolder;
    EditText notesEditText;
    TextView lastNote;
    TextView lastDateNote;
    ImageView moreArrow;
    ImageView playExercise;
    TextView sets;
    TextView reps;
    TextView time;
    TextView tempo;
    TextView intensity;
    TextView rest;
    TextView todayText;
    View topLine;
    View bottomLine;
    Space bottomSpace;
    ViewGroup dimLayer;

    // constructors
    public ExerciseView(Context context) {
        // Delegates with null attributes, so code-only creation goes through the same setup.
        this(context, null);
    }

    /**
     * The layout is inflated and every child view looked up before the helper setup calls at the
     * end, because each of those helpers touches the looked-up views.
     */
    public ExerciseView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // initialize members
        mContext = context;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        timeHelper = new TimeHelper();
        helper = new Helper(mContext);
        colors = new CustomColors(context);

        // load attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExerciseViewAttributes, 0, 0);
        a.recycle();

        // set layout params
        setOrientation(LinearLayout.VERTICAL);
        // START gravity aligns children to the leading edge, which is the right edge in
        // right-to-left locales.
        setGravity(Gravity.START);

        // inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children its own children, so the findViewById
        // calls below can find them.
        inflater.inflate(R.layout.exercise_view_layout, this, true);

        numberLetter = (TextView)findViewById(R.id.numberLetter);
        exerciseName = (TextView)findViewById(R.id.exerciseName);
        exerciseThumb = (ImageView)findViewById(R.id.exerciseThumb);
        flowlayout = (FlowLayout)findViewById(R.id.flowLayout);
        // Clears any children the layout file puts in the flow, so the six labels added next are
        // its only content.
        flowlayout.removeAllViews();
        resultsSectionHolder = (ViewGroup)findViewById(R.id.resultsSectionHolder);
        resultsToolbar = (Toolbar)findViewById(R.id.resultsToolbar);
        lastRecordHolder = (ViewGroup)findViewById(R.id.lastRecordHolder);
        lastDate = (TextView)findViewById(R.id.lastDate);
        topLastResults = (FlowLayout)findViewById(R.id.topLastResults);
        topLastResultsHolder = (ViewGroup)findViewById(R.id.topLastResultsHolder);
        lastResultsFlow = (FlowLayout)findViewById(R.id.lastResultsFlow);
        recordsHolder = (ViewGroup)findViewById(R.id.recordsHolder);
        notesEditText = (EditText)findViewById(R.id.notesEditText);
        lastNote = (TextView)findViewById(R.id.lastNote);
        lastDateNote = (TextView)findViewById(R.id.lastDateNote);
        moreArrow = (ImageView)findViewById(R.id.moreArrow);
        playExercise = (ImageView)findViewById(R.id.playExercise);
        todayText = (TextView)findViewById(R.id.todayText);
        topLine = findViewById(R.id.topLine);
        bottomLine = findViewById(R.id.bottomLine);
        bottomSpace = (Space)findViewById(R.id.bottomSpace);
        dimLayer = (ViewGroup)findViewById(R.id.dimLayer);

        // Toolbar, listeners and colours are set here with the default type. setType rebuilds the
        // toolbar if the type later becomes "extra".
        addViewsToSetsRepsFlow();
        setUpToolbar();
        setMoreOnClickListener();
        setPlayOnClickListener();
        setColors();

    }

    public void setMoreOnClickListener() {
        // With focus in touch mode off, a single tap fires the click at once instead of first
        // giving the arrow focus.
        moreArrow.setFocusableInTouchMode(false);
        moreArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleResultsSection();
            }
        });
    }

    public void setPlayOnClickListener() {
        playExercise.setFocusableInTouchMode(false);
        playExercise.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever setGoExerciseIntent stored, which may be null if the host never
                // set it.
                communicator.playExercise(getGoExerciseIntent());
            }
        });
    }

    public void toggleResultsSection() {
        // Visibility is the switch: GONE opens, and any other state (VISIBLE or INVISIBLE) closes.
        if(resultsSectionHolder.getVisibility() == View.GONE) {
            openSesame();
        } else {
            closeSesame();
        }
    }

    public void setPresetId(String id, JSONObject extraClientData) {
        this.presetId = id;
        // optString gives an empty string when "sex" is absent, and performBodyFatCalculations
        // treats that as missing.
        sex = extraClientData.optString("sex");
        // A missing or empty "dob" leaves dob at 0, which the calculation treats as missing.
        dob = extraClientData.optInt("dob");
    }

    /**
     * A "time" of "0" means no earlier record. Otherwise the record values are copied into records
     * and drawn. The input rows are built in every case, so this must be called once per card,
     * since each call adds another full set of rows.
     */
    public void setRecordsFromJSON(JSONObject lastRecordsJson, JSONArray recs) {
        try {
            recordsets = recs;
            lastRecords = lastRecordsJson;

            // With an empty array, no last records are read, and addNewRecordsViews adds nothing
            // because it checks the length again.
            if(recordsets.length() > 0) {
                Boolean hasRecords = false;
                // Only a "time" that differs from "0" makes the date from "time_string" usable,
                // and so turns on the record parsing below.
                if(lastRecordsJson.optString("time") != null && !!!lastRecordsJson.optString("time").equals("0")) {
                    String lastTimeString = lastRecordsJson.optString("time_string");
                    lastRecordDate = timeHelper.scheduleDateStringToDate(lastTimeString);
                    hasRecords = true;
                }

                if(hasRecords) {
                    if(lastRecordsJson.optString("records") != null) {
                        // The "records" value is a JSON string keyed by set id. A set with no
                        // entry gives an empty string and is skipped.
                        JSONObject recordsObj = new JSONObject(lastRecordsJson.optString("records"));
                        // Walks the record sets rather than the keys of the records object, so
                        // values for set ids outside recordsets are ignored. Example: set ids 4
                        // and 7, with records {"4":"{\"record\":\"80\"}"}, store only "4" → "80".
                        for(int i = 0; i < recordsets.length(); i++) {
                            // parseInt throws on a missing or non-numeric set_id, and the catch
                            // below then ends the method, so the input rows are not built.
                            int setId = Integer.parseInt(recordsets.getJSONObject(i).optString("set_id"));
                            String setRecords = recordsObj.optString(Integer.toString(setId));
                            JSONObject recordsForSet = setRecords.isEmpty() ? null : new JSONObject(setRecords);
                            if(recordsForSet != null) {
                                String record = recordsForSet.optString("record");
                                records.put(Integer.toString(setId), record);
                            }
                        }
                        // Redraws the last-results area from the records map just filled, using
                        // lastRecordDate set above.
                        updateLastRecords();
                    }

                }

            }

            addNewRecordsViews(recs);

        } catch(Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    /**
     * Builds one "name: value units" string per record set, in array order, and looks each value
     * up in the map given. Sets with no value still appear with a blank value. When recordsets is
     * empty or the map is empty, the list comes back empty, and updateLastRecords then hides both
     * results areas.
     */
    private ArrayList<String> recordsToArrayList(Map<String , String > recmap) {
        ArrayList<String> lastRecordsList = new ArrayList<>();

        try {
            if (recordsets.length() > 0) {
                if (recmap.size() > 0) {
                    for (int i = 0; i < recordsets.length(); i++) {
                        JSONObject recordset = recordsets.getJSONObject(i);
                        int setId = Integer.parseInt(recordset.optString("set_id"));
                        String units = recordset.optString("units");
                        String name = recordset.optString("name");
                        // Keys are set ids as strings, matching how setRecordsFromJSON,
                        // saveResults and checkForSaveLaters fill the map.
                        String recVal = recmap.get(Integer.toString(setId));
                        if (recVal == null) {
                            recVal = "";
                        }
                        // Example: name "Weight", value "80", units "kg" gives "Weight: 80 kg".
                        String recordString = name + ": " + recVal + " " + units;
                        // For sets whose units are "Time", the units are dropped, because the
                        // value itself is a formatted time.
                        if (units.equals("Time")) {
                            recordString = name + ": " + recVal;
                        }
                        lastRecordsList.add(recordString);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }

        return lastRecordsList;
    }

    /**
     * Adds one horizontal row per record set to recordsHolder, made of a "name (units)" label and
     * a one-line EditText. Each EditText takes the set id as its view id, which lets
     * addLastRecords, saveResults and the body fat calculation find it later with findViewById.
     */
    private void addNewRecordsViews(JSONArray recordsets) {
        try {
            // recordsHolder stays in its layout-defined visibility when there are no sets.
            if(recordsets.length() > 0) {
                recordsHolder.setVisibility(View.VISIBLE);

                // set title textview params
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                // put a textview and edittext side by side for each set
                for (int i = 0; i < recordsets.length(); i++) {

                    // get setid, units and name
                    JSONObject recordset = recordsets.getJSONObject(i);
                    // The same parsed id is used as the view id and as the key into records and
                    // bodyFatNameSetIds, so the three stay in step.
                    int setId = Integer.parseInt(recordset.optString("set_id"));
                    String units = recordset.optString("units");
                    String name = recordset.optString("name");
                    String unitsId = recordset.optString("units_id");

                    // fill this for later
                    bodyFatNameSetIds.put(name, setId);

                    // add linearlayout to hold title and edittext:
                    LinearLayout LL = new LinearLayout(mContext);
                    // Centering vertically keeps the label lined up with the taller EditText.
                    LL.setOrientation(LinearLayout.HORIZONTAL);
                    LL.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    LL.setLayoutParams(LLParams);
                    // The row is attached before its children are added, and both children share
                    // the single wrap-content params object llp.
                    recordsHolder.addView(LL);

                    // set up textview for set name
                    TextView recordName = new TextView(mContext);
                    // Black text is set here because these rows are built in code and get no style
                    // from the layout.
                    recordName.setTextColor(Color.BLACK);
                    recordName.setText(name + " (" + units + ")");
                    recordName.setLayoutParams(llp);
                    LL.addView(recordName);

                    // set up edittext for record
                    final EditText recordEdit = new EditText(mContext);
                    recordEdit.setLayoutParams(llp);
                    recordEdit.setMinLines(1);
                    recordEdit.setMinWidth(200);
                    recordEdit.setGravity(Gravity.CENTER);
                    recordEdit.setMaxLines(1);
                    // The id is the raw set id. If two sets shared an id, the findViewById lookups
                    // would return only the first of them.
                    recordEdit.setId(setId);
                    recordEdit.setTextColor(Color.BLACK);
                    recordEdit.setHintTextColor(Color.BLACK);
                    // CustomColors styles the field with the dark grey colour resource.
                    colors.updateEditText(recordEdit, R.color.ptd_dark_grey);
                    // put in records if there are some
                    String recVal = records.get(Integer.toString(setId));
                    // Sets with no stored value start empty rather than showing the text "null".
                    if (recVal == null) {
                        recVal = "";
                    }
                    recordEdit.setText(recVal);
                    // On the "bf" preset, Fat Mass, Lean Mass and Body Fat Percentage are outputs,
                    // so their fields are disabled. They also get no watcher, which keeps the
                    // calculation from firing again when it writes into them.
                    if(presetId.equals("bf") && Arrays.asList(bfNonSummers).contains(name)) {
                        recordEdit.setEnabled(false);
                    } else if(presetId.equals("bf")) {
                        // The watcher is attached after setText above, so filling in a stored
                        // value does not start a calculation while the other rows may not exist
                        // yet.
                        recordEdit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Runs on every change, while other rows may still be empty, and
                                // the calculation handles that through its skip flag.
                                performBodyFatCalculations();
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                    }
                    LL.addView(recordEdit);

                    // Sets with units_id "3" are edited through a time picker instead of the
                    // keyboard. Turning off focus stops the soft keyboard from opening on tap.
                    if(unitsId.equals("3")) {
                        // Turning off focus also means a tap goes straight to the click listener
                        // below.
                        recordEdit.setFocusable(false);
                        recordEdit.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The current text is parsed into hours, minutes and seconds, so
                                // the picker opens on the value already shown.
                                Map<String, Integer> parsedTime = timeHelper.parseTimeString(recordEdit.getText().toString());
                                // The final true asks for the 24-hour mode of the picker.
                                SecondsTimePickerDialog mTimePicker = new SecondsTimePickerDialog(mContext, new SecondsTimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(SecondsTimePicker view, int selectedHour,
                                                          int selectedMinute, int selectedSeconds) {
                                        // The picked values are written back through timeHelper's
                                        // formatter, so the field keeps the same text format it
                                        // was parsed from.
                                        recordEdit.setText(timeHelper.timeHMSToString(selectedHour, selectedMinute, selectedSeconds));
                                    }
                                }, parsedTime.get("hours"), parsedTime.get("minutes"), parsedTime.get("seconds"), true);//Yes 24 hour time
                                mTimePicker.show();
                            }
                        });
                    }

                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught addNewRecordsViews: " + e.toString());
        }
    }

    /**
     * Reads the skinfold fields and Weight, derives age from dob, then writes body fat percentage,
     * fat mass and lean mass into the three disabled fields. When sex or dob is missing or weight
     * is zero, it writes nothing.
     */
    private void performBodyFatCalculations() {
        Boolean dontDoFlag = false; // if sex or age missing
        int age = 0;
        // Each lookup goes name → set id → EditText, so the record set names must match these
        // exact strings, including "Suprailliac".
        EditText fatMassET = (EditText)findViewById(bodyFatNameSetIds.get("Fat Mass"));
        EditText leanMassET = (EditText)findViewById(bodyFatNameSetIds.get("Lean Mass"));
        EditText bodyFatPercentageET = (EditText)findViewById(bodyFatNameSetIds.get("Body Fat Percentage"));
        EditText tricepsET = (EditText)findViewById(bodyFatNameSetIds.get("Triceps"));
        EditText chestET = (EditText)findViewById(bodyFatNameSetIds.get("Chest"));
        EditText subScapularET = (EditText)findViewById(bodyFatNameSetIds.get("Sub Scapular"));
        EditText midAxillaryET = (EditText)findViewById(bodyFatNameSetIds.get("Mid Axillary"));
        EditText abdominalET = (EditText)findViewById(bodyFatNameSetIds.get("Abdominal"));
        EditText suprailiacET = (EditText)findViewById(bodyFatNameSetIds.get("Suprailliac"));
        EditText thighET = (EditText)findViewById(bodyFatNameSetIds.get("Thigh"));
        EditText weightET = (EditText)findViewById(bodyFatNameSetIds.get("Weight"));

        // Missing sex or dob sets the skip flag, so no outputs are written.
        if(sex.equals("") || dob == 0) {
            dontDoFlag = true;
        } else {
            int yearBorn = timeHelper.getYearFromTimestamp(dob);
            int yearNow = timeHelper.getYearFromTimestamp(timeHelper.currentTimestamp());
            // Age is the difference in years, lowered by one when the birth month comes after the
            // current month. The day of the month is not checked. Example: a year difference of 30
            // with birth month 5 and current month 3 gives 29.
            age = yearNow - yearBorn;
            int monthBorn = timeHelper.getMonthFromTimestamp(dob);
            int monthNow = timeHelper.getMonthFromTimestamp(timeHelper.currentTimestamp());
            if(monthBorn > monthNow) {
                age--;
            }
        }

        // The seven skinfold readings are read as whole numbers, and their total drives the
        // density formula below.
        int triceps = helper.stringToInt(tricepsET.getText().toString());
        int chest = helper.stringToInt(chestET.getText().toString());
        int subScapular = helper.stringToInt(subScapularET.getText().toString());
        int midAxillary = helper.stringToInt(midAxillaryET.getText().toString());
        int abdominal = helper.stringToInt(abdominalET.getText().toString());
        int suprailiac = helper.stringToInt(suprailiacET.getText().toString());
        int thigh = helper.stringToInt(thighET.getText().toString());

        double weight = helper.stringToDouble(weightET.getText().toString());
        // A weight of zero would zero both masses, so that case is skipped as well.
        if(weight == 0) {
            dontDoFlag = true;

        }

        // Example: a sum of 100 for a 30-year-old with sex "m" is used in the next steps.
        int sum = triceps + chest + subScapular + midAxillary + abdominal + suprailiac + thigh;
        if(dontDoFlag == false) {
            // bd = body density
            double bd = 0;

            // calculate body fat percentage
            if(sex.equals("m")) {
                // Male density formula: with sum 100 and age 30, bd = 1.112 − 0.043499 + 0.0055 −
                // 0.0086478 ≈ 1.06535.
                bd = 1.112 - 0.00043499 * sum + 0.00000055 * sum * sum - 0.00028826 * age;
            } else if(sex.equals("f")) {
                // Female formula, with its own coefficients, in the same shape as the male one.
                bd = 1.097 - 0.00046971 * sum + 0.00000056 * sum * sum - 0.00012828 * age;
            }
            // Converts density to percent: 4.57/1.06535 ≈ 4.28966, and minus 4.142 gives 0.14766,
            // or about 14.77%.
            double bodyFatPercentage = (4.57/bd - 4.142) * 100;

            // now figure out lean and fat mass
            double fatMass = (weight * bodyFatPercentage)/100;
            // With weight 80: fatMass = 80 × 14.77 / 100 ≈ 11.81 and leanMass ≈ 68.19.
            double leanMass = weight - fatMass;

            // put the results into their views
            DecimalFormat df = new DecimalFormat("#.#");
            // "#.#" keeps at most one decimal, so the example shows 14.8, 68.2 and 11.8.
            bodyFatPercentageET.setText(df.format(bodyFatPercentage));
            leanMassET.setText(df.format(leanMass));
            fatMassET.setText(df.format(fatMass));
        }

    }

    /**
     * A "date" of "0" means there is no earlier note. The map is then left as it was and the
     * refresh below changes nothing unless a note was stored before.
     */
    public void setRecordNote(JSONObject recnote) {
        if(recnote.optString("date") != null && !!!recnote.optString("date").equals("0")) {
            String lastTimeString = recnote.optString("date_string");
            // The date string is turned into a Date and then into seconds since 1970, the unit
            // lastRecordNote uses everywhere.
            final long lastTimeStamp = timeHelper.dateToTimeSince1970(timeHelper.scheduleDateStringToDate(lastTimeString));
            String timestamp = Long.toString(lastTimeStamp);
            String noteText = recnote.optString("note");
            // Stored as strings so that server notes, saved notes and notes restored from file all
            // go through updateRecordNote the same way.
            lastRecordNote.put("timestamp", timestamp);
            lastRecordNote.put("noteText", noteText);
        }
        updateRecordNote();
    }

    public void updateRecordNote() {
        // An empty map leaves the note views in their layout-defined state, so nothing is shown
        // for a card without a note.
        if(lastRecordNote.size() > 0) {
            // Throws if "timestamp" is missing or not a number. Every writer in this class stores
            // both keys together.
            long timestamp = Long.parseLong(lastRecordNote.get("timestamp"));
            setLastNoteDate(timestamp);
            lastNote.setText(lastRecordNote.get("noteText"));
            lastNote.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seconds value is multiplied by 1000 in long arithmetic, because Date expects
     * milliseconds.
     */
    private void setLastNoteDate(Long timestamp) {
        final Date timeDate = new Date(timestamp * 1000);
        // The pattern gives the short weekday, the day, the short month and a two-digit year, in
        // the default locale.
        DateFormat formatter = new SimpleDateFormat("EEE d MMM yy");
        final String lastText = formatter.format(timeDate);

        lastDateNote.setVisibility(View.VISIBLE);
        lastDateNote.setText("LAST NOTE: " + lastText);
    }

    /**
     * Adds one TextView per string to the flow that fits the screen: white text on the program
     * screen, black text elsewhere. It then copies the records map back into the input rows.
     * updateLastRecords clears both flows first, so repeated calls do not pile up views.
     */
    private void addLastRecords(ArrayList<String> lastRecordStrings) {
        if(lastRecordStrings.size() > 0) {
            FlowLayout.LayoutParams llp = new FlowLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // Runs after updateLastRecords has added the date label, so on the program screen the
            // date comes first on the line.
            for(int i = 0; i < lastRecordStrings.size(); i++) {
                TextView lastView = new TextView(mContext);
                lastView.setText(lastRecordStrings.get(i));
                lastView.setLayoutParams(llp);
                // Uses the same spacing as the prescription labels, so the two flows line up.
                lastView.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
                // onProgram picks which of the two results areas is used, and updateLastRecords
                // shows the matching holder.
                if(onProgram) {
                    lastView.setTextColor(Color.WHITE);
                    topLastResults.addView(lastView);
                } else {
                    lastView.setTextColor(Color.BLACK);
                    lastResultsFlow.addView(lastView);
                }

            }

            // put last records into bottom records views as well
            try {
                // Walks every record set, so fields whose id has no value in records get that
                // missing value written over them.
                for(int i = 0; i < recordsets.length(); i++) {
                    int setId = Integer.parseInt(recordsets.getJSONObject(i).optString("set_id"));
                    // The lookup by set id depends on addNewRecordsViews having set these ids. A
                    // field it cannot find is skipped.
                    final EditText viewToUpdate = (EditText)findViewById(setId);
                    String recStr = records.get(Integer.toString(setId));
                    if(viewToUpdate != null) {
                        viewToUpdate.setText(recStr);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                Log.e("PTD", "Exception Caught update todays records: " + e.toString());
            }

        }
    }

    /**
     * Creates the six prescription labels once, all hidden and in a fixed order: sets, reps, time,
     * tempo, intensity, rest. The set* methods only show them and fill their text, so the order on
     * screen stays the same whatever order the setters are called in.
     */
    private void addViewsToSetsRepsFlow() {
        FlowLayout.LayoutParams llp = new FlowLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        sets = new TextView(mContext);
        sets.setTextColor(Color.WHITE);
        sets.setLayoutParams(llp);
        sets.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        // Hidden until setSets receives a value other than empty or "0".
        sets.setVisibility(View.GONE);
        flowlayout.addView(sets);

        reps = new TextView(mContext);
        reps.setTextColor(Color.WHITE);
        reps.setLayoutParams(llp);
        reps.setVisibility(View.GONE);
        reps.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        flowlayout.addView(reps);

        time = new TextView(mContext);
        time.setTextColor(Color.WHITE);
        time.setLayoutParams(llp);
        time.setVisibility(View.GONE);
        time.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        flowlayout.addView(time);

        tempo = new TextView(mContext);
        tempo.setTextColor(Color.WHITE);
        tempo.setLayoutParams(llp);
        tempo.setVisibility(View.GONE);
        tempo.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        flowlayout.addView(tempo);

        intensity = new TextView(mContext);
        intensity.setTextColor(Color.WHITE);
        intensity.setLayoutParams(llp);
        intensity.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        intensity.setVisibility(View.GONE);
        flowlayout.addView(intensity);

        rest = new TextView(mContext);
        rest.setTextColor(Color.WHITE);
        rest.setLayoutParams(llp);
        rest.setVisibility(View.GONE);
        rest.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
        flowlayout.addView(rest);
    }

    /**
     * Can run more than once: the constructor calls it, and setType calls it again for "extra".
     */
    public void setUpToolbar() {
        // Clearing first stops a second inflate from doubling the menu items.
        resultsToolbar.getMenu().clear();
        resultsToolbar.setTitle(R.string.records);
        resultsToolbar.inflateMenu(R.menu.ex_view_results_toolbar);
        // Extra items have no comparison video, so that menu entry is hidden.
        if(type.equals("extra")) {
            // remove video icon from toolbar
            MenuItem videoToggle = resultsToolbar.getMenu().findItem(R.id.videoToggle);
            videoToggle.setVisible(false);
        }

        // handle toolbar menu items
        resultsToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Save, chart and video each consume the click. Any other item returns false, so
                // the toolbar passes it on.
                if(item.getItemId() == R.id.saveResults) {
                    saveResults();
                    return true;
                } else if(item.getItemId() == R.id.drawChart) {
                    communicator.goResults(getGoResultsIntent());
                    return true;
                } else if(item.getItemId() == R.id.videoToggle){
                    openVideoComp();
                    return true;
                }
                return false;
            }
        });
    }

    private void openVideoComp() {
        // When custom is "1" and customVid is not "1", there is no video, and only a toast is
        // shown. Every other pairing opens a video screen.
        if(custom.equals("1") && !customVid.equals("1")) {
            String TMess = "There is no video for this exercise";
            Toast.makeText(mContext, TMess,
                    Toast.LENGTH_LONG).show();
        } else {

            Intent compVidIntent;
            // If the video file already exists at compVideoPath, the play screen opens; otherwise
            // the record screen opens. compVideoPath comes from setEntryIdExerciseId, which must
            // run first.
            if(fileHelper.fileExists(compVideoPath)){
                compVidIntent = new Intent(mContext, CompVideosPlay.class);
            } else {
                compVidIntent = new Intent(mContext, CompVideosRecord.class);
            }
            // The extra key is spelled "excersiseName". The receiving screens must read that exact
            // key.
            compVidIntent.putExtra("excersiseName", exerciseNameVar);
            compVidIntent.putExtra("exerciseId", Integer.toString(exerciseId));
            compVidIntent.putExtra("custom", custom);
            compVidIntent.putExtra("customVid", customVid);
            mContext.startActivity(compVidIntent);
        }

    }

    /**
     * Changes the text size only on the show-exercise screen. On other screens the labels keep the
     * size they were created with.
     */
    private void setupTextSize(TextView theView) {
        if(onShowExercise) { //  need to do this for Android < 23
            // The one-argument setTextAppearance exists only from API 23. Older versions need the
            // overload that takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                theView.setTextAppearance(android.R.style.TextAppearance_Medium);
            } else {
                theView.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            }
        }
    }

    // public methods
    public void setEntryIdExerciseId(String entryId, String exerciseId) {
        // Both strings must be numeric, or parseInt throws NumberFormatException back to the
        // caller.
        this.entryId = Integer.parseInt(entryId);
        this.exerciseId = Integer.parseInt(exerciseId);
        // getExternalFilesDir(null) is the app's own external files directory, so the path needs
        // no storage permission.
        String RootDir = mContext.getExternalFilesDir(null)
                + File.separator + "PTDCompVideos";
        // The file name uses the exerciseId string as passed, not the parsed int. Example:
        // exerciseId "12" with client id 5 gives compVideo12c5.mp4.
        compVideoPath = RootDir + "/compVideo" + exerciseId + "c" + Integer.toString(user.getClientId()) + ".mp4";
    }

    public int getEntryId() {
        return entryId;
    }
    public int getExtraId() {
        return extraId;
    }
    public void setExtraId(int extraId) {
        this.extraId = extraId;
    }

    public String getType() {
        return type;
    }
    /**
     * Only "extra" rebuilds the toolbar. Changing back to another type leaves the video item
     * hidden.
     */
    public void setType(String type) {
        this.type = type;
        if(type.equals("extra")) {
            setUpToolbar();
        }
    }

    public void setNumberLetter(String name) {
        numberLetter.setVisibility(View.VISIBLE);
        numLet = name;
        numberLetter.setText(name);
    }
    /**
     * Gives the id chosen at the last open or close, or 0 if neither has run.
     */
    public int getTheId() {
        return theId;
    }
    public String getNumberLetter() {
        return numLet;
    }

    /**
     * The name is kept even when it is not shown, because openVideoComp sends it to the video
     * screens.
     */
    public void setExerciseName(String description, Boolean show) {
        exerciseNameVar = description;
        if(show) {
            exerciseName.setVisibility(View.VISIBLE);
            exerciseName.setText(description);
        }
    }
    /**
     * Both flags are needed by openVideoComp before the video menu item can be used safely.
     */
    public void setCustom(String custom, String customVid) {
        this.custom = custom;
        this.customVid = customVid;
    }
    /**
     * Empty text or "0" leaves the label hidden. A later empty call does not hide a label that is
     * already shown. The other five setters below follow the same rule.
     */
    public void setIntensity(String description) {
        if(!!!description.equals("") && !!!description.equals("0")) {
            intensity.setVisibility(View.VISIBLE);
            intensity.setText("Intensity: " + description);
            setupTextSize(intensity);
        }
    }

    public void setTime(String description) {
        if(!!!description.equals("") && !!!description.equals("0")) {
            time.setVisibility(View.VISIBLE);
            time.setText("Time: " + description);
            setupTextSize(time);
        }
    }

    public void setSets(String description) {
        if(!!!description.equals("") && !!!description.equals("0")) {
            sets.setVisibility(View.VISIBLE);
            sets.setText("Sets: " + description);
            setupTextSize(sets);
        }
    }

    public void setReps(String description) {
        if(!!!description.equals("") && !!!description.equals("0")) {
            reps.setVisibility(View.VISIBLE);
            reps.setText("Reps: " + description);
            setupTextSize(reps);
        }
    }

    public void setTempo(String description) {
        if(!!!description.equals("") && !!!description.equals("0")) {
            tempo.setVisibility(View.VISIBLE);
            tempo.setText("Tempo: " + description);
            setupTextSize(tempo);
        }
    }

    public void setRest(String description) {
        if(!!!description.equals("") && !!!description.equals("0")) {
            rest.setVisibility(View.VISIBLE);
            rest.setText("Rest: " + description);
            setupTextSize(rest);
        }
    }

    public void setThumbResource(int id) {
        exerciseThumb.setVisibility(View.VISIBLE);
        exerciseThumb.setImageResource(id);
    }

    public void setThumbBitmap(Bitmap bmp) {
        exerciseThumb.setVisibility(View.VISIBLE);
        exerciseThumb.setImageBitmap(bmp);
    }

    /**
     * Ion loads the image in the background and shows the placeholder until the bitmap arrives.
     * saveFilePath is not read here.
     */
    public void setThumbFromUrl(String thumbSrc, String saveFilePath) {
        exerciseThumb.setVisibility(View.VISIBLE);
        Ion.with(mContext)
                .load(thumbSrc)
                .withBitmap()
                .placeholder(R.drawable.thumbnail_placeholder)
                .intoImageView(exerciseThumb);
    }

    /**
     * The placeholder image is set whether the thumbnail is shown or hidden.
     */
    public void setShowDefaultImage(Boolean show) {
        if(show) {
            exerciseThumb.setVisibility(View.VISIBLE);
        } else {
            exerciseThumb.setVisibility(View.GONE);
        }
        // The single-argument getDrawable is deprecated from API 22, but it still returns the
        // drawable.
        exerciseThumb.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_placeholder));
    }

    public void setHasBottomSpace(Boolean hasBottomSpace) {
        // Remembered so that closing the results section can bring the space back.
        this.hasBottomSpace = hasBottomSpace;
        if(hasBottomSpace) {
            showBottomSpace();
        } else {
            hideBottomSpace();
        }
    }

    private void showBottomSpace() {
        bottomSpace.setVisibility(View.VISIBLE);
    }

    private void hideBottomSpace() {
        bottomSpace.setVisibility(View.GONE);
    }

    private void showBorderLines() {
        topLine.setVisibility(View.VISIBLE);
        bottomLine.setVisibility(View.VISIBLE);
    }

    private void hideBorderLines() {
        topLine.setVisibility(View.GONE);
        bottomLine.setVisibility(View.GONE);
    }

    /**
     * The steps run in order: remove the dim, show results, turn the arrow up, show the border
     * lines except on the show-exercise screen, hide the bottom space, choose theId and tell the
     * host.
     */
    public void openSesame() {
        // unDim does nothing if the dim layer is not visible.
        unDim();
        slideDownResults();
        moreArrowUp();
        if(!!!onShowExercise) {
            showBorderLines();
        }
        hideBottomSpace();
        // extraId identifies "extra" items, and exerciseId identifies every other type.
        if(type.equals("extra")) {
            theId = extraId;
        } else {
            theId = exerciseId;
        }
        // Sends the card's label, type and id so the host can tell which card opened.
        communicator.resultsOpened(numLet, type, theId);
    }

    /**
     * Reverses openSesame and tells the host. saveResults also calls it, so saving triggers
     * resultsClosed.
     */
    public void closeSesame() {
        slideUpResults();
        moreArrowDown();
        hideBorderLines();
        if(hasBottomSpace) {
            showBottomSpace();
        }
        if(type.equals("extra")) {
            theId = extraId;
        } else {
            theId = exerciseId;
        }
        communicator.resultsClosed(numLet, type, theId);
    }

    /**
     * Makes the same visual changes as closeSesame, but leaves theId alone and sends no
     * resultsClosed callback.
     */
    public void closeSesameInBackground() {
        slideUpResults();
        moreArrowDown();
        hideBorderLines();
        if(hasBottomSpace) {
            showBottomSpace();
        }
    }

    /**
     * Fades the dim layer in over transitionTime (1000 ms). With fill-after on, it stays fully
     * opaque after the animation ends.
     */
    public void dim() {
        dimLayer.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(transitionTime);
        fadeIn.setFillEnabled(true);
        fadeIn.setFillAfter(true);

        dimLayer.startAnimation(fadeIn);
    }

    public void unDim() {
        // Only fades out a visible layer, so calling it on a card that is not dimmed has no
        // effect.
        if(dimLayer.getVisibility() == View.VISIBLE) {
            Animation fade = new AlphaAnimation(1, 0);//to change visibility from visible to invisible
            fade.setInterpolator(new AccelerateInterpolator());
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // An alpha animation does not change visibility, so the layer is set to GONE
                    // here. That also stops it covering the card once the fade ends.
                    dimLayer.setVisibility(View.GONE);
                }
            });
            fade.setDuration(transitionTime);//1 second duration for each animation cycle
            dimLayer.startAnimation(fade);
        }
    }

    private void moreArrowUp() {
        // The pivot is the arrow's centre in pixels, read from its current size, so it must
        // already be laid out to turn in place.
        RotateAnimation anim = new RotateAnimation(0f, 180f, moreArrow.getWidth()/2, moreArrow.getHeight()/2);
        anim.setInterpolator(new LinearInterpolator());
        // Fill-after keeps the arrow at 180° after the animation, pointing up while the section is
        // open.
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setDuration(transitionTime);
        moreArrow.startAnimation(anim);
    }

    private void moreArrowDown() {
        // Ends at 0°, the arrow's own orientation, so no fill-after is needed to keep it there.
        RotateAnimation anim = new RotateAnimation(180f, 0f, moreArrow.getWidth()/2, moreArrow.getHeight()/2);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(transitionTime);
        moreArrow.startAnimation(anim);
    }

    private void slideDownResults() {
        // The section appears and disappears at once, with no slide animation.
        isOpen = true;
        resultsSectionHolder.setVisibility(View.VISIBLE);
    }

    private void slideUpResults() {
        isOpen = false;
        resultsSectionHolder.setVisibility(View.GONE);
    }

    public boolean getIsOpen() {
        return isOpen;
    }

    public void setGoExerciseIntent(Intent goExercise) {
        this.goExercise = goExercise;
    }
    public Intent getGoExerciseIntent() {
        return goExercise;
    }

    public void setGoResultsIntent(Intent goResults) {
        this.goResults = goResults;
    }
    public Intent getGoResultsIntent() {
        // Each call writes "has" or "hasnot" into the stored intent, replacing the last value.
        // Calling it before setRecordsFromJSON throws, because recordsets is null.
        String hasRecordsets = "hasnot";
        if(recordsets.length() > 0) {
            hasRecordsets = "has";
        }
        goResults.putExtra("hasRecordsets", hasRecordsets);
        return goResults;
    }

    /**
     * Hides the keyboard, closes the section and sends every record set value if any field has
     * content. It then sends the note if there is one, and redraws from the updated maps. records
     * and lastRecordNote are updated here before the host saves anything.
     */
    private void saveResults() {

        // first off, hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager)  mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in this window gives a usable token for closing the keyboard.
        inputMethodManager.hideSoftInputFromWindow(exerciseName.getWindowToken(), 0);

        // compose some helper stuff for the item we save in the database
        Date date = Calendar.getInstance().getTime();
        // The day string sent with each record and note, for example "05 Mar 2024"-style day,
        // month and year.
        DateFormat dayFormatter = new SimpleDateFormat("dd MMM yyyy");
        final String dateString = dayFormatter.format(date);

        // collapse the results section
        closeSesame();

        try {

            Date saveTimeDate = new Date();
            long timeInSecondsSinceEpoch = saveTimeDate.getTime() / 1000L;
            // Seconds since the epoch cast to int, sent as save_time. The same value becomes the
            // note's timestamp.
            final int saveTime = (int) timeInSecondsSinceEpoch;

            // check there is something to save. If so:
            Boolean somethingToSave = false;

            // First pass only checks for content: a single non-empty field, after non-ASCII
            // characters are stripped, is enough to save every set.
            for (int i = 0; i < recordsets.length(); i++) {
                JSONObject recordset = recordsets.getJSONObject(i);
                int setId = Integer.parseInt(recordset.optString("set_id"));
                EditText viewToRec = (EditText) findViewById(setId);
                String record = helper.onlyAscii(viewToRec.getText().toString());
                if(!!!record.equals("")) {
                    somethingToSave = true;
                }
            }

            // When something is saved, every set is sent, so empty fields go out as empty records
            // next to the filled ones.
            if(somethingToSave) {
                // let's immediately take the record off the screen and update everything!
                lastRecordDate = new Date();
                // Clearing first makes records match exactly what was just saved, with nothing
                // left from the earlier records.
                records.clear();

                // write each record
                for (int i = 0; i < recordsets.length(); i++) {
                    JSONObject recordset = recordsets.getJSONObject(i);
                    int setId = Integer.parseInt(recordset.optString("set_id"));
                    EditText viewToRec = (EditText) findViewById(setId);
                    String record = helper.onlyAscii(viewToRec.getText().toString());
                    // The map is updated before the send, so the redraw below shows the new values
                    // even while the host is still saving.
                    records.put(Integer.toString(setId), record);
                    // go do the save!
                    saveOneRecord(setId, dateString, record, saveTime);
                }


            }

            // The note is saved on its own test, so a note can be saved without records and
            // records without a note.
            String note = helper.onlyAscii(notesEditText.getText().toString());

            if(!note.equals("")) {
                lastRecordNote.clear();
                lastRecordNote.put("timestamp", Integer.toString(saveTime));
                lastRecordNote.put("noteText", note);
                saveNote(note, dateString);
            }

            // Both redraws read the maps just updated, which brings today's values into the
            // last-results area.
            updateLastRecords();
            updateRecordNote();

            // Only a message for the user. The saving itself is left to the Communicator.
            if(!fileHelper.haveNetworkConnection()) {
                String TMess = "The records will be saved when you are back online";
                Toast.makeText(mContext, TMess,
                        Toast.LENGTH_LONG).show();
            }

        } catch(Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }

    }

    /**
     * Rebuilds the last-results area from records: it hides both holders, empties both flows, then
     * shows the holder that fits the screen with a date and one entry per set. The clearing step
     * is what makes repeated calls safe.
     */
    public void updateLastRecords() {
        // add last records to bottom of screen here
        ArrayList<String> lastRecordsList = recordsToArrayList(records);
        lastRecordHolder.setVisibility(View.GONE);
        topLastResultsHolder.setVisibility(View.GONE);
        lastResultsFlow.removeAllViews();
        topLastResults.removeAllViews();

        // The list is empty when there are no record sets or no records, and both holders then
        // stay hidden.
        if(lastRecordsList.size() > 0) {
            if(onProgram) {
                topLastResultsHolder.setVisibility(View.VISIBLE);
            } else {
                lastRecordHolder.setVisibility(View.VISIBLE);
            }
            DateFormat formatter = new SimpleDateFormat("EEE d MMM yy");
            // lastRecordDate must be set whenever records is not empty, because format throws on
            // null.
            final String lastDateString = formatter.format(lastRecordDate);
            if(onProgram) {
                TextView dateText = new TextView(mContext);
                FlowLayout.LayoutParams llp = new FlowLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                dateText.setLayoutParams(llp);
                dateText.setTextColor(Color.WHITE);
                dateText.setTypeface(null, Typeface.BOLD);
                dateText.setPadding(0, 0, setsRepsSpacing, setsRepsLineSpacing);
                // On the program screen the date is a bold first item in the same flow, ending in
                // ": ".
                dateText.setText(Html.fromHtml(lastDateString + ": "));
                topLastResults.addView(dateText);
            } else {
                // Other screens put the date into the separate lastDate view with a "LAST: "
                // prefix.
                lastDate.setText(Html.fromHtml("LAST: " + lastDateString));
            }
            addLastRecords(lastRecordsList);
        }
    }

    /**
     * Packs one record into an ordered map and hands it to the host.
     */
    private void saveOneRecord(int setId, String dateString, String record, int saveTime) {
        try {
            // LinkedHashMap keeps the insertion order, so the host sees the keys in the order
            // written here.
            Map<String, String> saveData = new LinkedHashMap<>();
            saveData.put("save_time", Integer.toString(saveTime));
            saveData.put("date", dateString);
            saveData.put("entry_id", Integer.toString(entryId));
            saveData.put("exercise_id", Integer.toString(exerciseId));
            saveData.put("extra_id", Integer.toString(extraId));
            saveData.put("type", type);
            saveData.put("set_id", Integer.toString(setId));
            saveData.put("record", record);

            // Any exception, including one from a missing communicator, is logged here and does
            // not stop the loop over the other sets.
            communicator.saveRecord(saveData);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    /**
     * Same pattern as saveOneRecord, but with "content" in place of set and record fields and no
     * save_time.
     */
    private void saveNote(String note, String dateString) {
        try {
            Map<String, String> saveData = new LinkedHashMap<>();
            saveData.put("date", dateString);
            saveData.put("exercise_id", Integer.toString(exerciseId));
            saveData.put("entry_id", Integer.toString(entryId));
            saveData.put("extra_id", Integer.toString(extraId));
            saveData.put("type", type);
            saveData.put("content", note);

            communicator.saveNote(saveData);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    /**
     * Reads today's local files for this entry, type and extra id. Any record maps found replace
     * records, and a note map replaces the note, so values not yet saved show on screen.
     */
    public void checkForSaveLaters() {

        Date date = Calendar.getInstance().getTime();
        // Restored notes are stamped with the current time in seconds, because the note file is
        // read only for its "content".
        long timeInSecondsSinceEpoch = date.getTime() / 1000L;

        // check for records that have not been saved
        Boolean firstMap = true;
        // With no record sets, both the record files and the records redraw are skipped, and only
        // the note check runs.
        if(recordsets.length() > 0) {
            for (int i = 0; i < recordsets.length(); i++) {
                try {
                    String setId = recordsets.getJSONObject(i).optString("set_id");
                    // File name parts in order: "recmaps", set id, "e", entryId, type, extraId,
                    // "d", today as yyyyMMdd. Example: set 4, entry 10, "exercise", extra 0 gives
                    // "recmaps4e10exercise0d" plus today's date.
                    String saveFilenameStart = "recmaps" + setId + "e";
                    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                    String dateString = dateFormat.format(date);
                    String filename = saveFilenameStart + Integer.toString(entryId) + type + Integer.toString(extraId) + "d" + dateString;
                    Map<String, String> loadedMap = fileHelper.readMapFromFile(filename);
                    // An empty map means no unsaved record for this set today, so nothing changes.
                    if(loadedMap.size() > 0) {
                        // Only the first map found clears records and sets the date to now. Later
                        // sets are added to it, so records holds only today's restored values.
                        if(firstMap == true) {
                            records.clear();
                            lastRecordDate = date;
                        }
                        firstMap = false;
                        // A file without a "record" key stores null for that set.
                        records.put(setId, loadedMap.get("record"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PTD", "JSON Exception Caught: " + e.toString());
                }
            }
            // Redraws even when no file was found, which just shows the records already held.
            updateLastRecords();
        }

        // check for note that has not been saved
        try {
            // Note file name: "notemape", entryId, type, extraId, "d", today's date, one file per
            // item per day.
            String saveFilenameStart = "notemape";
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String dateString = dateFormat.format(date);
            String filename = saveFilenameStart + Integer.toString(entryId) + type + Integer.toString(extraId) + "d" + dateString;
            Map<String, String> loadedMap = fileHelper.readMapFromFile(filename);
            // An empty map leaves the current note as it is.
            if(loadedMap.size() > 0) {
                lastRecordNote.clear();
                lastRecordNote.put("timestamp", Long.toString(timeInSecondsSinceEpoch));
                lastRecordNote.put("noteText", loadedMap.get("content"));
                updateRecordNote();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "JSON Exception Caught: " + e.toString());
        }

    }

    public void setOnShowExercise(Boolean onShow) {
        this.onShowExercise = onShow;
        // The three screen flags exclude each other. Turning this one on clears tracking and
        // program mode and hides the play button. Turning it off does not restore program mode.
        if(onShowExercise) {
            onTrackingResults = false;
            onProgram = false;
            hidePlayExerciseButton();
        }
    }

    /**
     * Same rule as setOnShowExercise, with tracking mode as the one left on.
     */
    public void setOnTrackingResults(Boolean onTrack) {
        this.onTrackingResults = onTrack;
        if(onTrackingResults) {
            onShowExercise = false;
            onProgram = false;
            hidePlayExerciseButton();
        }
    }

    public void hidePlayExerciseButton() {
        playExercise.setVisibility(GONE);
    }

    /**
     * Applies the theme colours to the notes field and border lines. For the three date labels,
     * the CUSTOM build flag decides between dark grey and CustomColors' own default.
     */
    public void setColors() {
        // edit texts
        colors.updateEditText(notesEditText, R.color.ptd_dark_grey);
        // lines
        colors.updateLine(topLine);
        // Both border lines get the line colour even while they are hidden, so they are already
        // styled when openSesame shows them.
        colors.updateLine(bottomLine);
        // text views
        if(BuildConfig.CUSTOM) {
            // In CUSTOM builds these date labels are forced to dark grey.
            colors.updateTextView(lastDate, R.color.ptd_dark_grey);
            colors.updateTextView(todayText, R.color.ptd_dark_grey);
            colors.updateTextView(lastDateNote, R.color.ptd_dark_grey);
        } else {
            // Otherwise CustomColors picks the text colour for these labels.
            colors.updateTextView(lastDate);
            colors.updateTextView(todayText);
            colors.updateTextView(lastDateNote);

        }
    }

    /**
     * Must be set before any click, open, close or save, because those paths call the communicator
     * directly.
     */
    public void setCommunicator(Communicator c) {
        this.communicator = c;
    }

    /**
     * Callbacks the host implements. Save callbacks get ordered string maps, open and close
     * callbacks get the card's label, type and id, and navigation callbacks get ready-made
     * intents.
     */
    public interface Communicator {
        void saveRecord(Map<String, String> saveData);
        void saveNote(Map<String, String> saveData);
        void resultsOpened(String numLet, String type, int theId);
        void resultsClosed(String numLet, String type, int theId);
        void playExercise(Intent goExercise);
        void goResults(Intent goResults);
    }
}
