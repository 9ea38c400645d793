/*
 * Shows a text from the launching intent: "title" becomes the screen title and "data", HTML as the
 * trainer wrote it, is rendered as ShowExercise renders notes. It is opened for section notes on a
 * program ("backTo" "prog", which adds the back-to-program menu item) and for text attachments on
 * the schedule.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

public class InstNut extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    CustomColors colors;
    String backTo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inst_nut);
        mContext = this;
        user = new PTDUser(mContext);
        colors = new CustomColors(mContext);

        Intent textIntent = getIntent();
        backTo = textIntent.getStringExtra("backTo");
        setTitle(textIntent.getStringExtra("title"));
        setColors();

        // Two passes, as in ShowExercise: escaped markup becomes markup, which is then rendered.
        TextView textView = (TextView) findViewById(R.id.inst_text);
        String html = Html.fromHtml(textIntent.getStringExtra("data")).toString();
        textView.setText(Html.fromHtml(html));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        menu.add(Menu.NONE, R.id.action_home, 1, R.string.select_client)
                .setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        colors.menuItemColor(menu.findItem(R.id.action_home));
        if (backTo.equals("prog")) {
            menu.add(Menu.NONE, R.id.back_to_program, 1, R.string.back_to_program)
                    .setIcon(R.drawable.ic_menu_paste_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            colors.menuItemColor(menu.findItem(R.id.back_to_program));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.back_to_program:
                startActivity(new Intent(this, ShowProgram.class));
                return true;
            case R.id.action_logout:
                startActivity(user.resetAndReauth());
                finish();
                return true;
            case R.id.action_home:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setColors() {
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);
    }
}
