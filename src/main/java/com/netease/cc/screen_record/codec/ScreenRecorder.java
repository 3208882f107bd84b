package com.netease.cc.screen_record.codec;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.cc.screen_record.codec.screencapture.ScreenRecorderMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One recording: the screen through ScreenRecorderMgr into a VideoEncoder, optional audio through
 * an AudioEncoder, both into one MPEG-4 file. The muxer starts once every track's format is known;
 * samples that come before are held until then.
 */
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";
    // how long a stopping encoder may stay silent before its end of stream is given up
    private static final long STOP_TIMEOUT_US = 100_000;

    public interface Callback {
        void onStart();

        void onStop(Throwable error);

        void onRecording(long presentationTimeUs);

        void onEvent(int type, JSONObject param);
    }

    private final ScreenRecorderMgr mMgr;
    private final AudioEncoder mAudioEncoder;
    private final MediaProjection mProjection;
    private final String mDstPath;
    private final int mTrackCount;
    private final CountDownLatch mVideoReleased = new CountDownLatch(1);
    private final AtomicBoolean mRecording = new AtomicBoolean(false);
    private final AtomicBoolean mQuit = new AtomicBoolean(false);
    private final List<Sample> mPendingSamples = new ArrayList<>();
    private Callback mCallback = null;
    private MediaMuxer mMuxer = null;
    private int mTracksAdded = 0;
    private boolean mMuxerStarted = false;
    private volatile Throwable mError = null;

    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            Log.i(TAG, "projection stopped");
            quit();
        }
    };

    /**
     * audio null records no sound. The options get width, height, fps and frame_interval from
     * video and dpi from the screen where they lack them.
     */
    public ScreenRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, RectF rect,
                          MediaProjection projection, JSONObject options) {
        mProjection = projection;
        mDstPath = options.optString(Constants.KEY_MOVIE_PATH);
        try {
            putIfAbsent(options, Constants.KEY_WIDTH, video.width);
            putIfAbsent(options, Constants.KEY_HEIGHT, video.height);
            putIfAbsent(options, Constants.KEY_FPS, video.framerate);
            putIfAbsent(options, Constants.KEY_FRAME_INTERVAL, video.iframeInterval);
            putIfAbsent(options, Constants.KEY_DPI, Resources.getSystem().getDisplayMetrics().densityDpi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMgr = new ScreenRecorderMgr(rect, projection, options);
        mMgr.setFrameListener(new VideoEncoder(video, this));
        mAudioEncoder = audio != null ? new AudioEncoder(audio, this) : null;
        mTrackCount = audio != null ? 2 : 1;
    }

    private static void putIfAbsent(JSONObject options, String key, Object value) throws JSONException {
        if (!options.has(key)) {
            options.put(key, value);
        }
    }

    /**
     * The encoder named codecName, or any encoder of mimeType when the name is null.
     */
    static MediaCodec createEncoder(String codecName, String mimeType) throws IOException {
        return codecName != null ? MediaCodec.createByCodecName(codecName) : MediaCodec.createEncoderByType(mimeType);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Starts recording on the mgr's GL thread and the audio encoder's thread; Callback.onStart
     * comes once the video encoder runs.
     */
    public void start() {
        try {
            mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (mAudioEncoder != null) {
                mAudioEncoder.start();
            }
        } catch (IOException | RuntimeException e) {
            onEncodeError(e);
            return;
        }
        // Android 14 refuses a virtual display to a projection without a callback.
        mProjection.registerCallback(mProjectionCallback, new Handler(Looper.getMainLooper()));
        mMgr.startLive();
    }

    /**
     * Stops the mgr, both encoders and the muxer, waiting for them, then calls Callback.onStop.
     * Only the first call does anything.
     */
    public void quit() {
        if (!mQuit.compareAndSet(false, true)) {
            return;
        }
        mRecording.set(false);
        mMgr.release();
        try {
            if (!mVideoReleased.await(3, TimeUnit.SECONDS)) {
                Log.e(TAG, "video encoder did not stop in time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
        }
        synchronized (this) {
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (RuntimeException e) {
                if (mError == null) {
                    mError = e;
                }
            }
            if (mMuxer != null) {
                mMuxer.release();
            }
        }
        mProjection.unregisterCallback(mProjectionCallback);
        mProjection.stop();
        if (mCallback != null) {
            mCallback.onStop(mError);
        }
    }

    public boolean isRecording() {
        return mRecording.get();
    }

    public void pause() {
        mMgr.pauseLive();
        if (mAudioEncoder != null) {
            mAudioEncoder.pause();
        }
    }

    public void resume() {
        mMgr.resumeLive();
        if (mAudioEncoder != null) {
            mAudioEncoder.resume();
        }
    }

    public void setGameVoiceBuffer(GameVoiceBuffer buffer) {
        if (mAudioEncoder != null) {
            mAudioEncoder.setGameVoiceBuffer(buffer);
        }
    }

    public void setWaterMark(Bitmap bitmap, int width) {
        mMgr.setWaterMarkBitmap(bitmap, width);
    }

    public void setExternalWaterMark(Bitmap bitmap, int width) {
        mMgr.setExternalWaterMarkBitmap(bitmap, width);
    }

    public void setLut(Bitmap bitmap, int level) {
        mMgr.setLut(bitmap, level);
    }

    public void setRecordRect(RectF rect) {
        mMgr.setRecordRect(rect);
    }

    public void setContextAndTexId(EGLContext sharedContext, int textureId) {
        mMgr.setContextAndTexId(sharedContext, textureId);
    }

    public void updateRGBABuffer() {
        mMgr.updateRGBABuffer();
    }

    /**
     * On the GL thread, once the video encoder runs: the mgr's renderer exists by now, so the
     * cover result can be asked for before the first frame.
     */
    void onVideoStarted() {
        mMgr.setCoverCallback((result, path) -> {
            JSONObject param = new JSONObject();
            try {
                param.put("result", result);
                param.put(Constants.KEY_COVER_PATH, path);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mCallback != null) {
                mCallback.onEvent(Constants.EVENT_COVER_RESULT, param);
            }
        });
        mRecording.set(true);
        if (mCallback != null) {
            mCallback.onStart();
        }
    }

    void onVideoReleased() {
        mVideoReleased.countDown();
    }

    /**
     * An encoder failed: the recording ends, off the failing thread, with the error.
     */
    void onEncodeError(Throwable error) {
        Log.e(TAG, "encode error", error);
        if (mError == null) {
            mError = error;
        }
        new Thread(this::quit, TAG).start();
    }

    private synchronized int addTrack(MediaFormat format) {
        int track = mMuxer.addTrack(format);
        if (++mTracksAdded == mTrackCount) {
            mMuxer.start();
            mMuxerStarted = true;
            for (Sample sample : mPendingSamples) {
                writeSample(sample.track, sample.data, sample.info);
            }
            mPendingSamples.clear();
        }
        return track;
    }

    private synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size == 0) {
            return;
        }
        data.position(info.offset).limit(info.offset + info.size);
        if (!mMuxerStarted) {
            mPendingSamples.add(new Sample(track, data, info));
            return;
        }
        mMuxer.writeSampleData(track, data, info);
        if (mCallback != null) {
            mCallback.onRecording(info.presentationTimeUs);
        }
    }

    /**
     * A copy of an encoded sample that came before the muxer started.
     */
    private static class Sample {
        final int track;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Sample(int track, ByteBuffer source, MediaCodec.BufferInfo sourceInfo) {
            this.track = track;
            data = ByteBuffer.allocate(sourceInfo.size);
            data.put(source);
            data.flip();
            info.set(0, sourceInfo.size, sourceInfo.presentationTimeUs, sourceInfo.flags);
        }
    }

    /**
     * One encoder's output into the muxer.
     */
    class Track {
        private final MediaCodec mCodec;
        private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
        private int mIndex = -1;
        private boolean mEnded = false;

        Track(MediaCodec codec) {
            mCodec = codec;
        }

        /**
         * Moves all the output that is ready into the muxer, waiting up to timeoutUs for each
         * piece; stops at the end of stream.
         */
        void drain(long timeoutUs) {
            while (!mEnded) {
                int index = mCodec.dequeueOutputBuffer(mInfo, timeoutUs);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mIndex = addTrack(mCodec.getOutputFormat());
                } else if (index >= 0) {
                    writeSample(mIndex, mCodec.getOutputBuffer(index), mInfo);
                    mCodec.releaseOutputBuffer(index, false);
                    mEnded = (mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        }

        /**
         * After the end of input: drains until the end of stream, or until the codec stays
         * silent for STOP_TIMEOUT_US.
         */
        void finish() {
            drain(STOP_TIMEOUT_US);
        }
    }
}
