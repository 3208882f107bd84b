package com.netease.cc.screen_record.codec.encoder;

import android.opengl.EGLContext;

/**
 * Takes the frames that ScreenRecorderMgr renders. Every call comes on the mgr's GL thread.
 */
public interface FrameListener {
    /**
     * Starts on the mgr's own offscreen context, at the listener's own size.
     */
    void startEncode();

    /**
     * Starts at the given size; returns whether it started.
     */
    boolean startEncode(int width, int height, int fps, int vbr, float iFrameInterval);

    void setSharedContext(EGLContext sharedContext);

    /**
     * A frame is rendered into the current surface from textureId; transform may be null.
     */
    void frameAvailable(int textureId, float[] transform);

    void pauseEncode();

    void resumeEncode();

    void stopEncode();

    void onError(Exception e);

    void release();
}
