/*
 * Shared helpers for the screens and services: the form post to the app server, the network
 * check, text and map files in the app's files directory, downloads into PTDVideos, and string
 * arrays kept in the "com.taldarel" preferences as <name>_size plus <name>_<i>.
 */
package com.taldarel.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.taldarel.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileHelper {

    Context mContext;

    public FileHelper(Context context) {
        mContext = context;
    }

    /**
     * Posts the map form-encoded, in its own order, to the app server and returns the reply body;
     * any failure gives "noInternet".
     */
    public String postToServer(Map<String, String> params) {
        String responseString;
        try {
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");
            URL url = new URL(Constants.serverUrl);
            HttpURLConnection ptdConnection = (HttpURLConnection) url.openConnection();
            ptdConnection.setRequestMethod("POST");
            ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            ptdConnection.setDoOutput(true);
            ptdConnection.getOutputStream().write(postDataBytes);
            InputStream in = ptdConnection.getInputStream();
            responseString = convertStreamToString(in);
            // A reply that fails partway is a failed request too.
            if (responseString == null) responseString = "noInternet";
        } catch (Exception e) {
            e.printStackTrace();
            responseString = "noInternet";
        }
        return responseString;
    }

    /**
     * Only connected WIFI or MOBILE network entries count, as in TrainerSelector.
     */
    public boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Reads line by line, appending "\n" after each line. Returns null if reading fails.
     */
    public String convertStreamToString(InputStream inputStream) {
        String result = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        } catch (Exception e) {
            Log.e("Exception", "File read failed: " + e.toString());
        }
        return result;
    }

    public void writeToFile(String data, String filename) {
        try {
            OutputStream out = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Returns "prob" when the file is missing or can't be read.
     */
    public String readFromFile(String filename) {
        String result = null;
        try {
            result = convertStreamToString(mContext.openFileInput(filename));
        } catch (Exception e) {
            Log.e("Exception", "File read failed: " + e.toString());
        }
        if (result == null) {
            result = "prob";
        }
        return result;
    }

    /**
     * Stores the map as <filename>.ser in the app's files directory.
     */
    public void writeMapToFile(Map<String, String> map, String filename) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(mContext.openFileOutput(filename + ".ser", Context.MODE_PRIVATE));
            out.writeObject(new LinkedHashMap<String, String>(map));
            out.close();
        } catch (Exception e) {
            Log.e("Exception", "Map write failed: " + e.toString());
        }
    }

    /**
     * Reads <filename>.ser; an empty map when it is absent or unreadable.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> readMapFromFile(String filename) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        try {
            ObjectInputStream in = new ObjectInputStream(mContext.openFileInput(filename + ".ser"));
            map = (Map<String, String>) in.readObject();
            in.close();
        } catch (Exception e) {
            Log.d("PTD", "No map read from " + filename + ": " + e.toString());
        }
        return map;
    }

    /**
     * Deletes a file, by its full name, from the app's files directory.
     */
    public void deleteFile(String filename) {
        mContext.deleteFile(filename);
    }

    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    public void renameFile(String fromPath, String toPath) {
        new File(fromPath).renameTo(new File(toPath));
    }

    /**
     * Downloads url into PTDVideos under the app's external files directory; true on success. A
     * failed download leaves no partial file behind.
     */
    public boolean downloadVideoFile(String url, String filename) {
        File file = new File(mContext.getExternalFilesDir(null) + File.separator + "PTDVideos", filename);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            Log.e("Exception", "Download failed: " + e.toString());
            file.delete();
            return false;
        }
    }

    /**
     * A missing entry becomes null; no size key gives an empty array.
     */
    public String[] loadArray(String arrayName) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }

    public void saveArray(String[] array, String arrayName) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.length);
        for (int i = 0; i < array.length; i++)
            editor.putString(arrayName + "_" + i, array[i]);
        editor.commit();
    }

    public void addToSavedArrayNoDuplicate(String item, String arrayName) {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : loadArray(arrayName)) {
            list.add(s);
        }
        if (!list.contains(item)) {
            list.add(item);
            saveArray(list.toArray(new String[list.size()]), arrayName);
        }
    }

    public void removeFromArray(String arrayName, String item) {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : loadArray(arrayName)) {
            if (!item.equals(s)) {
                list.add(s);
            }
        }
        saveArray(list.toArray(new String[list.size()]), arrayName);
    }

    /**
     * True when the reply's "errors" array is not empty, or the reply has no readable one.
     */
    public boolean hasErrors(String reply) {
        try {
            JSONArray errors = new JSONArray(new JSONObject(reply).optString("errors"));
            return errors.length() > 0;
        } catch (Exception e) {
            return true;
        }
    }

    public static String[] splitPath(String path) {
        return path.split("/");
    }
}
