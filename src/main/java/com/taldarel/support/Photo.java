/*
 * One progress photo in the grid: an uploaded one (name, date, file name in PTDProgressPhotos and
 * its url) or one still queued for upload (toUpload, read from filePath).
 */
package com.taldarel.support;

public class Photo {

    private String name;
    /**
     * Seconds since 1970.
     */
    private int date;
    private boolean toUpload;
    private String filename;
    private String url;
    private String filePath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public boolean getToUpload() {
        return toUpload;
    }

    public void setToUpload(boolean toUpload) {
        this.toUpload = toUpload;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
