package org.cocos2dx.hellocpp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.chillingo.puzzlecraft2.android.gplay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "AllInOnePackagingChillingo";
  public static final int VERSION_CODE = 14002;
  public static final String VERSION_NAME = "1.4.0";
  public static final String FLAVOR_packaging = "AllInOnePackaging";
  public static final boolean USE_CRASHLYTICS = true;
  public static final boolean USE_FACEBOOK = true;
  public static final boolean USE_MOBILE_APP_TRACKING = true;
  public static final boolean USE_FACEBOOK_LOGGING = true;
  public static final boolean USE_FUSE = true;
  public static final boolean FUSE_WRITE_EVENTS_TO_CSV = false;
  public static final boolean USE_PLAY_GAMES = false;
  public static final boolean IS_EXPASION_FILE_ENABLED = false;
  public static final String FLAVOR_publisher = "Chillingo";
  public static final String GOOGLE_PLAY_API_KEY = "YOUR_GOOGLE_PLAY_API_KEY";
  public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
}
