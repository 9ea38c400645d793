/*
 * A multipart/form-data POST over HttpURLConnection: header fields become request headers, form
 * fields and file parts are written as they are added, and finish() ends the body and returns the
 * reply's lines.
 */
package com.taldarel.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private HttpURLConnection httpConn;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Must be called before any field or file is added, while the request can still take headers.
     */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        PrintWriter w = getWriter();
        w.append("--" + boundary).append(LINE_FEED);
        w.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        w.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        w.append(LINE_FEED);
        w.append(value).append(LINE_FEED);
        w.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        PrintWriter w = getWriter();
        w.append("--" + boundary).append(LINE_FEED);
        w.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                .append(LINE_FEED);
        w.append("Content-Type: application/octet-stream").append(LINE_FEED);
        w.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        w.append(LINE_FEED);
        w.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        w.append(LINE_FEED);
        w.flush();
    }

    /**
     * Ends the body and returns the reply's lines; an HTTP error status throws IOException.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();
        PrintWriter w = getWriter();
        w.append("--" + boundary + "--").append(LINE_FEED);
        w.close();

        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned non-OK status: " + status);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        httpConn.disconnect();
        return response;
    }

    /**
     * Opens the request body on first use, so header fields added before it still go out.
     */
    private PrintWriter getWriter() throws IOException {
        if (writer == null) {
            outputStream = httpConn.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        }
        return writer;
    }
}
