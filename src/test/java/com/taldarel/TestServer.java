package com.taldarel;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one app-server stand-in per test JVM on a free loopback port, with the app's server
 * setting (Constants reads the fitness.server property) pointed at it before any app class loads.
 */
public final class TestServer {
    private static AppServer server;

    private TestServer() {
    }

    public static synchronized AppServer start() {
        if (server == null) {
            try {
                server = AppServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("fitness.server", server.baseUrl());
        }
        return server;
    }

    /** A fresh store: the server restarts on the same port from its seed. */
    public static synchronized AppServer reset() {
        start().stop();
        try {
            server = AppServer.start(server.port());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Takes the server away (no server answers at its address) until reset() brings it back. */
    public static synchronized void stop() {
        start().stop();
    }

    /** Plays the device's part: its WIFI and MOBILE networks, named, connected (online) or not. */
    public static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, online);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
            if (type == ConnectivityManager.TYPE_WIFI) {
                shadowOf(cm).setActiveNetworkInfo(online ? info : null);
            }
        }
    }

    /**
     * Signs in as a seed user the way a finished login leaves the app (user, token, type, and the
     * client and trainer the app acts for), online, and returns the server's auth reply.
     */
    public static JSONObject signIn(Context context, String email, String password, int clientId, int trainerId) {
        start();
        try {
            String body = "rtype=auth&email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8") + "&app_of_trainer_id=0";
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/app_server_android.php").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
            JSONObject reply;
            try (InputStream in = connection.getInputStream()) {
                reply = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
            PTDUser user = new PTDUser(context);
            user.setUserId(reply.getInt("user_id"));
            user.setToken(reply.getString("token"));
            user.setType(reply.getString("type"));
            user.setClientId(clientId);
            user.setTrainerId(trainerId);
            user.saveLastLoggedInVersionCode();
            setOnline(context, true);
            return reply;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, as a device would, until the condition holds or 10 s pass. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts of the visible TextViews (buttons and fields included) under the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
