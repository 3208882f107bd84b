/*
 * Holds the video track's settings. toFormat builds the encoder's MediaFormat from the caller's
 * size, frame rate and i-frame interval, and takes the bitrate, mime type and optional profile and
 * level from the config. ScreenRecorder copies width, height, framerate and iframeInterval into
 * the capture options when they are absent.
 */
package com.netease.cc.screen_record.codec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class VideoEncodeConfig {
    public final int width;
    public final int height;
    public final int bitrate;
    public final int framerate;
    public final float iframeInterval;
    public final String codecName;
    public final String mimeType;
    public final MediaCodecInfo.CodecProfileLevel codecProfileLevel;

    /**
     * codecName null means any encoder of mimeType; codecProfileLevel null leaves the profile to
     * the encoder.
     */
    public VideoEncodeConfig(int width, int height, int bitrate, int framerate, float iframeInterval,
                             String codecName, String mimeType, MediaCodecInfo.CodecProfileLevel codecProfileLevel) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.iframeInterval = iframeInterval;
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.codecProfileLevel = codecProfileLevel;
    }

    /**
     * The format for Surface input at the given size, frame rate and i-frame interval, at this
     * config's bitrate.
     */
    MediaFormat toFormat(int width, int height, int fps, float iFrameInterval) {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // VideoEncoder feeds frames through the codec's input surface, so the format declares
        // surface color input rather than a byte layout.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // A float, so 0.5 asks for a key frame every half second.
        format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        if (codecProfileLevel != null) {
            // Profile and level are set as a pair from one CodecProfileLevel.
            format.setInteger(MediaFormat.KEY_PROFILE, codecProfileLevel.profile);
            format.setInteger(MediaFormat.KEY_LEVEL, codecProfileLevel.level);
        }
        return format;
    }
}
