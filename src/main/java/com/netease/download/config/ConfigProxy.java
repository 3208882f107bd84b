/*
 * Lazily creates one ConfigProxy per process holding a single ConfigParams, so every caller of
 * getmConfigParams reads and changes the same settings.
 */
package com.netease.download.config;

public class ConfigProxy {
    private static ConfigProxy sConfigProxy;

    private ConfigParams mConfigParams = new ConfigParams();

    private ConfigProxy() {}

    public static ConfigProxy getInstances() {
        if (sConfigProxy == null) {
            sConfigProxy = new ConfigProxy();
        }
        return sConfigProxy;
    }

    public ConfigParams getmConfigParams() {
        return mConfigParams;
    }
}
