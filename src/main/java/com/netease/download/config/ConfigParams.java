package com.netease.download.config;

/**
 * The download configuration's parameters.
 */
public class ConfigParams {
    // file size above which a file is downloaded in parts
    public long mSplitThreshold = 0;
}
