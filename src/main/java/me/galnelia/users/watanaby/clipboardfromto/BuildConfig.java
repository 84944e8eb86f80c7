package me.galnelia.users.watanaby.clipboardfromto;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.galnelia.users.exampleuser.clipboardfromto";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.16.0";
}
