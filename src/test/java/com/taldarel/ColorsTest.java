/*
 * Robolectric tests that the colours a trainer sets on the server are stored and applied. The
 * first test drives the app as a user would: from the splash through the login screen to the home
 * screen and the comparison-video recorder, then logs out and checks the login screen again. The
 * second test feeds server colour replies straight to CustomColors and checks which values a fresh
 * instance reads back. Bar colours are read from the layered background of the ActionBarContainer,
 * which is found by walking the window's view tree and read by reflection.
 */
package com.taldarel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorsTest {
    // Tara's colours in the server's seed (not the app's defaults)
    private static final int RED = 0xff6a1b9a, GREEN = 0xff00838f, BAR = 0xff3e2723, BAR_TEXT = 0xffffe082;
    /**
     * The application the screens run on, also used as the context for CustomColors and PTDUser.
     */
    private Application app;

    @Before
    public void setUp() {
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        // The device is online but not signed in, so the first test logs in through the real login
        // screen.
        TestServer.setOnline(app, true);
    }

    @Test
    public void trainersColoursFromLoginAreAppliedOnTheNextScreens() throws Exception {
        // the app starts as the launcher starts it: the splash makes the folder the background goes to
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Three seconds of main-looper time pass before the splash's next activity is read, so its
        // delayed work has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Authenticate login = Robolectric.buildActivity(Authenticate.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText("cathy@client.example");
        ((EditText) login.findViewById(R.id.passwordField)).setText("cathy123");
        login.findViewById(R.id.loginButton).performClick();
        // The peek leaves the started intent in place, so getNextStartedActivity can take it again
        // below.
        assertTrue(TestServer.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null));
        File background = new File(app.getExternalFilesDir(null), "PTDVideos/tara_background.png");
        // The background image is written into PTDVideos; a length above zero means the download
        // has written its data.
        assertTrue(TestServer.idleUntil(() -> background.length() > 0));

        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The bar's layered background holds the trainer's bar colour in one layer and the green
        // in its bottom border layer.
        assertEquals(BAR, barColour(home, R.id.actionbar_background));
        assertEquals(GREEN, barColour(home, R.id.actionbar_bottom_border));
        Spanned title = (Spanned) home.getSupportActionBar().getTitle();
        // The title is a Spanned, and its first ForegroundColorSpan carries the bar text colour.
        assertEquals(BAR_TEXT, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(RED, home.clientName.getCurrentTextColor());
        assertEquals(RED, home.scheduleButton.getCurrentTextColor());
        // A BitmapDrawable background shows that the downloaded image is in use.
        assertTrue(home.findViewById(R.id.background_layout).getBackground() instanceof BitmapDrawable);

        // the comparison-video recorder wears them too
        Activity recorder = Robolectric.buildActivity(CompVideosRecord.class, CompVideoPhotoTest.exercise12(app)).setup().get();
        assertEquals(BAR, barColour(recorder, R.id.actionbar_background));
        assertTrue(recorder.findViewById(R.id.background_layout).getBackground() instanceof BitmapDrawable);

        // the colours stay after logging out: the login screen's button wears the trainer's red
        new PTDUser(app).resetAndReauth();
        // This login screen is built with no intent after resetAndReauth. The red button and the
        // bitmap background show that logging out does not clear the stored colours.
        Activity again = Robolectric.buildActivity(Authenticate.class).setup().get();
        assertEquals(RED, ((Button) again.findViewById(R.id.loginButton)).getCurrentTextColor());
        assertTrue(again.findViewById(R.id.background_layout).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void serverColoursKeepValidHexRefuseInvalidAndIgnoreNotSet() throws Exception {
        CustomColors colors = new CustomColors(app);
        // The first reply sets all four colours to valid six-digit hex values.
        colors.updateFromServer(colours("#6a1b9a", "#00838f", "#3e2723", "#ffe082"));
        // Each value in the second reply tests one rule. "123456" lacks the hash, "#12345" has
        // five digits and "" is empty, so red, green and the bar keep their values. "#80ffffff"
        // has eight digits including alpha and replaces the bar text colour.
        colors.updateFromServer(colours("123456", "#12345", "", "#80ffffff"));
        // Replies that are not colour JSON leave every stored value as it was.
        for (String unchanged : new String[] {"notset", "notallowed", ""}) {
            colors.updateFromServer(unchanged);
        }
        // A fresh instance reads back what was stored, proving the values persisted beyond the
        // first object.
        CustomColors stored = new CustomColors(app);
        assertEquals(RED, stored.getPTDRedCust());
        assertEquals(GREEN, stored.getPTDGreenCust());
        assertEquals(BAR, stored.getActionBarBgColor());
        assertEquals(0x80ffffff, stored.getActionBarTextColor());
        // A using_custom_background_android value of "0" reads as false.
        assertFalse(stored.getUsingCustomBackground());
    }

    /**
     * Builds a server colour reply with no custom background, so only the four colours vary
     * between calls.
     */
    private static String colours(String red, String green, String bar, String barText) throws Exception {
        return new JSONObject().put("red_color", red).put("green_color", green).put("action_bar_bg", bar)
                .put("action_bar_text", barText).put("background_filename_android", "")
                .put("using_custom_background_android", "0").toString();
    }

    private static int barColour(Activity screen, int layer) {
        // The ActionBarContainer keeps its background in the mBackground field as a LayerDrawable.
        // The layer id picks out one GradientDrawable.
        LayerDrawable bar = ReflectionHelpers.getField(actionBarContainer(screen.getWindow().getDecorView()), "mBackground");
        // getColor returns a ColorStateList, and its default colour is the solid fill.
        return ((GradientDrawable) bar.findDrawableByLayerId(layer)).getColor().getDefaultColor();
    }

    private static View actionBarContainer(View view) {
        // Matching on the simple name finds the container whatever package its class comes from.
        if (view.getClass().getSimpleName().equals("ActionBarContainer")) {
            return view;
        }
        // The search runs depth-first in child order. The first match wins, and null means this
        // branch holds no container.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = actionBarContainer(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
