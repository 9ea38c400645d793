/*
 * The signed-in user and the current selection (client, trainer, program, workout and event),
 * kept in the "com.taldarel" shared preferences. The constructor loads every value; each setter
 * stores its value at once, so a PTDUser made later, on any screen, reads it back.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PTDUser {

    Context mContext;
    /**
     * Every key lives in this one "com.taldarel" file, which MainActivity also uses for its
     * per-client keys.
     */
    SharedPreferences prefs;

    int userId;
    String token;
    String type;
    int clientId;
    int trainerId;
    int programId;
    int programNumber;
    String programTitle;
    int eventId;

    /**
     * Each field falls back to a default when its key is missing: 0 for ids and numbers, an empty
     * string for the token and title, and "none" for the type.
     */
    public PTDUser(Context context) {
        mContext = context;
        prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        userId = prefs.getInt("userId", 0);
        token = prefs.getString("id_token", "");
        type = prefs.getString("type", "none");
        clientId = prefs.getInt("clientId", 0);
        trainerId = prefs.getInt("trainerId", 0);
        programId = prefs.getInt("programId", 0);
        programNumber = prefs.getInt("programNumber", 0);
        programTitle = prefs.getString("programTitle", "");
        eventId = prefs.getInt("eventId", 0);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
        // commit writes to disk before it returns, on the calling thread. Each setter here works
        // this way.
        prefs.edit().putInt("userId", userId).commit();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        prefs.edit().putString("id_token", token).commit();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        prefs.edit().putString("type", type).commit();
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
        prefs.edit().putInt("clientId", clientId).commit();
    }

    public int getTrainerId() {
        return trainerId;
    }

    public void setTrainerId(int trainerId) {
        this.trainerId = trainerId;
        prefs.edit().putInt("trainerId", trainerId).commit();
    }

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
        prefs.edit().putInt("programId", programId).commit();
    }

    public int getProgramNumber() {
        return programNumber;
    }

    public void setProgramNumber(int programNumber) {
        this.programNumber = programNumber;
        prefs.edit().putInt("programNumber", programNumber).commit();
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public void setProgramTitle(String programTitle) {
        this.programTitle = programTitle;
        prefs.edit().putString("programTitle", programTitle).commit();
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
        prefs.edit().putInt("eventId", eventId).commit();
    }

    /**
     * Logs out: clears the user, client and trainer ids, the token and the type, and returns the
     * intent that opens the login screen. The caller starts it.
     */
    public Intent resetAndReauth() {
        // Only these five keys are removed. The program, workout and event values, the saved
        // version code and the per-client keys are kept, both in the preferences and in this
        // object's fields.
        prefs.edit()
                .remove("userId")
                .remove("id_token")
                .remove("type")
                .remove("clientId")
                .remove("trainerId")
                .commit();
        // These fields are reset to the constructor's defaults, so this object matches one freshly
        // loaded after the removal.
        userId = 0;
        token = "";
        type = "none";
        clientId = 0;
        trainerId = 0;
        return new Intent(mContext, Authenticate.class);
    }

    public void saveLastLoggedInVersionCode() {
        // The stored value is the version code of the running build.
        prefs.edit().putInt("lastLoggedInVersionCode", BuildConfig.VERSION_CODE).commit();
    }

    public boolean hasLoggedInThisVersion() {
        // This is false when nothing was saved, because the default is 0, and it is false after an
        // update. For example, a saved 12 against a build of 13 gives false.
        return prefs.getInt("lastLoggedInVersionCode", 0) == BuildConfig.VERSION_CODE;
    }
}
