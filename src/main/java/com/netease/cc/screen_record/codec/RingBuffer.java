package com.netease.cc.screen_record.codec;

/**
 * A byte ring for live PCM. A write into a full ring overwrites the oldest bytes, so the ring keeps
 * the newest capacity bytes and a stalled reader never blocks the game. ReadBuffer's boolean says
 * whether the bytes read are taken out of the ring (true) or left queued (false). Not thread safe:
 * GameVoiceBuffer locks around every call.
 */
public class RingBuffer {

    private final byte[] mBuffer;
    private int mReadPos = 0;
    private int mSize = 0;

    public RingBuffer(int capacity) {
        mBuffer = new byte[capacity];
    }

    public int CanReadSize() {
        return mSize;
    }

    public void WriteBuffer(byte[] data, int size) {
        // Only the last capacity bytes of an oversized write can stay.
        int skip = Math.max(0, size - mBuffer.length);
        for (int i = skip; i < size; i++) {
            mBuffer[(mReadPos + mSize) % mBuffer.length] = data[i];
            if (mSize == mBuffer.length) {
                mReadPos = (mReadPos + 1) % mBuffer.length;
            } else {
                mSize++;
            }
        }
    }

    /**
     * Copies out.length bytes, oldest first, and returns how many were queued; the rest of out is
     * zeroed as silence.
     */
    public int ReadBuffer(byte[] out, boolean remove) {
        int count = Math.min(out.length, mSize);
        for (int i = 0; i < out.length; i++) {
            out[i] = i < count ? mBuffer[(mReadPos + i) % mBuffer.length] : 0;
        }
        if (remove) {
            mReadPos = (mReadPos + count) % mBuffer.length;
            mSize -= count;
        }
        return count;
    }

    public void clear() {
        mReadPos = 0;
        mSize = 0;
    }
}
