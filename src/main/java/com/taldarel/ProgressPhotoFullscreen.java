/*
 * Shows one progress photo as large as the screen allows: the file in extra "filepath" when it
 * exists, otherwise the photo at extra "url".
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.taldarel.support.FileHelper;
import com.taldarel.support.GridViewImageAdapter;
import com.taldarel.support.Helper;

public class ProgressPhotoFullscreen extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    CustomColors colors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_photo_fullscreen);
        mContext = this;
        user = new PTDUser(mContext);
        colors = new CustomColors(mContext);
        // The title is fixed; no title extra is read.
        setTitle("Progress Photo");
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);
        colors.setOverflowButtonColor(this);

        ImageView photoView = (ImageView) findViewById(R.id.fullscreen_photo);
        String filePath = getIntent().getStringExtra("filepath");
        // A missing local file, or a path extra that is not given, falls through to loading from
        // the URL.
        if (new FileHelper(mContext).fileExists(filePath)) {
            // Sampled down to about the screen's width, so a full-size camera photo fits in memory.
            int width = new Helper(mContext).getScreenWidth();
            photoView.setImageBitmap(GridViewImageAdapter.decodeFile(filePath, width, width));
        } else {
            // Ion loads the image in the background. The placeholder stays in the view until the
            // bitmap arrives.
            Ion.with(mContext)
                    .load(getIntent().getStringExtra("url"))
                    .withBitmap()
                    .placeholder(R.drawable.thumbnail_placeholder)
                    .intoImageView(photoView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The food diary menu is reused, and the handler below expects it to hold both action_home
        // and action_logout.
        getMenuInflater().inflate(R.menu.food_diary_menu, menu);
        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                startActivity(user.resetAndReauth());
                // finish removes this screen, so going back after logging out does not return to
                // the photo.
                finish();
                return true;
            case R.id.action_home:
                // This screen is not finished here, so going back from home returns to the photo.
                startActivity(new Intent(this, MainActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
