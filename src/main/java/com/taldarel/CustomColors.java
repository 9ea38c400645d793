/*
 * Keeps the app's theme colors and background-image settings in a shared-preferences file and
 * applies them to buttons, text, edit fields, the action bar, progress spinners, tabs and floating
 * buttons. Incoming settings arrive as strings, from a Bundle or a JSON string, and are collected
 * into a map for saveColors(). saveColors() writes the map, reloads the fields through
 * loadColors() and starts the background download. Every styling method reads the cached fields,
 * so it shows the values as of the last loadColors() call.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.taldarel.support.FileHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app's current theme colors and applies them to views, drawables and the action bar.
 * The colors are the stored ones, with the resource colors as defaults (see loadColors()).
 */
public class CustomColors {
    Context mContext;
    FileHelper fileHelper;
    PTDUser user;

    /**
     * Remembers the last view passed to updateBackgroundImage().
     */
    View backgroundView = null;

    private int ptdRedCust;
    private int ptdGreenCust;
    private int actionBarBgColor;
    private int actionBarTextColor;
    private String backgroundFilename;
    /**
     * Set from the stored boolean, which saveColors() makes true only when the incoming flag is
     * exactly "1".
     */
    private Boolean usingCustomBackground;

    /**
     * Constructor. Sets mContext, initialises the file helper and user, then loads the colors.
     *
     * @param context
     */
    public CustomColors(Context context) {
        mContext = context;
        fileHelper = new FileHelper(mContext);
        user = new PTDUser(mContext);

        loadColors();

    }

    /**
     * Loads the stored colors and background settings; the resource colors are the defaults.
     */
    public void loadColors() {
        // Each value falls back to its resource color when its key has never been stored, so a
        // fresh install shows the resource palette. The keys match the ones saveColors() writes.
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        ptdRedCust = prefs.getInt("redString", mContext.getResources().getColor(R.color.ptd_red));
        ptdGreenCust = prefs.getInt("greenString", mContext.getResources().getColor(R.color.ptd_green));
        actionBarBgColor = prefs.getInt("actBarBgString", mContext.getResources().getColor(R.color.action_bar_color));
        actionBarTextColor = prefs.getInt("actBarTextString", mContext.getResources().getColor(R.color.action_bar_text_color));
        backgroundFilename = prefs.getString("backgroundFilename", "");
        usingCustomBackground = prefs.getBoolean("usingCustomBackground", false);
    }

    public int getPTDRedCust() {
        return ptdRedCust;
    }

    public int getPTDGreenCust() {
        return ptdGreenCust;
    }

    public int getActionBarBgColor() {
        return actionBarBgColor;
    }

    public int getActionBarTextColor() {
        return actionBarTextColor;
    }

    public String getBackgroundPath() {
        // The path is built from the cached backgroundFilename. It must stay in step with the path
        // built in updateBackgroundImage() and with the file downloadBackgroundImage() writes.
        String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        return RootDir + File.separator + backgroundFilename;
    }

    public Boolean getUsingCustomBackground() {
        return usingCustomBackground;
    }

    /**
     * Pulls the color strings from the bundle and, if the clients can edit flag is set to 1
     * or the user is their own trainer, saves the settings via saveColors().
     *
     * @param dataExtras
     * @return True or False for Notifying the user
     */
    public Boolean updateFromBundle(Bundle dataExtras) {

        Boolean notify=false;
        // red, green, actionbar backgroud, actionbar text, clients can edit, and notify
        String redString = dataExtras.getString("red_color");
        String greenString = dataExtras.getString("green_color");
        String actBarBgString = dataExtras.getString("action_bar_bg");
        String actBarTextString = dataExtras.getString("action_bar_text");
        String backgroundFilename = dataExtras.getString("background_filename_android");
        String usingCustomBackgroundString = dataExtras.getString("using_custom_background_android");
        String notifyString = dataExtras.getString("notify");
        String clientsCanUpdate = dataExtras.getString("clients_can_update_android");

        Map<String, String> colorMap = new LinkedHashMap<String, String>();

        colorMap.put("redString", redString);
        colorMap.put("greenString", greenString);
        colorMap.put("actBarBgString", actBarBgString);
        colorMap.put("actBarTextString", actBarTextString);
        colorMap.put("backgroundFilename", backgroundFilename);
        colorMap.put("usingCustomBackgroundString", usingCustomBackgroundString);

        // Colors are saved only when clients are allowed to update, or when the user's trainer id
        // equals their own id. The notify flag is worked out either way.
        if (clientsCanUpdate.equals("1") || user.getTrainerId() == user.getUserId()) {

            saveColors(colorMap);

        }

        // Only the exact string "1" requests a notification. Any other value leaves notify false.
        if (notifyString.equals("1")) notify = true;


        return notify;
    }

