/*
 * Base URLs for backgrounds, the app server, and standard and custom exercise videos; video
 * file names are appended directly to the video bases. The JVM system property fitness.server
 * (a base such as http://127.0.0.1:8765), when set, points all four at that one server.
 */
package com.taldarel;

public class Constants {
    private static final String server = System.getProperty("fitness.server");
    public static final String backgroundPath = server == null ? "http://custom.fitness-app.example/app_backgrounds/" : server + "/app_backgrounds/";
    public static final String serverUrl = server == null ? "https://www.fitness-app.example/app_server_android.php" : server + "/app_server_android.php";
    public static final String exerciseVideoPath = server == null ? "http://exvideos.fitness-app.example/" : server + "/";
    public static final String customExerciseVideoPath = server == null ? "http://custex.fitness-app.example/" : server + "/";
}
