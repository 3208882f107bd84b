package com.netease.cc.screen_record.codec.screencapture;

/**
 * The built-in watermark, a PNG as Base64: a placeholder, a translucent white bar of 64x32.
 */
public class WaterMarkData {
    public static final String base64WaterMarkString = "iVBORw0KGgoAAAANSUhEUgAAAEAAAAAgCAYAAACinX6EAAAAPUlEQVR42u3QQQ0AAAjEMPxLweTxRQN0yQy0SpJWSfryAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABJTxuWnS3ePO0AHQAAAABJRU5ErkJggg==";
}
