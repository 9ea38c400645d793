/*
 * Shows the saved records for an exercise as a list of RecordView rows. updateFromMain rebuilds
 * the recordset definitions first and the records second, because each record's entries are looked
 * up by the set ids just parsed. The fragment keeps both lists, so data passed before the view
 * exists is drawn later by onCreateView, and showRecords redraws whenever the view is present.
 */
package com.taldarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldarel.support.Record;
import com.taldarel.support.RecordEntry;
import com.taldarel.support.Recordset;
import com.taldarel.support.TimeHelper;
import com.taldarel.views.RecordView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsRecordsFragment extends Fragment {

    Context mContext;

    TimeHelper timeHelper = new TimeHelper();

    /**
     * recordsets is passed with each Record to RecordView, and updateRecords builds one entry per
     * recordset. Records built against one recordsets list should therefore be shown with that
     * same list.
     */
    ArrayList<Recordset> recordsets = new ArrayList<Recordset>();
    ArrayList<Record> records = new ArrayList<Record>();

    ViewGroup recordsHolder;
    ViewGroup noDataMessage;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.results_records_layout, container, false);

        recordsHolder = (ViewGroup) fragmentView.findViewById(R.id.recordsHolder);
        noDataMessage = (ViewGroup) fragmentView.findViewById(R.id.noDataMessage);

        showRecords();

        return fragmentView;
    }

    public void updateFromMain(JSONArray recordsets, JSONArray records) {
        updateRecordSets(recordsets);
        updateRecords(records);

        if(getView() != null) {
            showRecords();
        }
    }

    /**
     * set_id and units_id arrive as strings and go through Integer.parseInt. A missing key, which
     * makes getString throw, or a non-numeric value ends the loop and keeps the recordsets added
     * so far.
     */
    public void updateRecordSets(JSONArray recordsets) {
        this.recordsets.clear();

        try {
            if (recordsets.length() > 0) {
                for (int i = 0; i < recordsets.length(); i++) {
                    JSONObject recordset = recordsets.getJSONObject(i);

                    Recordset thisRecordset = new Recordset(recordset.getString("name"),
                            recordset.getString("units"),
                            Integer.parseInt(recordset.getString("set_id")),
                            Integer.parseInt(recordset.getString("units_id")));

                    this.recordsets.add(thisRecordset);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD","Updating Recordsets Caught: " + e.toString());
        }

    }

    /**
     * Must run after updateRecordSets, because entries are pulled from each record's records
     * object by set id. For a recordset with set_id 7, the entry is the object under key "7",
     * whose record text and numeric record_id fill a RecordEntry.
     */
    public void updateRecords(JSONArray records) {
        this.records.clear();

        try {

            for (int i = 0; i < records.length(); i++) {
                JSONObject thisRecord = records.getJSONObject(i);
                String lastTimeString = thisRecord.optString("time_string");

                int time = (int) timeHelper.dateToTimeSince1970(timeHelper.scheduleDateStringToDate(lastTimeString));
                // An empty or missing save_time gives 0.
                int saveTime = thisRecord.optInt("save_time");

                JSONObject theseEntries = new JSONObject(thisRecord.optString("records"));

                Record newRecord = new Record(time, saveTime);

                for (int x = 0; x < recordsets.size(); x++) {

                    int setId = recordsets.get(x).getSetId();
                    RecordEntry newEntry = new RecordEntry(setId);

                    // If a record has no entry for a set id, its entry keeps an empty record and
                    // record id 0.
                    JSONObject thisEntry = new JSONObject(theseEntries.optString(Integer.toString(setId), "{}"));

                    newEntry.setRecord(thisEntry.optString("record"));
                    newEntry.setRecordId(thisEntry.optInt("record_id"));

                    newRecord.addRecordEntry(newEntry);

                }

                this.records.add(newRecord);


            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD","Updating Records Caught: " + e.toString());
        }

    }

    public void showRecords() {
        recordsHolder.removeAllViews();

        if (records.size() == 0) {
            noDataMessage.setVisibility(View.VISIBLE);
        } else {

            noDataMessage.setVisibility(View.GONE);

            for (int i = 0; i < records.size(); i++) {
                Record thisRecord = records.get(i);
                RecordView newRecordView = new RecordView(mContext);
                newRecordView.setContent(thisRecord, recordsets);

                // Only the last row gets setNoBottom, as in the notes list.
                if (i == records.size() - 1 ) {
                    newRecordView.setNoBottom();
                }

                recordsHolder.addView(newRecordView);
            }

        }
    }
}
