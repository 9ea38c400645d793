/*
 * Lists dated text notes for the results screen. The host activity passes a JSON array to
 * updateFromMain, which rebuilds the Note list and redraws only when the view exists; otherwise
 * onCreateView draws the stored list when the page is first created. Each note becomes a NoteView
 * in the holder, and an empty-data message shows when there are none.
 */
package com.taldarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldarel.support.TimeHelper;
import com.taldarel.views.NoteView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsNotesFragment extends Fragment {

    Context mContext;

    TimeHelper timeHelper = new TimeHelper();

    /**
     * The fragment owns this list, not the views, so it outlasts view recreation; it is what
     * showNotes renders.
     */
    ArrayList<Note> notes = new ArrayList<Note>();

    ViewGroup notesHolder;
    ViewGroup noDataMessage;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.results_notes_layout, container, false);

        notesHolder = (ViewGroup) fragmentView.findViewById(R.id.notesHolder);
        noDataMessage = (ViewGroup) fragmentView.findViewById(R.id.noDataMessage);

        showNotes();



        return fragmentView;
    }

    /**
     * May be called before onCreateView, while getView is null and the holders are unset. In that
     * case drawing is left to onCreateView.
     */
    public void updateFromMain(JSONArray JSONnotes) {
        updateNotesFromJSON(JSONnotes);

        if (getView() != null) {
            showNotes();
        }
    }

    private void updateNotesFromJSON(JSONArray JSONNotes) {
        // Clearing first means a parse failure partway through keeps only the notes read before
        // the bad entry. For example, a failure at index 2 keeps notes 0 and 1.
        notes.clear();


            try {

                for (int i = 0; i < JSONNotes.length(); i++) {
                    JSONObject thisJSONNote = JSONNotes.getJSONObject(i);
                    String lastTimeString = thisJSONNote.optString("date_string");

                    // date_string is parsed into a Date and then into a numeric time kept as an
                    // int, which getTimeAsString converts back for display.
                    int time = (int) timeHelper.dateToTimeSince1970(timeHelper.scheduleDateStringToDate(lastTimeString));
                    String content = thisJSONNote.optString("note");

                    Note newNote = new Note(time, content);

                    notes.add(newNote);
                }

            }  catch (Exception e) {
                e.printStackTrace();
                Log.e("PTD","Updateing notes Caught: " + e.toString());
            }

    }

    public void showNotes() {
        // Removing the existing views first lets showNotes be called repeatedly without
        // duplicating entries.
        notesHolder.removeAllViews();

        if (notes.size() == 0) {
            noDataMessage.setVisibility(View.VISIBLE);
        }  else {

            noDataMessage.setVisibility(View.GONE);

            for (int i = 0; i < notes.size(); i++) {
                Note thisNote = notes.get(i);
                NoteView newNoteView = new NoteView(mContext);
                newNoteView.setDate(thisNote.getTimeAsString());
                newNoteView.setContent(thisNote.getContent());

                // Only the last NoteView gets setNoBottom. With three notes, index 2 is the one
                // marked.
                if (i == notes.size() - 1 ) {
                    newNoteView.setNoBottom();
                }
                notesHolder.addView(newNoteView);
            }

        }
    }

    private class Note {
        String content;
        int time;

        TimeHelper timeHelper = new TimeHelper();

        public Note (int time, String content) {
            setContent(content);
            setTime(time);
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getTime() {
            return time;
        }

        public String getTimeAsString() {
            Date date = timeHelper.timeSince1970ToDate(time);

            // Formats as abbreviated day name, day of month, abbreviated month and two-digit year,
            // in the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yy");
            return dateFormat.format(date);
        }

        public void setTime(int time) {
            this.time = time;
        }
    }
}
