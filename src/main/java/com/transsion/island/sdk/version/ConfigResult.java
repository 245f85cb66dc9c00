package com.transsion.island.sdk.version;

/**
 * The gates read installedVersion on every call, so a new value applies to the next check.
 */
public abstract class ConfigResult {
    // Version of the installed island service that field checks compare against
    public static int installedVersion = 200000000;
}
