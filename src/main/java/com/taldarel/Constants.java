/*
 * Fixed base URLs for backgrounds, the app server, and standard and custom exercise videos; video
 * file names are appended directly to the video bases.
 */
package com.taldarel;

public class Constants {
    public static final String backgroundPath = "http://custom.fitness-app.example/app_backgrounds/";
    public static final String serverUrl = "https://www.fitness-app.example/app_server_android.php";
    public static final String exerciseVideoPath = "http://exvideos.fitness-app.example/";
    public static final String customExerciseVideoPath = "http://custex.fitness-app.example/";
}
