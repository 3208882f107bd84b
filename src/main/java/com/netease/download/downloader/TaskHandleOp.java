/*
 * Lazily creates one TaskHandleOp per process with a single TaskHandle, so every caller of
 * getTaskHandle reads and writes the same task state.
 */
package com.netease.download.downloader;

public class TaskHandleOp {
    private static TaskHandleOp sTaskHandleOp;

    private TaskHandle mTaskHandle = new TaskHandle();

    private TaskHandleOp() {}

    public static TaskHandleOp getInstance() {
        if (sTaskHandleOp == null) {
            sTaskHandleOp = new TaskHandleOp();
        }
        return sTaskHandleOp;
    }

    /**
     * The current task's state.
     */
    public TaskHandle getTaskHandle() {
        return mTaskHandle;
    }
}
