package fr.alvonor.montv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.example.montv";
  public static final String BUILD_TYPE = "release";
  public static final String VARIANTE = "x86";
  public static final boolean PLAY = false;
  public static final boolean PSEUDO = false;
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "5.14.31";
}
