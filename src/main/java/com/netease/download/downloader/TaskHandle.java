/*
 * Records what one download task accumulates: identity and options, file counters at each stage,
 * byte totals, timestamps, and maps keyed by host or by code. It computes nothing: every field is
 * public and written in place, with numbers starting at 0, strings at null and maps empty. Each
 * getter returns its field as it stands at the time of the call. The map getters hand out the live
 * map itself, so reader and writer share one object.
 */
package com.netease.download.downloader;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * One download task's state, filled by the downloader while the task runs. Times are in
 * milliseconds, sizes in bytes; the maps are keyed by download host or URL, the code maps by
 * return or HTTP code.
 */
public class TaskHandle {
    public String mSessionid = null;
    public String mNtesOrbitId = null;
    /**
     * Plain int counters that start at 0 and change only when the downloader writes them.
     */
    public int mNetworkLost = 0;
    public int mNetworkSwitch = 0;
    public int mThreadnum = 0;
    public String mDownloadId = null;
    public boolean mWifiOnly = false;
    public int mOverSea = 0;
    public boolean mRenew = false;
    /**
     * Merge settings: whether merging is on, a space in bytes and a maximum count; the double
     * mMergeRate further down belongs with them.
     */
    public boolean mMergeMode = false;
    public long mMergeSpace = 0;
    public int mMergeMax = 0;
    public String mType = null;
    /**
     * Total size of the task in bytes, held as a long so totals above 2 GiB fit, which an int
     * could not hold.
     */
    public long mTaskAllSizes = 0;
    public String mChannel1 = null;
    public int mStatus = 0;
    public String mLogTest = null;
    /**
     * Per host, the addresses DNS returned as a JSON array; mChannelDnsCostTimeMap holds the
     * milliseconds that lookup took, under the same key.
     */
    public HashMap<String, JSONArray> mChannelDnsIpMap = new HashMap<>();
    public HashMap<String, Long> mChannelDnsCostTimeMap = new HashMap<>();
    /**
     * Tells whether HTTP DNS was used; its answers go into mChannelHttpdnsIpMap, kept apart from
     * the system DNS map.
     */
    public boolean mIsHttpdns = false;
    public HashMap<String, JSONArray> mChannelHttpdnsIpMap = new HashMap<>();
    /**
     * File counters, each starting at 0 and raised by the downloader. The EnterDownloadProcessCore
     * group counts the files reaching the core step and then each outcome of download,
     * verification and merge separately, so one file can appear in several of them.
     */
    public int mTaskFileSuccessCount = 0;
    public double mMergeRate = 0;
    public int mTaskFileHasSuccessCount = 0;
    public int mTaskFileEnterDownloadProcessCoreCount = 0;
    public int mTaskFileEnterDownloadProcessCoreSuccessCount = 0;
    public int mTaskFileEnterDownloadProcessCoreFailCount = 0;
    public int mTaskFileEnterDownloadProcessCoreVerifySuccessCount = 0;
    public int mTaskFileEnterDownloadProcessCoreVerifyFailCount = 0;
    public int mTaskFileEnterDownloadProcessCoreMergeFileCount = 0;
    public int mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount = 0;
    public int mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount = 0;
    /**
     * Byte totals held as long, like mTaskAllSizes: merged data, bytes fetched in the current run,
     * and bytes that passed verification for plain and for merged files.
     */
    public long mTaskMergeAllSizes = 0;
    public long mTaskCurTimeDownloadSizes = 0;
    public long mTaskDownloadFileVerifySizes = 0;
    public long mTaskDownloadMergeFileVerifySizes = 0;
    /**
     * Millisecond timestamps bracketing the task, the parameter parsing and the HTTP DNS step;
     * each stays 0 until written, so a duration means something only once both ends of its pair
     * are set.
     */
    public long mTimeToStartTask = 0;
    public long mTimeToEndTask = 0;
    public long mTimeToStartParseParams = 0;
    public long mTimeToFinishParseParams = 0;
    public long mTimeToStartHTTPDNS = 0;
    public long mTimeToFinishHTTPDNS = 0;
    /**
     * Per host, the total download time in milliseconds and a JSON array of speed samples.
     */
    public HashMap<String, Long> mChannelDownloadCostTimeMap = new HashMap<>();
    public HashMap<String, JSONArray> mChannelSpeedMap = new HashMap<>();
    /**
     * Whether addresses were dropped, and which ones, listed per host.
     */
    public boolean mRemoveIp = false;
    public HashMap<String, JSONArray> mRemoveIpsMap = new HashMap<>();
    /**
     * A long value per return code, with a separate int counter for cancels.
     */
    public HashMap<Integer, Long> mTaskFailCodeMap = new HashMap<>();
    public int mTaskFailCancelCodeCount = 0;
    /**
     * HTTP failures per HTTP code, alongside a total count; each of the two is written on its own,
     * and neither is derived from the other.
     */
    public HashMap<Integer, Long> mHttpFailMap = new HashMap<>();
    public int mHttpFailCount = 0;
    /**
     * Per failure code, a JSON array describing the files that failed; the map below lists file
     * names per HTTP code.
     */
    public HashMap<Integer, JSONArray> mTaskFailFileInfoMap = new HashMap<>();
    public HashMap<Integer, JSONArray> mHttpFailFileNameMap = new HashMap<>();

