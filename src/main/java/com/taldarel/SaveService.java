/*
 * Uploads work that was queued while offline. Each run that finds a network drains five named
 * queues in a fixed order: three hold plain parameter maps posted as forms, and two hold maps with
 * a "filePath" sent as a multipart upload. For each queue the list of map filenames is loaded and
 * every entry is tried once. Map files that uploaded are deleted, and the list is rewritten with
 * the names still pending. Writers such as ResultsTrackingSheet add names to these lists; this
 * service only removes them.
 */
package com.taldarel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.taldarel.support.FileHelper;
import com.taldarel.support.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveService extends IntentService {

    Context mContext;
    PTDUser user;
    Intent globint = new Intent();
    FileHelper fileHelper;

    public SaveService() {
        super("SaveService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs each intent in turn on a worker thread, so the blocking network calls
        // below stay off the UI thread.
        this.globint = intent;
        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        if (fileHelper.haveNetworkConnection()) {
            String arrayName;
            arrayName = "recordsToServer";
            this.saveArrayOfMaps(arrayName);
            arrayName = "foodLater";
            this.saveArrayOfMaps(arrayName);
            arrayName = "adherenceLater";
            this.saveArrayOfMaps(arrayName);
            arrayName = "compVidsLater";
            this.saveArrayOfMapsWithFile(arrayName);
            arrayName = "progressPhotoLater";
            this.saveArrayOfMapsWithFile(arrayName);

        }
    }

    /**
     * An entry counts as sent only when saveHttp reports success; its backing file, the name plus
     * ".ser", is then deleted. The list is rewritten even when empty, keeping names queued
     * meanwhile.
     */
    public void saveArrayOfMaps(String arrayName) {
        ArrayList<String> filesNotSaved = new ArrayList<String>();
        String[] filesToServer = fileHelper.loadArray(arrayName);
        for (int i = 0; i < filesToServer.length; i++) {
            Boolean saved = saveHttp(filesToServer[i]);
            if(saved) {
                //have saved, so don't add to filesNotSaved
                fileHelper.deleteFile(filesToServer[i] + ".ser");
            }
            else {
                filesNotSaved.add(filesToServer[i]);
            }

        }
        //resave list of files still waiting to save, with any queued while these were sent
        keepNewlyQueued(filesNotSaved, filesToServer, arrayName);
        String[] saveArray = filesNotSaved.toArray(new String[filesNotSaved.size()]);
        fileHelper.saveArray(saveArray, arrayName);
    }

    private void keepNewlyQueued(ArrayList<String> filesNotSaved, String[] filesSent, String arrayName) {
        List<String> sent = Arrays.asList(filesSent);
        for (String name : fileHelper.loadArray(arrayName)) {
            if (!sent.contains(name)) {
                filesNotSaved.add(name);
            }
        }
    }

    /**
     * Reads each queued map, tries a multipart upload with its file, deletes the map file on
     * success and rewrites the queue list at the end. A failed upload raises the map's
     * saveAttempts, which starts at 1 as its writers set it, and the entry leaves the queue once
     * that passes 3.
     */
    private void saveArrayOfMapsWithFile(String arrayName) {
        if(fileHelper.haveNetworkConnection()) {
            ArrayList<String> filesNotSaved = new ArrayList<String>();
            String[] filesToServer = fileHelper.loadArray(arrayName);
            for (int i = 0; i < filesToServer.length; i++) {
                String filename = filesToServer[i];
                Map<String, String> saveMap = fileHelper.readMapFromFile(filename);
                int attemptsInt = 1;
                if(saveMap.get("saveAttempts") != null) {
                    attemptsInt = Integer.parseInt(saveMap.get("saveAttempts"));
                }
                Boolean saved = this.postToServerWithFile(saveMap);
                if(saved) {
                    //have saved, so don't add to filesNotSaved
                    fileHelper.deleteFile(filesToServer[i] + ".ser");
                }
                else {
                    attemptsInt++;
                    if(attemptsInt <= 3) {
                        filesNotSaved.add(filesToServer[i]);
                    }
                    saveMap.put("saveAttempts", Integer.toString(attemptsInt));
                    fileHelper.writeMapToFile(saveMap, filename);
                }
            }
            //resave list of files still waiting to save, with any queued while these were sent
            keepNewlyQueued(filesNotSaved, filesToServer, arrayName);
            String[] saveArray = filesNotSaved.toArray(new String[filesNotSaved.size()]);
            fileHelper.saveArray(saveArray, arrayName);
        }

    }

    /**
     * Success means the response parses as JSON with "status" equal to "success", or (foodSave and
     * adherenceSave) as an array whose second element is "correct"; any other or unparsable reply
     * counts as failure, so the file stays queued.
     */
    private Boolean saveHttp(String filename) {
        Boolean savedOk = false;
        Map<String,String> params = fileHelper.readMapFromFile(filename);
        String result = fileHelper.postToServer(params);
        try {
            if(result.trim().startsWith("[")) {
                return new JSONArray(result).optString(1).equals("correct");
            }
            JSONObject resultObject = new JSONObject(result);
            String status = resultObject.optString("status");
            if(status.equals("success")) {
                savedOk = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return savedOk;
    }

    /**
     * Returns false without any network call when "filePath" is missing, empty or names no
     * existing file. Every map entry is sent as a form field, and the file goes in the
     * "ptd_upload_file" part. An IOException also yields false.
     */
    private Boolean postToServerWithFile(Map<String,String> saveMap) {
        Boolean savedOk = false;
        String result = "";
        String attachmentName = "ptd_upload_file";
        try {
            String charset = "UTF-8";
            if(saveMap.get("filePath") == null) {
                return savedOk;
            }
            if(saveMap.get("filePath").equals("")) {
                return savedOk;
            }
            if(!fileHelper.fileExists(saveMap.get("filePath"))) {
                return savedOk;
            }
            File uploadFile1 = new File(saveMap.get("filePath"));
            String requestURL = Constants.serverUrl;

            MultipartUtility multipart = new MultipartUtility(requestURL, charset);

            multipart.addHeaderField("User-Agent", "CodeJava");
            multipart.addHeaderField("Test-Header", "Header-Value");

            for (Map.Entry<String, String> param : saveMap.entrySet()) {
                multipart.addFormField(param.getKey(), String.valueOf(param.getValue()));
            }
            multipart.addFilePart(attachmentName, uploadFile1);

            List<String> response = multipart.finish();

            // Only the first response line is parsed.
            if(response.size() >0) {
                result = response.get(0);
            }

            //check to make sure 'errors' empty
            try {
                JSONObject resultObject = new JSONObject(result);
                // A missing "errors" key gives an empty string, which fails to parse as an array,
                // so the upload counts as failed; only an empty array counts as success.
                JSONArray errorsArray = new JSONArray(resultObject.optString("errors"));
                if(errorsArray.length() == 0) {
                    savedOk =true;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        } catch (IOException ex) {
            System.err.println(ex);
        }

        return savedOk;

    }

}
