/*
 * Shows a PDF attachment page by page with android.graphics.pdf.PdfRenderer. The extra "path" is a
 * file URI when "fileOrUrl" is "file"; when it is "url" the file is first downloaded into the
 * PTDVideos folder, where CalendarEntry looks for a saved copy next time. "backTo" "prog" adds the
 * back-to-program menu item. A file that cannot be read or rendered gives a message, not a crash.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.support.Helper;

import java.io.File;

public class PDFViewer extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;
    CustomColors colors;
    ViewGroup pagesHolder;
    ViewGroup progressRotator;
    String backTo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);
        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);
        pagesHolder = (ViewGroup) findViewById(R.id.pdf_pages);
        progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);

        Intent pdfIntent = getIntent();
        backTo = pdfIntent.getStringExtra("backTo");
        setTitle(pdfIntent.getStringExtra("title"));
        setColors();

        String path = pdfIntent.getStringExtra("path");
        // Any value other than "file" takes the download path.
        if (pdfIntent.getStringExtra("fileOrUrl").equals("file")) {
            showPdf(new File(Uri.parse(path).getPath()));
        } else {
            // The download runs off the main thread. The pages are drawn in onPostExecute, which
            // runs back on the main thread.
            AsynchDownloadPdf downloader = new AsynchDownloadPdf();
            downloader.execute(path);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        menu.add(Menu.NONE, R.id.action_home, 1, R.string.select_client)
                .setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        colors.menuItemColor(menu.findItem(R.id.action_home));
        // With no "backTo" extra, the field holds the value returned by getStringExtra instead of
        // the empty default.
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

    /**
     * Renders every page to a bitmap as wide as the screen, on white, one ImageView per page.
     */
    public void showPdf(File pdfFile) {
        try {
            // PdfRenderer reads from a seekable file descriptor, so the file is opened read-only
            // rather than through a stream.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            int width = new Helper(mContext).getScreenWidth();
            // PdfRenderer allows only one open page at a time, so each page is closed before the
            // next openPage call.
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The page's aspect ratio is kept, using integer division. For example, a screen
                // width of 1080 and a 612 by 792 page give 1080 * 792 / 612 = 1397, with the .6
                // cut off.
                int height = width * page.getHeight() / page.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Rendering draws onto the bitmap as it is, so a page with no background fill
                // would otherwise show through as transparent.
                bitmap.eraseColor(Color.WHITE);
                // With no clip and no transform, the whole page is scaled to fill the bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();

                ImageView pageView = new ImageView(mContext);
                pageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                pageView.setImageBitmap(bitmap);
                pagesHolder.addView(pageView);
            }
            // The renderer is closed before the descriptor it reads from.
            renderer.close();
            fd.close();
        } catch (Throwable e) {
            Log.e("PTD", "Exception Caught showPdf: " + e.toString());
            String TMess = "Unable to open the document";
            Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
        }
    }

    public void setColors() {
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);
        colors.updateProgressRotator(progressRotator);
    }

    /**
     * Downloads the file named by the last part of the URL into PTDVideos, then shows it.
     */
    private class AsynchDownloadPdf extends AsyncTask<String, String, Boolean> {
        /**
         * The file is set in doInBackground and read in onPostExecute. AsyncTask runs these in
         * that order.
         */
        File pdfFile;

        @Override
        protected void onPreExecute() {
            progressRotator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String[] parts = FileHelper.splitPath(params[0]);
            // The last part of the URL becomes the file name, so two URLs that end in the same
            // name share one saved file.
            String fileName = parts[parts.length - 1];
            // This path is built separately from the download call. It must name the same folder
            // and file that downloadVideoFile writes to, or showPdf opens the wrong file.
            pdfFile = new File(mContext.getExternalFilesDir(null), "PTDVideos" + File.separator + fileName);
            return fileHelper.downloadVideoFile(params[0], fileName);
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            progressRotator.setVisibility(View.GONE);
            // Any false result from the download is reported as a connection problem.
            if (downloaded) {
                showPdf(pdfFile);
            } else {
                String TMess = "There was a problem with your intenet connection";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
            }
        }
    }
}
