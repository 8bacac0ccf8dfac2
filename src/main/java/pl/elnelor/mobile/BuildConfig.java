package pl.elnelor.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "pl.elnelor.pracownik";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1225;
    public static final String VERSION_NAME = "0.1.1225-parking-session-token";
    public static final String APP_CHANNEL = "employee";
    public static final String FLAVOR = "stable";
    public static final int APP_VERSION_CODE = 1225;
    public static final String APP_VERSION_NAME = "0.1.1225-parking-session-token";
    public static final String BASE_URL = System.getProperty("elnelor.baseUrl", "https://app-server.example");
    public static final String UPDATE_FILE_ENDPOINT = "/api/file";
    public static final boolean DIAGNOSTICS_ENABLED = false;
    public static final String DATA_FILE_ENDPOINT = "/api/file";
    public static final boolean APP_REQUEST_INTAKE_ENABLED = false;
}
