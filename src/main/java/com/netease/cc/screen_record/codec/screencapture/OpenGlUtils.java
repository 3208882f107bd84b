package com.netease.cc.screen_record.codec.screencapture;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Texture helpers for the thread whose GL context is current.
 */
public class OpenGlUtils {

    /**
     * A new GL_TEXTURE_2D with linear filtering, clamped to its edges.
     */
    public static int create2DTextureID() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Uploads width x height RGBA into texId, making the texture when texId is -1. The first
     * upload defines the whole texture; later ones replace its pixels. Returns the texture id.
     */
    public static int loadTexture(ByteBuffer rgba, int width, int height, int texId, boolean isFirst) {
        if (texId == -1) {
            texId = create2DTextureID();
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        }
        rgba.position(0);
        if (isFirst) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        }
        return texId;
    }
}
