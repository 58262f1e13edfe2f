package net.weltelin.skilltron;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.weltelin.speedneet";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "speedNEET";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.02";
    public static final String INITIAL_URL = "default";
    public static final String API_URL = "api.example";
    public static final boolean CROSSWALK = false;
    public static final String INSTANCE_VAR = "{'name': 'Speed NEET','url': 'https://app.example','apiUrl': 'https://api.example}";
    public static final String LAUNCHER = "net.weltelin.skilltron.MainActivityChrome";
    public static final String OFFLINE_TYPE = "external";
    public static final String SCREENSHOT = "disabled";
}
