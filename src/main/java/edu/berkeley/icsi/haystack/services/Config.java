package edu.berkeley.icsi.haystack.services;

/**
 * Build-wide settings: the kind of build (which decides consent dialogs and debug output) and the
 * client type reported with uploads.
 */
public class Config {

    public enum BuildType {DEBUG, FLOW_CONTENTS, PRODUCTION}

    public enum ClientType {ANDROID}

    public static BuildType buildType = BuildType.PRODUCTION;

    public static final ClientType CLIENT_TYPE = ClientType.ANDROID;

    /** The outside servers: a setting, so that a run can point the app at servers elsewhere. */
    public static String UPLOAD_URL = "https://data-collector.example/upload.php";
    public static String CLOUD_API_URL = "https://www.cloud-api.example/api.php?q=";
    public static String STORE_URL = "https://play.google.com/store/apps/details?id=";
}
