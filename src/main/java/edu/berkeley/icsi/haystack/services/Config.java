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
}
