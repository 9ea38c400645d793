/*
 * Builds a vertical header view for one Section: it inflates a layout holding a toolbar, shows the
 * section's title, and toggles two menu items, a rounds label and a note action. The constructor
 * inflates the layout and finds the toolbar, setUpToolbar inflates the menu and hides both items,
 * then populate shows them again according to the section's data. Choosing the note action starts
 * the InstNut activity with the section's note.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.taldarel.InstNut;
import com.taldarel.R;
import com.taldarel.Section;

public class SectioHeaderView extends LinearLayout {

    Toolbar sectToolbar;
    Context mContext;
    Section section;

    public SectioHeaderView(Context context, Section section){
        this(context, section, null);
    }

    public SectioHeaderView(Context context, Section section, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.NoteViewAttributes,
                0,0
        );

        a.recycle();

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.START);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );

        // Attaching to this view lets findViewById below find the toolbar among this view's
        // children.
        layoutInflater.inflate(R.layout.section_header_layout, this, true);

        this.section = section;

        sectToolbar = (Toolbar) findViewById(R.id.sectToolbar);

        // Must run before populate, because populate looks up menu items that exist only after
        // inflateMenu.
        setUpToolbar();
        populate();


    }

    public void setUpToolbar() {
        sectToolbar.inflateMenu(R.menu.section_header_toolbar);

        sectToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the note click as handled; any other item returns false and
                // is left to other handlers.
                switch (item.getItemId()){
                    case R.id.view_note:
                        goSectionNote();
                        return true;
                    default:
                        return false;
                }
            }
        });

        hideNoteButton();
        hideRoundsText();
    }

    private void populate() {


        sectToolbar.setTitle(getSectionTitle());

        // An empty note hides the view action, and any other note shows it.
        if(section.getNote().equals("")){
            hideNoteButton();
        }else{
            showNoteButton();
        }

        // The rounds label appears only when getRoundsSelect is exactly 1; for example, 3 rounds
        // gives the title "3 Rounds".
        if(section.getRoundsSelect() == 1){
            setRoundsText(section.getRounds()+" Rounds");
            showRoundsText();
        }else{
            hideRoundsText();
        }
    }

    private void hideNoteButton(){
        sectToolbar.getMenu().findItem(R.id.view_note).setVisible(false);
    }

    private void showNoteButton(){
        sectToolbar.getMenu().findItem(R.id.view_note).setVisible(true);
    }

    private void setRoundsText(String text){
        sectToolbar.getMenu().findItem(R.id.sect_rounds).setTitle(text);
    }

    private void showRoundsText(){
        sectToolbar.getMenu().findItem(R.id.sect_rounds).setVisible(true);
    }

    private void hideRoundsText(){
        sectToolbar.getMenu().findItem(R.id.sect_rounds).setVisible(false);
    }

    private String getSectionTitle(){
        String retText = section.getTitle();

        // An empty title falls back to the letter, so letter B gives "Section B".
        if("".equals(retText)){ //use letter
            retText = "Section " + section.getLetter();
        }

        return retText;
    }

    private void goSectionNote(){
        // Does nothing for an empty note. The extras pass the raw title, which can be empty,
        // unlike the toolbar title.
        if(!section.getNote().equals("")){
            Intent InstrIntent = new Intent(mContext, InstNut.class);
            InstrIntent.putExtra("title", section.getTitle());
            InstrIntent.putExtra("data", section.getNote());
            InstrIntent.putExtra("backTo", "prog");
            mContext.startActivity(InstrIntent);
        }

    }
}
