package com.obsanix.squared.connected;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obsanix.squared.connected";
  public static final String BUILD_TYPE = "signingConfigs";
  public static final String FLAVOR = "myed";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "4.0.4";
  public static final String domain = "https://api.schoolapp.example/";
  public static final String appNAME = "MyED";
  public static final String scanNAME = "ED SCAN";
  public static final String findURL = "findschools.php";
}
