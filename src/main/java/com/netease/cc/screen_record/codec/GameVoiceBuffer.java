/*
 * Buffers 16-bit PCM audio in a ring buffer: producers push chunks of any size and consumers pull
 * fixed 2048-byte blocks. init must run first, because it creates the ring buffer and the output
 * array. Push, pull, the readiness check, clearing and the nulling in release all lock on this
 * instance. When debug is on, every pushed and pulled byte is also copied to its own file.
 */
package com.netease.cc.screen_record.codec;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class GameVoiceBuffer {

    private static final int mOutputBufferSize = 2048;
    private int mAudioSampleRate;
    private int mOutputSampleBytes;
    private byte[] outBytes;

    private static final String TAG = "GameVoiceBuffer";

    private RingBuffer ringBuffer_;

    private FileOutputStream debug_fo_push = null;
    private FileOutputStream debug_fo_pull = null;
    private boolean enable_debug_ = false;

    /**
     * Each failed check returns its own negative code (-1 rate, -2 channels, -3 bit depth) and
     * leaves all fields unchanged; 0 means success.
     */
    public int init(int sampleRate, int channels, int bitPerSample) {
        if (sampleRate != 8000 && sampleRate != 16000 && sampleRate != 32000 && sampleRate != 44100 && sampleRate != 48000) {
            Log.e(TAG, "==============invalid sampleRate======" + sampleRate);
            return -1;
        }

        if (channels != 1 && channels != 2) {
            Log.e(TAG, "==============invalid channels========");
            return -2;
        }

        if (bitPerSample != 16) {
            Log.e(TAG, "==============only 16 bits per sample support=========");
            return -3;
        }


        mAudioSampleRate = sampleRate;
        mOutputSampleBytes = mOutputBufferSize;
        // One array is allocated here and reused, so every pull returns this same array and
        // overwrites the previous block.
        outBytes = new byte[mOutputBufferSize];
        // room for two seconds of PCM audio
        int ringBufferSize = sampleRate * channels * bitPerSample * 2 / 8;
        // For example, 44100 Hz stereo gives 44100*2*16*2/8 = 352800 bytes.
        ringBuffer_ = new RingBuffer(ringBufferSize);
        return 0;
    }

    /**
     * Passing false does nothing: it neither closes open files nor clears an earlier enabled flag.
     */
    public void enableDebug(boolean enable, final String push_file, final String pull_file) {
        if (enable) {
            try {
                debug_fo_push = new FileOutputStream(push_file);
                debug_fo_pull = new FileOutputStream(pull_file);
                enable_debug_ = true;
            } catch (Exception e) {
                e.printStackTrace();
                enable_debug_ = false;
            }
        }
    }

    public void release() {
        // Once this is null, canReadData reports false and clearData does nothing.
        synchronized (this) {
            ringBuffer_ = null;
        }

        // The push file can be open while debug is off, when the pull file failed to open.
        if (enable_debug_ || debug_fo_push != null) {
            try {
                if (debug_fo_pull != null) {
                    debug_fo_pull.close();
                    debug_fo_pull = null;
                }

                if (debug_fo_push != null) {
                    debug_fo_push.close();
                    debug_fo_push = null;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean canReadData() {
        synchronized(this) {
            int size = 0;
            if (ringBuffer_ != null) {
                size = ringBuffer_.CanReadSize();
            }

            // Before init or after release, size stays 0, so this returns false.
            return (size >= mOutputBufferSize);
        }
    }

    public void clearData() {
        synchronized(this) {
            if (ringBuffer_ != null) {
                ringBuffer_.clear();
            }
        }
    }

    public int pushGameVoiceBufferData(byte[] data, int dataSize) {
        synchronized (this) {
            // The ring buffer is used without a null check, so this needs a successful init and no
            // release beforehand.
            ringBuffer_.WriteBuffer(data, dataSize);

            if (enable_debug_ && debug_fo_push != null) {
                try {
                    debug_fo_push.write(data, 0, dataSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public byte[] getGameVoiceBufferData() {
        synchronized (this) {
            // This reads outBytes.length (2048) bytes; canReadData tells whether that many are
            // buffered.
            ringBuffer_.ReadBuffer(outBytes, true);

            if (enable_debug_ && debug_fo_pull != null) {
                try {
                    debug_fo_pull.write(outBytes, 0, outBytes.length);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return outBytes;
    }
}
