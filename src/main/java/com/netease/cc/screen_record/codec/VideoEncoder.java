package com.netease.cc.screen_record.codec;

import android.media.MediaCodec;
import android.opengl.EGLContext;
import android.util.Log;

import com.netease.cc.screen_record.codec.encoder.FrameListener;
import com.netease.cc.screen_record.codec.screencapture.EglContextWrapper;

import java.io.IOException;

/**
 * The video track: a MediaCodec encoder fed through an EGL window surface on its input surface.
 * Every call comes on ScreenRecorderMgr's GL thread, where the renderer draws into that surface
 * before each frameAvailable.
 */
public class VideoEncoder implements FrameListener {
    private static final String TAG = "VideoEncoder";

    private final VideoEncodeConfig mConfig;
    private final ScreenRecorder mRecorder;
    private EGLContext mSharedContext = null;
    private MediaCodec mCodec = null;
    private ScreenRecorder.Track mTrack = null;
    private EglContextWrapper mEglContext = null;
    private boolean mPaused = false;
    private long mPauseStartNs = 0;
    // time spent paused, taken off later timestamps so the file has no gap
    private long mPausedNs = 0;

    VideoEncoder(VideoEncodeConfig config, ScreenRecorder recorder) {
        mConfig = config;
        mRecorder = recorder;
    }

    @Override
    public void startEncode() {
        startEncode(mConfig.width, mConfig.height, mConfig.framerate, mConfig.bitrate, mConfig.iframeInterval);
    }

    /**
     * The bitrate is the config's; vbr is not used.
     */
    @Override
    public boolean startEncode(int width, int height, int fps, int vbr, float iFrameInterval) {
        try {
            mCodec = ScreenRecorder.createEncoder(mConfig.codecName, mConfig.mimeType);
            mCodec.configure(mConfig.toFormat(width, height, fps, iFrameInterval), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEglContext = new EglContextWrapper(width, height);
            mEglContext.eglSetup(mSharedContext, EglContextWrapper.FLAG_RECORDABLE);
            mEglContext.createWindowSurface(mCodec.createInputSurface());
            mEglContext.makeCurrent();
            mCodec.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "video encoder not started", e);
            releaseEncoder();
            return false;
        }
        mTrack = mRecorder.new Track(mCodec);
        mRecorder.onVideoStarted();
        return true;
    }

    @Override
    public void setSharedContext(EGLContext sharedContext) {
        mSharedContext = sharedContext;
    }

    @Override
    public void frameAvailable(int textureId, float[] transform) {
        if (mCodec == null || mPaused) {
            return;
        }
        mEglContext.setPresentationTime(System.nanoTime() - mPausedNs);
        mEglContext.swapBuffers();
        mTrack.drain(0);
    }

    @Override
    public void pauseEncode() {
        if (!mPaused) {
            mPaused = true;
            mPauseStartNs = System.nanoTime();
        }
    }

    @Override
    public void resumeEncode() {
        if (mPaused) {
            mPausedNs += System.nanoTime() - mPauseStartNs;
            mPaused = false;
        }
    }

    /**
     * Ends the stream and drains it; the EGL context stays current for the renderer's clean-up
     * until release.
     */
    @Override
    public void stopEncode() {
        if (mCodec != null) {
            mCodec.signalEndOfInputStream();
            mTrack.finish();
            mCodec.release();
            mCodec = null;
        }
    }

    @Override
    public void onError(Exception e) {
        mRecorder.onEncodeError(e);
    }

    @Override
    public void release() {
        releaseEncoder();
        mRecorder.onVideoReleased();
    }

    private void releaseEncoder() {
        if (mCodec != null) {
            mCodec.release();
            mCodec = null;
        }
        if (mEglContext != null) {
            mEglContext.release();
            mEglContext = null;
        }
    }
}