    public String getSessionid() {
        return mSessionid;
    }

    public String getNtesOrbitId() {
        return mNtesOrbitId;
    }

    public int getNetworkLost() {
        return mNetworkLost;
    }

    public int getNetworkSwitch() {
        return mNetworkSwitch;
    }

    public int getThreadnum() {
        return mThreadnum;
    }

    public String getDownloadId() {
        return mDownloadId;
    }

    public boolean isWifiOnly() {
        return mWifiOnly;
    }

    public int getOverSea() {
        return mOverSea;
    }

    public boolean isRenew() {
        return mRenew;
    }

    public boolean isMergeMode() {
        return mMergeMode;
    }

    public long getMergeSpace() {
        return mMergeSpace;
    }

    public int getMergeMax() {
        return mMergeMax;
    }

    public String getType() {
        return mType;
    }

    public long getTaskAllSizes() {
        return mTaskAllSizes;
    }

    public String getChannel1() {
        return mChannel1;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getLogTest() {
        return mLogTest;
    }

    /**
     * Returns the map itself, so entries added through it become part of the task state.
     */
    public HashMap<String, JSONArray> getChannelDnsIpMap() {
        return mChannelDnsIpMap;
    }

    public HashMap<String, Long> getChannelDnsCostTimeMap() {
        return mChannelDnsCostTimeMap;
    }

    public boolean isIsHttpdns() {
        return mIsHttpdns;
    }

    public HashMap<String, JSONArray> getChannelHttpdnsIpMap() {
        return mChannelHttpdnsIpMap;
    }

    public int getTaskFileSuccessCount() {
        return mTaskFileSuccessCount;
    }

    public double getMergeRate() {
        return mMergeRate;
    }

    public int getTaskFileHasSuccessCount() {
        return mTaskFileHasSuccessCount;
    }

    public int getTaskFileEnterDownloadProcessCoreCount() {
        return mTaskFileEnterDownloadProcessCoreCount;
    }

    public int getTaskFileEnterDownloadProcessCoreSuccessCount() {
        return mTaskFileEnterDownloadProcessCoreSuccessCount;
    }

    public int getTaskFileEnterDownloadProcessCoreFailCount() {
        return mTaskFileEnterDownloadProcessCoreFailCount;
    }

    public int getTaskFileEnterDownloadProcessCoreVerifySuccessCount() {
        return mTaskFileEnterDownloadProcessCoreVerifySuccessCount;
    }

    public int getTaskFileEnterDownloadProcessCoreVerifyFailCount() {
        return mTaskFileEnterDownloadProcessCoreVerifyFailCount;
    }

    public int getTaskFileEnterDownloadProcessCoreMergeFileCount() {
        return mTaskFileEnterDownloadProcessCoreMergeFileCount;
    }

    public int getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount() {
        return mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount;
    }

    public int getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount() {
        return mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount;
    }

    public long getTaskMergeAllSizes() {
        return mTaskMergeAllSizes;
    }

    public long getTaskCurTimeDownloadSizes() {
        return mTaskCurTimeDownloadSizes;
    }

    public long getTaskDownloadFileVerifySizes() {
        return mTaskDownloadFileVerifySizes;
    }

    public long getTaskDownloadMergeFileVerifySizes() {
        return mTaskDownloadMergeFileVerifySizes;
    }

    public long getTimeToStartTask() {
        return mTimeToStartTask;
    }

    public long getTimeToEndTask() {
        return mTimeToEndTask;
    }

    public long getTimeToStartParseParams() {
        return mTimeToStartParseParams;
    }

    public long getTimeToFinishParseParams() {
        return mTimeToFinishParseParams;
    }

    public long getTimeToStartHTTPDNS() {
        return mTimeToStartHTTPDNS;
    }

    public long getTimeToFinishHTTPDNS() {
        return mTimeToFinishHTTPDNS;
    }

    public HashMap<String, Long> getChannelDownloadCostTimeMap() {
        return mChannelDownloadCostTimeMap;
    }

    public HashMap<String, JSONArray> getChannelSpeedMap() {
        return mChannelSpeedMap;
    }

    public boolean isRemoveIp() {
        return mRemoveIp;
    }

    public HashMap<String, JSONArray> getRemoveIpsMap() {
        return mRemoveIpsMap;
    }

    public HashMap<Integer, Long> getTaskFailCodeMap() {
        return mTaskFailCodeMap;
    }

    public int getTaskFailCancelCodeCount() {
        return mTaskFailCancelCodeCount;
    }

    public HashMap<Integer, Long> getHttpFailMap() {
        return mHttpFailMap;
    }

    public int getHttpFailCount() {
        return mHttpFailCount;
    }

    public HashMap<Integer, JSONArray> getTaskFailFileInfoMap() {
        return mTaskFailFileInfoMap;
    }

    public HashMap<Integer, JSONArray> getHttpFailFileNameMap() {
        return mHttpFailFileNameMap;
    }
}
