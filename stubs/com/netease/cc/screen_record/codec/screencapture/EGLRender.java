/*
 * Stand-in for the GL renderer, which is not rebuilt here: it keeps the screen texture, its
 * SurfaceTexture and the decode Surface that the virtual display fills, and saves the cover, but
 * draws nothing. The watermarks, LUT, record rect and sizes it is given are only kept.
 */
package com.netease.cc.screen_record.codec.screencapture;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.netease.cc.screen_record.codec.Constants;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class EGLRender {
    private static final String TAG = "EGLRender";

    /**
     * Hears where the cover was saved: result 0 and its path, or -1 and the path it could not be
     * written to.
     */
    public interface CoverCallback {
        void onCoverResult(int result, String path);
    }

    private final boolean mIsExtTexture;
    private int mTextureId = -1;
    private SurfaceTexture mSurfaceTexture = null;
    private Surface mDecodeSurface = null;
    private int mRenderWidth;
    private int mRenderHeight;
    private int mInputWidth;
    private int mInputHeight;
    private int mVideoWidth;
    private int mVideoHeight;
    private Bitmap mWaterMark = null;
    private Bitmap mExternalWaterMark = null;
    private Bitmap mLut = null;
    private RectF mRecordRect = null;
    private JSONObject mCoverObj = null;
    private CoverCallback mCoverCallback = null;

    public EGLRender(int width, int height) {
        this(width, height, false);
    }

    /**
     * isExtTexture: the frames come from the game's texture, not from a virtual display.
     */
    public EGLRender(int width, int height, boolean isExtTexture) {
        mVideoWidth = width;
        mVideoHeight = height;
        mRenderWidth = width;
        mRenderHeight = height;
        mIsExtTexture = isExtTexture;
    }

    /**
     * Runs with the GL context current. Makes the screen texture and its decode Surface, or takes
     * extTexId as the texture when the frames come from the game.
     */
    public void init(boolean enableCaptureScreen, int screenWidth, int screenHeight, int renderWidth, int renderHeight,
                     boolean isRender2FBO, boolean isLut, int extTexId) {
        mRenderWidth = renderWidth;
        mRenderHeight = renderHeight;
        if (mIsExtTexture) {
            mTextureId = extTexId;
            return;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setDefaultBufferSize(screenWidth, screenHeight);
        mDecodeSurface = new Surface(mSurfaceTexture);
    }

    public Surface getDecodeSurface() {
        return mDecodeSurface;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void onInputSizeChange(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
    }

    public void onOutputSizeChange(int width, int height, int renderWidth, int renderHeight) {
        mVideoWidth = width;
        mVideoHeight = height;
        mRenderWidth = renderWidth;
        mRenderHeight = renderHeight;
    }

    public void setWaterMarkBitmap(Bitmap bitmap, int width) {
        mWaterMark = bitmap;
    }

    public void setExternalWaterMarkBitmap(Bitmap bitmap, int width) {
        mExternalWaterMark = bitmap;
    }

    public void setLutBitmap(Bitmap bitmap, int level) {
        mLut = bitmap;
    }

    public void setRecordRect(RectF rect) {
        mRecordRect = rect;
    }

    /**
     * A cover_image object ({path, scale, mode}) asks for a cover from the next frame; null asks
     * for none.
     */
    public void setCoverObj(JSONObject coverObj) {
        mCoverObj = coverObj;
    }

    public void setCoverCallback(CoverCallback callback) {
        mCoverCallback = callback;
    }

    /**
     * Takes the newest screen frame; the first frame after a cover was asked for is saved as the
     * cover.
     */
    public void updateImage() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
        }
        if (mCoverObj != null) {
            JSONObject cover = mCoverObj;
            mCoverObj = null;
            saveCover(cover);
        }
    }

    private void saveCover(JSONObject cover) {
        String path = cover.optString(Constants.KEY_COVER_PATH);
        int result = 0;
        ByteBuffer pixels = ByteBuffer.allocateDirect(mRenderWidth * mRenderHeight * 4);
        GLES20.glReadPixels(0, 0, mRenderWidth, mRenderHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap frame = Bitmap.createBitmap(mRenderWidth, mRenderHeight, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        frame.copyPixelsFromBuffer(pixels);
        double scale = cover.optDouble(Constants.KEY_COVER_SCALE, 1.0);
        Bitmap scaled = Bitmap.createScaledBitmap(frame, (int) (mRenderWidth * scale), (int) (mRenderHeight * scale), true);
        Bitmap.CompressFormat format = cover.optInt(Constants.KEY_COVER_IMG_MODE) == Constants.COVER_IMAGE_JPG
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            scaled.compress(format, 100, out);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cover not saved: " + e);
            result = -1;
        }
        if (mCoverCallback != null) {
            mCoverCallback.onCoverResult(result, path);
        }
    }

    /**
     * Frees the screen texture and its Surface while the GL context is still current.
     */
    public void resetOpenGLData() {
        if (mDecodeSurface != null) {
            mDecodeSurface.release();
            mDecodeSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        }
        mTextureId = -1;
    }

    public void release() {
        resetOpenGLData();
        mWaterMark = null;
        mExternalWaterMark = null;
        mLut = null;
        mCoverCallback = null;
    }
}
