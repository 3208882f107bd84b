package com.netease.download.listener;

public class DownloadListenerProxy {
    // count of files in the current task
    public static int mTotalFileCount = 0;

    public static int getmTotalFileCount() {
        return mTotalFileCount;
    }
}
