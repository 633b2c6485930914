package it.melleren.loquis;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.melleren.loquis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13089;
  public static final String VERSION_NAME = "3.2.5";
}
