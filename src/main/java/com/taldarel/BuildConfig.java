package com.taldarel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taldarel.sampletrainer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "customappsmaster";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "Fitcoach 5.3.0";
  
  public static final Boolean CHART2GREY = true;
  public static final Boolean CUSTOM = true;
  public static final Integer CUSTTRAINERAPPID = 0;
  public static final Boolean CHART1BLACK = false;
  public static final Boolean LOGINBUTTONBLACK = false;
}
