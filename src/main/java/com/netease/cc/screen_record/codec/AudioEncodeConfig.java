/*
 * Holds the fixed settings of the audio track; AudioEncoder reads channelCount, sampleRate and
 * useGameVoice directly and passes toFormat's result to MediaCodec.configure.
 */
package com.netease.cc.screen_record.codec;

import android.media.MediaFormat;

public class AudioEncodeConfig {
    public final String codecName;
    public final String mimeType;
    public final int bitRate;
    public final int sampleRate;
    /**
     * AudioEncoder treats 2 as stereo and anything else as mono, and counts 2 × channelCount bytes
     * per frame, so 2048 stereo bytes are 512 frames.
     */
    public final int channelCount;
    public final int profile;
    /**
     * true: the PCM comes from the game through GameVoiceBuffer; false: from the microphone.
     */
    public final boolean useGameVoice;

    public AudioEncodeConfig(String codecName, String mimeType, int bitRate, int sampleRate,
                             int channelCount, int profile, boolean useGameVoice) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.profile = profile;
        this.useGameVoice = useGameVoice;
    }

    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        return format;
    }
}
