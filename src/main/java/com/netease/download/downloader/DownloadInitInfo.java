/*
 * Gathers the device and app identifiers for the download reports in one lazily created instance.
 * Every field is public and assigned directly by the owner, and each getter simply returns its
 * field, so anything not yet assigned reads as null.
 */
package com.netease.download.downloader;

import android.content.Context;

/**
 * The task's device and app facts, filled by the library's owner before a report is built.
 */
public class DownloadInitInfo {
    /**
     * Made on the first getInstances call and kept for the life of the process, so values assigned
     * once are seen by every later caller.
     */
    private static DownloadInitInfo sDownloadInitInfo;

    /**
     * ReportUtil looks up its system services through this Context, so it has to be assigned
     * before the network queries there are made.
     */
    public Context mContext = null;
    public String mTransid = null;
    public String mUdid = null;
    public String mOsName = null;
    public String mOsVer = null;
    public String mMobileType = null;
    public String mTimeZone = null;
    public String mAreaZone = null;
    public String mImsi = null;
    public String mAppChannel = null;
    public String mProjectId = null;
    public String mUnisdkVersion = null;
    public String mUnisdkChannelVersion = null;

    private DownloadInitInfo() {}

    public static DownloadInitInfo getInstances() {
        if (sDownloadInitInfo == null) {
            sDownloadInitInfo = new DownloadInitInfo();
        }
        return sDownloadInitInfo;
    }

    public String getmTransid() {
        return mTransid;
    }

    public String getmUdid() {
        return mUdid;
    }

    public String getmOsName() {
        return mOsName;
    }

    public String getmOsVer() {
        return mOsVer;
    }

    public String getmMobileType() {
        return mMobileType;
    }

    public String getmTimeZone() {
        return mTimeZone;
    }

    public String getmAreaZone() {
        return mAreaZone;
    }

    public String getmImsi() {
        return mImsi;
    }

    public String getmAppChannel() {
        return mAppChannel;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public String getmUnisdkVersion() {
        return mUnisdkVersion;
    }

    public String getmUnisdkChannelVersion() {
        return mUnisdkChannelVersion;
    }
}