    public void updateFromServer(String colorString) throws JSONException {
        // These sentinel strings and the empty string mean there are no colors to apply. The
        // stored values are then left as they are.
        if (colorString.equals("notset") || colorString.equals("notallowed") || colorString.equals("")) return;
        JSONObject colorObject = new JSONObject(colorString);
        Map<String, String> colorMap = new LinkedHashMap<String, String>();
        // optString returns "" for a missing key, and saveColors() skips empty colors. A missing
        // key therefore keeps the previously stored color.
        colorMap.put("redString", colorObject.optString("red_color"));
        colorMap.put("greenString", colorObject.optString("green_color"));
        colorMap.put("actBarBgString", colorObject.optString("action_bar_bg"));
        colorMap.put("actBarTextString", colorObject.optString("action_bar_text"));
        colorMap.put("backgroundFilename", colorObject.optString("background_filename_android"));
        colorMap.put("usingCustomBackgroundString", colorObject.optString("using_custom_background_android"));
        saveColors(colorMap);
    }

    /**
     * Stores the valid hex colors and the background settings, reloads them, and downloads a
     * custom background.
     *
     * @param colorMap this is a map of string values
     */
    public void saveColors(Map<String, String> colorMap) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).edit();
        // A color is written only when it is non-empty and Color.parseColor accepts it. Otherwise
        // the old stored value, or the resource default, stays in effect.
        for (String key : new String[]{"redString", "greenString", "actBarBgString", "actBarTextString"})
            if (!TextUtils.isEmpty(colorMap.get(key)) && checkHex(colorMap.get(key))) edit.putInt(key, Color.parseColor(colorMap.get(key)));
        // The filename and the flag are written every time, unlike the colors. A missing flag
        // stores false.
        edit.putString("backgroundFilename", colorMap.get("backgroundFilename"));
        edit.putBoolean("usingCustomBackground", "1".equals(colorMap.get("usingCustomBackgroundString")));
        // commit() writes synchronously, so loadColors() on the next line reads the new values.
        edit.commit();
        loadColors();
        // This runs after loadColors(), so backgroundFilename, and through it getBackgroundPath(),
        // already refer to the new file.
        if (usingCustomBackground) downloadBackgroundImage(backgroundFilename);
    }

    /**
     * Scales by screen density. For example, 16 dp on a density-2.0 screen gives 32 px.
     */
    public static float dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public void downloadBackgroundImage(String filename) {
        // The remote file is the background base path plus the filename. It is saved at
        // getBackgroundPath(), which is where updateBackgroundImage() looks for it.
        Ion.with(mContext.getApplicationContext()).load(Constants.backgroundPath + filename).write(new File(getBackgroundPath()));
    }


    /**
     * Accepts anything Color.parseColor accepts, including "#RRGGBB", "#AARRGGBB" and the color
     * names it knows, so the check covers more than hex.
     */
    public static boolean checkHex(String string) {
        boolean isOk = true;
        try {
            Color.parseColor(string);
        } catch (IllegalArgumentException e) {
            isOk = false;
        }
        return isOk;
    }

    /**
     * This method gives the main buttons an outlined look that fills when pressed.
     *
     * @param button this is the button object.
     */
    public void updateElButton(Button button) {

        button.setPadding(20, 6, 20, 6);

        // solid element of the button
        GradientDrawable gradient =
                new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{mContext.getResources().getColor(R.color.ptd_transparent),
                                mContext.getResources().getColor(R.color.ptd_transparent)});
        gradient.setCornerRadius(5f);
        gradient.setStroke(2, ptdRedCust);

        // solid element for when the button is pressed
        GradientDrawable gradient_pressed =
                new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{mContext.getResources().getColor(R.color.ptd_light_grey),
                                mContext.getResources().getColor(R.color.ptd_light_grey)});
        gradient_pressed.setCornerRadius(5f);
        gradient_pressed.setStroke(2, ptdRedCust);

        // A StateListDrawable uses the first state that matches. The pressed entry comes first, so
        // a pressed button shows the grey fill.
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradient_pressed);
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, gradient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(stateListDrawable);
        } else {
            button.setBackgroundDrawable(stateListDrawable);
        }

        button.setTextColor(ptdRedCust);

    }

    public void updateActionBar(ActionBar actBar) {

        // The resource must be a LayerDrawable whose two layers are GradientDrawables. Otherwise
        // the casts here and below throw ClassCastException.
        LayerDrawable layerDrawable = (LayerDrawable) mContext.getResources().getDrawable(R.drawable.actionbar_bg);

        // find drawable by layer id
        GradientDrawable backgroundDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.actionbar_background);

        // set your colour
        backgroundDrawable.setColor(actionBarBgColor);

        GradientDrawable bottomDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.actionbar_bottom_border);

        // The bottom border layer takes the green theme color, while the rest of the bar takes the
        // action-bar background color.
        bottomDrawable.setColor(ptdGreenCust);
        actBar.setBackgroundDrawable(layerDrawable);

        setActionbarTextColor(actBar, actionBarTextColor);

    }


    public void updateProgressRotator(ViewGroup progressRotator) {

        // The spinner must be the group's first child. A different layout makes this cast fail.
        ProgressBar progressBar = (ProgressBar) progressRotator.getChildAt(0);

        Drawable drawable = progressBar.getIndeterminateDrawable();

        drawable.setColorFilter(colorToColorFilter(ptdRedCust));
        progressBar.setIndeterminateDrawable(drawable);

    }


    private void setActionbarTextColor(ActionBar actBar, int color) {

        String title = actBar.getTitle().toString();

        Spannable spannableTitle = new SpannableString(title);

        // The span covers the whole title, so every character gets the action-bar text color.
        spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actBar.setTitle(spannableTitle);
    }

    /**
     * This method changes the overflow button color
     *
     * @param activity activity whose overflow button is colored
     */
    public void setOverflowButtonColor(final AppCompatActivity activity) {

        final ColorFilter colorFilter = colorToColorFilter(actionBarTextColor);
        // The overflow button is found by its content description, so this string must match the
        // one the support library gives that button.
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        // The listener runs on every layout pass until the overflow view exists. It then tints the
        // view and removes itself, so the tint is applied once.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (!outViews.isEmpty()) {
                    AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                    overflow.setColorFilter(colorFilter);
                    removeOnGlobalLayoutListener(decorView, this);
                }
            }
        });
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Before API 16, only the older method name removeGlobalOnLayoutListener exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public void menuItemColor(MenuItem item) {
        Drawable drawable = item.getIcon();
        // The filter is set on the icon drawable itself, so the item shows the new color without
        // the icon being set again.
        drawable.setColorFilter(colorToColorFilter(actionBarTextColor));
    }


    public void updateButtonImage(ImageView imageView) {


        Drawable drawable = imageView.getDrawable();

        drawable.setColorFilter(colorToColorFilter(ptdRedCust));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawable(drawable);
        }

    }

    /**
     * Every matrix row has zeros in its first four columns, so the source red, green and blue are
     * discarded and replaced by the constants in the fifth column. The alpha row copies the source
     * alpha, so the drawable's shape and transparency are kept.
     */
    public ColorFilter colorToColorFilter(int color) {

        int mR = (color & 0x00FF0000) / 65535;
        int mG = (color & 0x0000FF00) / 255;
        int mB = (color & 0x000000FF);

        // Replaces the color channels with the given color, keeps alpha
        float[] mat = new float[]
                {
                        0, 0, 0, 0, mR,
                        0, 0, 0, 0, mG,
                        0, 0, 0, 0, mB,
                        0, 0, 0, 1, 0

                };

        return new ColorMatrixColorFilter(mat);
    }


    public void updateBackgroundImage(View view) {

        backgroundView = view;
        // With a null view nothing happens. When custom backgrounds are off, the bundled blurred
        // background is used instead.
        if (backgroundView != null)
            if (usingCustomBackground) {

                String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";

                String backgroundFilePath = RootDir + File.separator + backgroundFilename;

                // If the file has not been downloaded yet, the view keeps its current background.
                if (fileHelper.fileExists(backgroundFilePath)) {

                    Bitmap bmp = BitmapFactory.decodeFile(backgroundFilePath);
                    BitmapDrawable ob = new BitmapDrawable(mContext.getResources(), bmp);


                    if (view != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            view.setBackgroundDrawable(ob);
                        } else
                            view.setBackgroundDrawable(ob);
                    }

                }
            } else {
                view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_blur));
            }
    }


    /**
     * The second argument is a color resource id, not a color value.
     */
    public void updateTextView(TextView textView, int color) {
        textView.setTextColor(mContext.getResources().getColor(color));
    }

    public void updateTextView(TextView textView) {
        textView.setTextColor(ptdRedCust);
    }


    public void updateEditText(EditText editText) {

        // Each step has its own try block, so a failure in one, such as a missing background,
        // still lets the other two run. Failures are only logged.
        try {
            editText.getBackground().setColorFilter(colorToColorFilter(ptdRedCust));
        } catch (Exception e) {
            Log.e("Exception", "Cols EDT1: " + e.toString());
        }
        try {
            setCursorDrawableColor(editText, ptdRedCust);
        } catch (Exception e) {
            Log.e("Exception", "Cols EDT2: " + e.toString());
        }

        try {
            tintWidget(editText, ptdRedCust);
        } catch (Exception e) {
            Log.e("Exception", "Cols EDT3: " + e.toString());
        }
    }

    public void updateEditText(EditText editText, int UnderlineColor) {

        // The parameter arrives as a color resource id and is replaced by the color it resolves
        // to. Unlike the one-argument overload, nothing here catches exceptions.
        UnderlineColor = mContext.getResources().getColor(UnderlineColor);
        editText.getBackground().setColorFilter(colorToColorFilter(UnderlineColor));
        setCursorDrawableColor(editText, ptdRedCust);
        tintWidget(editText, UnderlineColor);

    }


    /**
     * This method colors the cursor, thoug highlight will still be default blue
     *
     * @param editText this is the edittext to color the cursor of
     * @param color    int value of color
     */
    private void setCursorDrawableColor(EditText editText, int color) {

        try {
            // Reads private TextView and Editor fields by reflection. When a field is absent on a
            // platform version, the catch below swallows the error and the cursor keeps its
            // default look.
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            // The editor holds an array of two cursor drawables. Each slot gets its own drawable
            // loaded from the cursor resource, and both get the same filter.
            Drawable[] drawables = new Drawable[]{
                    ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes),
                    ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes)
            };
            drawables[0].setColorFilter(colorToColorFilter(color));
            drawables[1].setColorFilter(colorToColorFilter(color));
            fCursorDrawable.set(editor, drawables);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Tints the background of the view.
     *
     * @param view  view to change background color of
     * @param color int value of color
     */
    private void tintWidget(View view, int color) {
        // The background is wrapped so that DrawableCompat.setTint also works on API levels
        // without native tinting. A view without a background cannot be tinted here.
        Drawable wrappedDrawable = DrawableCompat.wrap(view.getBackground());
        DrawableCompat.setTint(wrappedDrawable, color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(wrappedDrawable);
        } else
            view.setBackgroundDrawable(wrappedDrawable);
    }


    public void updateFloatingActionButton(FloatingActionButton fab) {

        fab.setBackgroundTintList(ColorStateList.valueOf(ptdRedCust));

        // White icons on a light fill are hard to see, so the camera icon is switched to black.
        // Otherwise the existing icon is left unchanged.
        if (isTooLightForWhite(ptdRedCust)) {
            Drawable myFabSrc = ContextCompat.getDrawable(fab.getContext(), R.drawable.fab_camera);
            // newDrawable() followed by mutate() gives a separate copy, so the black filter does
            // not affect other uses of the same resource.
            Drawable willBeBlack = myFabSrc.getConstantState().newDrawable();
            willBeBlack.mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            fab.setImageDrawable(willBeBlack);
        }
    }

    public boolean isTooLightForWhite(int color) {
        boolean isTooLight = false;
        // One minus the perceived luminance (0.299 R + 0.587 G + 0.114 B over 255). Yellow
        // (255,255,0) gives about 0.886 luminance, so darkness is about 0.114 and the method
        // returns true. Pure red gives darkness about 0.701 and returns false.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

        if (darkness < 0.25) {
            isTooLight = true;
        } else isTooLight = false;

        return isTooLight;
    }

    /**
     * Colors the selected tab indicator.
     *
     * @param tabLayout tab layout to update
     */
    public void updateTabs(TabLayout tabLayout) {

        tabLayout.setSelectedTabIndicatorColor(ptdRedCust);
    }

    public void updateLine(View view) {
        view.setBackgroundColor(ptdRedCust);
    }

}
