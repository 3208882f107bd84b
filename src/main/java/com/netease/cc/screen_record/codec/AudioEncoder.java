package com.netease.cc.screen_record.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The audio track: AAC per AudioEncodeConfig, encoded on a thread of its own. The PCM comes from
 * the microphone or, with useGameVoice, from the GameVoiceBuffer, a 2048-byte block whenever one is
 * queued. While paused nothing is encoded, and the game's PCM pushed meanwhile is dropped at
 * resume; timestamps follow the samples encoded, so the file has no gap.
 */
class AudioEncoder {
    private static final String TAG = "AudioEncoder";
    private static final int BLOCK_BYTES = 2048;

    private final AudioEncodeConfig mConfig;
    private final ScreenRecorder mRecorder;
    private GameVoiceBuffer mGameVoice = null;
    private MediaCodec mCodec = null;
    private ScreenRecorder.Track mTrack = null;
    private AudioRecord mMic = null;
    private Thread mThread = null;
    private volatile boolean mRunning = false;
    private volatile boolean mPaused = false;
    private long mFirstPtsUs = -1;
    private long mFramesQueued = 0;

    AudioEncoder(AudioEncodeConfig config, ScreenRecorder recorder) {
        mConfig = config;
        mRecorder = recorder;
    }

    void setGameVoiceBuffer(GameVoiceBuffer buffer) {
        mGameVoice = buffer;
    }

    void start() throws IOException {
        mCodec = ScreenRecorder.createEncoder(mConfig.codecName, mConfig.mimeType);
        mCodec.configure(mConfig.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        mTrack = mRecorder.new Track(mCodec);
        if (!mConfig.useGameVoice) {
            int channels = mConfig.channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int minSize = AudioRecord.getMinBufferSize(mConfig.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            mMic = new AudioRecord(MediaRecorder.AudioSource.MIC, mConfig.sampleRate, channels,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BLOCK_BYTES) * 2);
            mMic.startRecording();
        }
        mRunning = true;
        mThread = new Thread(this::run, TAG);
        mThread.start();
    }

    private void run() {
        while (mRunning) {
            byte[] pcm = nextBlock();
            if (pcm != null) {
                queue(pcm, 0);
            }
            mTrack.drain(0);
            if (pcm == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * The next PCM to encode, or null when there is none or recording is paused.
     */
    private byte[] nextBlock() {
        if (mConfig.useGameVoice) {
            synchronized (mGameVoice) {
                return !mPaused && mGameVoice.canReadData() ? mGameVoice.getGameVoiceBufferData().clone() : null;
            }
        }
        byte[] pcm = new byte[BLOCK_BYTES];
        int read = mMic.read(pcm, 0, pcm.length);
        return read > 0 && !mPaused ? Arrays.copyOf(pcm, read) : null;
    }

    /**
     * Queues pcm into as many input buffers as it takes.
     */
    private void queue(byte[] pcm, int flags) {
        int offset = 0;
        do {
            int index = mCodec.dequeueInputBuffer(10_000);
            if (index < 0) {
                Log.w(TAG, "encoder busy, " + (pcm.length - offset) + " bytes dropped");
                return;
            }
            ByteBuffer input = mCodec.getInputBuffer(index);
            int size = Math.min(pcm.length - offset, input.remaining());
            input.put(pcm, offset, size);
            if (mFirstPtsUs < 0) {
                mFirstPtsUs = System.nanoTime() / 1000;
            }
            long ptsUs = mFirstPtsUs + mFramesQueued * 1_000_000L / mConfig.sampleRate;
            mCodec.queueInputBuffer(index, 0, size, ptsUs, flags);
            mFramesQueued += size / (2 * mConfig.channelCount);
            offset += size;
        } while (offset < pcm.length);
    }

    void pause() {
        mPaused = true;
    }

    void resume() {
        if (mConfig.useGameVoice) {
            synchronized (mGameVoice) {
                mGameVoice.clearData();
                mPaused = false;
            }
        } else {
            mPaused = false;
        }
    }

    /**
     * Ends the stream, drains it into the muxer and frees the codec and the microphone.
     */
    void stop() {
        mRunning = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mTrack.finish();
        }
        if (mMic != null) {
            mMic.release();
        }
        if (mCodec != null) {
            mCodec.release();
        }
    }
}
