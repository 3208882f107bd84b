/*
 * Records the screen (or an externally supplied texture) on a dedicated "GLThread" HandlerThread
 * and hands each rendered texture id to a FrameListener. Public methods only post messages, and
 * handleMessage does all renderer, virtual display and encoder work on that thread, so EGL state
 * stays on one thread. The constructor computes the video and render sizes, starts the thread and
 * queues MSG_INIT ahead of everything else, so later messages find eglRender built. While live,
 * frames are pumped either by MSG_UPDATE_SURFACE re-posting itself every mFpsInterval ms or by
 * callers of updateRGBABuffer. Two modes exist: render-to-FBO with an own offscreen EGL context,
 * or a VideoEncoder listener that is started first with a shared context.
 */
package com.netease.cc.screen_record.codec.screencapture;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.netease.cc.screen_record.codec.VideoEncoder;
import com.netease.cc.screen_record.codec.encoder.FrameListener;

import org.json.JSONObject;

public class ScreenRecorderMgr implements Handler.Callback {
    private static final String TAG = "ScreenRecorderMgr";

    private static final int MSG_INIT = 500;
    private static final int MSG_START_LIVE = 501;
    private static final int MSG_STOP_LIVE = 502;
    private static final int MSG_UPDATE_SURFACE = 503;
    private static final int MSG_SET_WATERMARK_BITMAP = 504;
    private static final int MSG_SET_EXTERNAL_WATERMARK_BITMAP = 505;
    private static final int MSG_OUT_PUT_SIZE_CHANGE = 506;
    private static final int MSG_INPUT_SIZE_CHANGE = 507;
    private static final int MSG_SET_RECORD_RECT = 508;
    private static final int MSG_SET_LUT = 509;
    private static final int MSG_RELEASE = 520;

    private static final int MSG_PAUSE_LIVE = 522;
    private static final int MSG_RESUME_LIVE = 523;

    private static final int MSG_UPDATE_RGBA_BUFFER = 524;

    /**
     * Values of the "display_option" config key: 1 keeps the aspect ratio inside the output, and
     * any other value sizes the video to the captured area's aspect.
     */
    private final int CENTER_DISPLAY = 1;
    private final int DEFAULT_DISPLAY = 0;

    /**
     * Frames rendered since start but not yet passed to the listener; isReadyToEncode counts it up
     * to 3 and doStopLive resets it.
     */
    private int init_fps = 0;

    private HandlerThread mThread = null;
    private Handler mHandler = null;
    private EglContextWrapper mEglContext = null;
    private boolean isLive = false;

    private FrameListener mFrameListener;

    private int screenWidth;
    private int screenHeight;
    private float iFrameInterval;
    private int screenDpi;
    private int mRenderOption;
    private EGLRender eglRender = null;
    private VirtualDisplay virtualDisplay = null;
    private RectF mScreenRect;   //录制的区域
    /**
     * Delay in ms between self-posted MSG_UPDATE_SURFACE frames; prepare recomputes it as 1000 /
     * mFps, so 20 fps gives 50 ms.
     */
    private int mFpsInterval = 66;

    private int mInputWidth = 0;
    private int mInputHeight = 0;
    private int mInputDpi = 0;

    private int renderWidth;
    private int renderHeight;
    private int videoWidth;
    private int videoHeight;

    private int mFps = 20;
    private int mVbr = 2000;
    private boolean mbEnableCaptureScreen = true;
    private JSONObject jConfig = null;

    private boolean isLut = false;
    private MediaProjection mediaProjection = null;

    /**
     * External texture mode: when set, no virtual display is created and the renderer is built
     * with the extra flag, reading mExtTexId under mSharedContext.
     */
    private boolean isExtTexId = false;
    private int mExtTexId = -1;
    private EGLContext mSharedContext = null;
    private int target_screen_width;
    private int target_screen_height;

    /**
     * Order matters: sizes are computed before initThread so MSG_INIT builds eglRender with them,
     * and the record rect and input size are queued behind MSG_INIT. With a null config no thread
     * is started.
     */
    public ScreenRecorderMgr(RectF screenRect,  MediaProjection projection, JSONObject jobj){
        if (jobj != null){
            jConfig = jobj;
            mFps = jobj.optInt("fps");
            screenWidth = jobj.optInt("screen_width");
            screenHeight = jobj.optInt("screen_height");
            int displayWidth = jobj.optInt("width");
            int displayHeight = jobj.optInt("height");

            iFrameInterval = (float) jobj.optDouble("frame_interval");
            screenDpi = jobj.optInt("dpi");
            mRenderOption = jobj.optInt("display_option");
            isLut = jobj.optBoolean("isLut");
            isExtTexId = jobj.optBoolean("isExtTexId");
            Log.v(TAG, "screen recorder config " + jobj.toString());
            mScreenRect = screenRect;
            determineVideoSize(screenWidth , screenHeight, displayWidth, displayHeight, mRenderOption, screenRect);

            mediaProjection = projection;
            initThread();
            setRecordRect(screenRect);
            setInputSize(target_screen_width, target_screen_height,jobj.optInt("dpi"));
        }else{
            Log.e(TAG, "None configuration.");
        }
    }

    public ScreenRecorderMgr() {

    }

    /**
     * Scales the source by the record rect, then derives render and video sizes. Example: source
     * 1080x1920, rect 0.5 wide and full height gives 540x1920; with output 1280x720 and
     * full-screen option the sides differ in aspect and height wins, so video is 720 high and
     * 540*720/1920 = 202 wide, rounded down to 200, while the render size stays 202x720.
     */
    public void determineVideoSize(int srcWidth ,  int srcHeight , int display_width, int display_height, int option, RectF screenRect) {
        target_screen_width = srcWidth;
        target_screen_height = srcHeight;

        if (screenRect != null)
            if(screenRect.width() > 0 && screenRect.height() > 0){
                target_screen_width = (int) (target_screen_width * screenRect.width());
                target_screen_height = (int) (target_screen_height * screenRect.height());
                Log.i("[CCR]", String.format("[rect] resize input for rect(%f-%f) -> (%d-%d) scr(%d-%d)",
                        screenRect.width(), screenRect.height(), target_screen_width, target_screen_height, srcWidth, srcHeight));
            }

        int video_width, video_height;
        int out_width = display_width;
        int out_height = display_height;

        if (option == CENTER_DISPLAY){  //等比缩放
            // Cross-multiplied aspect test avoids division: true means the captured area is
            // relatively wider than the output, so width is fitted and height derived.
            if(target_screen_height * out_width < out_height * target_screen_width){//有黑边
                renderWidth = out_width;
                renderHeight = (target_screen_height * renderWidth)/target_screen_width;
            } else { //有黑边
                renderHeight = out_height;
                renderWidth = (target_screen_width * renderHeight)/target_screen_height;
            }
            video_width = out_width;
            video_height = out_height;
        } else {   //全屏显示
            if (target_screen_width * out_height != target_screen_height * out_width) {
                if(target_screen_height > target_screen_width){
                    video_height = out_height;
                    video_width = (target_screen_width * video_height)/target_screen_height;

                } else {
                    video_width = out_width;
                    video_height = (target_screen_height * video_width)/target_screen_width;
                }
            }else{
                video_width = out_width;
                video_height = out_height;
            }
            renderHeight = video_height;
            renderWidth = video_width;
        }

        // Video width is cut down to a multiple of 4 and height to a multiple of 8; renderWidth
        // and renderHeight are left unrounded.
        if(video_width % 4 != 0){
            video_width = (video_width/4)*4;
        }
        if(video_height % 8 != 0){
            video_height = (video_height/8)*8;
        }

        videoWidth = video_width;
        videoHeight = video_height;

        Log.i("[CCR]", String.format("[rect] s(%d * %d) v-i(%d * %d) v-o(%d * %d)", srcWidth, srcHeight, display_width, display_height, videoWidth, videoHeight));
    }

    /**
     * Silently does nothing when no handler exists.
     */
    public void setInputSize(int width, int height, int dpi){
        if(mHandler != null){
            mHandler.obtainMessage(MSG_INPUT_SIZE_CHANGE, width, height, dpi).sendToTarget();
        }
    }

    public void startLive(){
        mHandler.obtainMessage(MSG_START_LIVE).sendToTarget();
    }

    public void stopLive(){
        mHandler.obtainMessage(MSG_STOP_LIVE).sendToTarget();
    }

    /**
     * Sizes are recomputed on the caller's thread; the message carries the requested width and
     * height rather than the rounded videoWidth and videoHeight, plus the render size.
     */
    public void onOutputSizeChange(int width, int height){
        determineVideoSize(screenWidth , screenHeight , width, height, mRenderOption, mScreenRect);
        mHandler.obtainMessage(MSG_OUT_PUT_SIZE_CHANGE, 0, 0, new Object[]{width, height, renderWidth,renderHeight}).sendToTarget();
    }

    public void pauseLive() {
        if (null != mHandler) {
            mHandler.obtainMessage(MSG_PAUSE_LIVE).sendToTarget();
        }
    }

    public void resumeLive() {
        if (null != mHandler) {
            mHandler.obtainMessage(MSG_RESUME_LIVE).sendToTarget();
        }
    }

    /**
     * MSG_INIT is the first message on the new queue, so eglRender exists before any other message
     * is handled.
     */
    private void initThread(){
        if(mThread == null ){
            mThread = new HandlerThread("GLThread");
            mThread.start();
            mHandler = new Handler(mThread.getLooper(), this);
            mHandler.sendEmptyMessage(MSG_INIT);
        }
    }

    /**
     * Mirrors the full configured screen size, not the cropped target, into the renderer's decode
     * surface. Returns true also when no display is made, as in external texture mode or without a
     * projection; false only when creation throws.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startScreenRecorder() {
        try {
            if (!isExtTexId && mediaProjection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                virtualDisplay = mediaProjection.createVirtualDisplay("screen", screenWidth, screenHeight, screenDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                        eglRender.getDecodeSurface(), null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the renderer once at the video size; later calls keep the existing one.
     */
    private void initEglRender() {
        if(eglRender == null){
            Log.d(TAG, "gametex id " + mExtTexId + " " + isExtTexId);
            if (!isExtTexId) {
                eglRender = new EGLRender(videoWidth, videoHeight);
            } else {
                eglRender = new EGLRender(videoWidth, videoHeight, true);
            }
        }
    }

    /**
     * In FBO mode the offscreen context must be current before eglRender.init issues GL calls.
     * Input size, then output size, are re-applied from the stored fields so values received
     * before start take effect.
     */
    private void prepare() {
        mFpsInterval = 1000 / mFps;
        if (isRender2FBO()) {
            eglSetup();
        }
        if (eglRender != null) {
            if (jConfig != null) {
                eglRender.setCoverObj(jConfig.optJSONObject("cover_image"));
            }
            eglRender.init(mbEnableCaptureScreen, screenWidth, screenHeight, renderWidth, renderHeight, isRender2FBO(), isLut, mExtTexId);
            eglRender.onInputSizeChange(mInputWidth, mInputHeight);
            eglRender.onOutputSizeChange(videoWidth, videoHeight, renderWidth, renderHeight);
        }
    }

    public void setFrameListener(FrameListener listener){
        this.mFrameListener = listener;
    }

    /**
     * Handed to eglRender on the GL thread, behind MSG_INIT, so eglRender exists by then.
     */
    public void setCoverCallback(final EGLRender.CoverCallback callback){
        mHandler.post(() -> eglRender.setCoverCallback(callback));
    }

    /**
     * STOP_LIVE goes to the front so capture stops before queued frames run; RELEASE goes to the
     * back and runs after pending messages.
     */
    public void release(){
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_STOP_LIVE));
        mHandler.obtainMessage(MSG_RELEASE).sendToTarget();
    }

    /**
     * Runs on the GL thread itself; quitSafely lets already due messages finish, and the nulled
     * handler means a later MSG_UPDATE_SURFACE cannot re-post.
     */
    private void doRelease() {
        if (mFrameListener != null) {
            mFrameListener.release();
            mFrameListener = null;
        }

        if(mHandler != null){
            mHandler = null;
        }
        if (mThread != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mThread.quitSafely();
            }else{
                mThread.quit();
            }
            mThread = null;
        }
        if(eglRender != null){
            eglRender.release();
            eglRender = null;
        }
        if(mEglContext != null){
            mEglContext.release();
            mEglContext = null;
        }

        // Clears external texture state, so setContextAndTexId must be called again before another
        // use.
        mExtTexId = -1;
        mSharedContext = null;
        isExtTexId = false;

        Log.d(TAG, "==========release screen recorder mgr end================");
    }

    /**
     * Created once at the video size, with an offscreen surface made current on the GL thread for
     * FBO rendering.
     */
    private void eglSetup() {
        if (mEglContext == null) {
            mEglContext = new EglContextWrapper(videoWidth, videoHeight);
            mEglContext.eglSetup(null, 1);
            mEglContext.createOffscreenSurface(videoWidth, videoHeight);
            mEglContext.makeCurrent();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what){
            case MSG_INIT: {
                initEglRender();
                break;
            }
            case MSG_START_LIVE: {
                // Builds the renderer here as well, in case it does not exist yet when start
                // arrives.
                initEglRender();
                doStartLive();
                break;
            }

            case MSG_STOP_LIVE: {
                doStopLive();
                break;
            }

            case MSG_RELEASE: {
                if (isLive) {
                    doStopLive();
                }
                doRelease();
                break;
            }

            case MSG_OUT_PUT_SIZE_CHANGE: {
                if(eglRender != null){
                    Object[] params = (Object[])message.obj;
                    int out_put_width = (Integer)params[0];
                    int out_put_height = (Integer)params[1];
                    int display_width = (Integer)params[2];
                    int display_height = (Integer)params[3];

                    eglRender.onOutputSizeChange(out_put_width, out_put_height, display_width, display_height);
                }
                break;
            }
            case MSG_INPUT_SIZE_CHANGE: {
                mInputWidth = message.arg1;
                mInputHeight = message.arg2;
                // The dpi travels boxed in obj because arg1 and arg2 already hold width and
                // height.
                mInputDpi = (Integer)message.obj;
                if(eglRender != null){
                    eglRender.onInputSizeChange(mInputWidth, mInputHeight);
                    if(isLive){
                        if (virtualDisplay != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // The virtual display is resized to the configured screen size,
                                // not to the new input size.
                                virtualDisplay.resize(screenWidth, screenHeight, screenDpi);
                            }
                        }
                    }
                }
                break;
            }
            case MSG_UPDATE_SURFACE: {
                if (isLive ) {
                    // Next frame is scheduled before rendering, so the cadence continues until
                    // isLive turns false; the delay does not subtract render time.
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SURFACE, mFpsInterval);
                    eglRender.updateImage();
                    if (mFrameListener != null) {
                        // Only the first three frames after start are withheld; frames sent
                        // through MSG_UPDATE_RGBA_BUFFER skip this warm-up.
                        if (isReadyToEncode()) {
                            mFrameListener.frameAvailable(eglRender.getTextureId(), null);
                        }
                    }
                }
                break;
            }
            case MSG_PAUSE_LIVE: {
                if (mFrameListener != null) {
                    mFrameListener.pauseEncode();
                }
                break;
            }
            case MSG_RESUME_LIVE: {
                if (mFrameListener != null) {
                    mFrameListener.resumeEncode();
                }
                break;
            }
            case MSG_SET_WATERMARK_BITMAP: {
                if(eglRender != null){
                    eglRender.setWaterMarkBitmap((Bitmap)message.obj, message.arg1);
                }
                break;
            }

            case MSG_SET_EXTERNAL_WATERMARK_BITMAP: {
                if(eglRender != null){
                    eglRender.setExternalWaterMarkBitmap((Bitmap)message.obj,message.arg1);
                }
                break;
            }

            case MSG_SET_RECORD_RECT:
                if (null != eglRender) {
                    RectF rect = (RectF) message.obj;
                    eglRender.setRecordRect(rect);
                }
                break;
            case MSG_SET_LUT:
                if (null != eglRender) {
                    eglRender.setLutBitmap((Bitmap) message.obj,message.arg1);
                }
                break;
            // Frames here come one per updateRGBABuffer call from the caller instead of a timer.
            case MSG_UPDATE_RGBA_BUFFER: {
                if (isLive) {
                    Log.v(TAG, "[GameTex] update rgba buffer.");
                    eglRender.updateImage();
                    if (mFrameListener != null) {
                        mFrameListener.frameAvailable(eglRender.getTextureId(), null);
                    }
                }
                break;
            }

        }
        return false;
    }

    /**
     * FBO mode prepares and starts capture, then starts the listener without parameters. Encoder
     * mode passes the shared context and starts the encoder with size, fps, bitrate and key frame
     * interval first, and prepares only if that succeeds.
     */
    private void doStartLive(){
        isLive = true;
        if (isRender2FBO()) {
            prepare();
            if (startScreenRecorder()) {
                if (mFrameListener != null) {
                    mFrameListener.startEncode();
                }
                mHandler.sendEmptyMessage(MSG_UPDATE_SURFACE);
            }
        } else {
            mFrameListener.setSharedContext(mSharedContext);
            if (mFrameListener.startEncode(videoWidth, videoHeight, mFps, mVbr, iFrameInterval)) {
                prepare();
                if (!startScreenRecorder()) {
                    mFrameListener.onError(new Exception("CreateVirtualDisplay"));
                    // After this stop the update message below is still sent, but it does nothing
                    // because isLive is now false.
                    doStopLive();
                }
                mHandler.sendEmptyMessage(MSG_UPDATE_SURFACE);
            } else {
                if (mFrameListener != null) {
                    mFrameListener.onError(new Exception("CreateVEncoder"));
                }
                doStopLive();
            }
        }

    }

    /**
     * Guarded by isLive, so the double stop from release, one queued stop and one in MSG_RELEASE,
     * only acts once.
     */
    private void doStopLive() {
        if (isLive) {
            isLive = false;
            if (mFrameListener != null) {
                mFrameListener.stopEncode();
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            init_fps = 0;
            // GL data is reset only in encoder mode; in FBO mode the renderer keeps its state for
            // the next start.
            if (!isRender2FBO()) {
                if (eglRender != null) {
                    eglRender.resetOpenGLData();
                }
            }
            mSharedContext = null;
        }
    }

    /**
     * Any listener that is not a VideoEncoder, or none at all, selects rendering into the
     * offscreen FBO context.
     */
    private boolean isRender2FBO() {
        return mFrameListener == null || !(mFrameListener instanceof VideoEncoder);
    }

    /**
     * Returns false for the first three calls while counting up, then true until init_fps is
     * reset.
     */
    private boolean isReadyToEncode(){
        if(init_fps >= 3){
            return  true;
        }else{
            init_fps++;
            return false;
        }
    }

    /**
     * The watermark type rides in arg1 with the bitmap in obj.
     */
    public void setWaterMarkBitmap(Bitmap bitmap, int type){
        mHandler.obtainMessage(MSG_SET_WATERMARK_BITMAP, type, 0, bitmap).sendToTarget();
    }

    public void setExternalWaterMarkBitmap(Bitmap bitmap, int type){
        mHandler.obtainMessage(MSG_SET_EXTERNAL_WATERMARK_BITMAP, type, 0, bitmap).sendToTarget();
    }

    /**
     * The LUT width rides in arg1 with the bitmap in obj.
     */
    public void setLut(Bitmap bitmap, int width) {
        mHandler.obtainMessage(MSG_SET_LUT, width, 0, bitmap).sendToTarget();
    }

    public void setRecordRect(RectF rectF) {
        mHandler.obtainMessage(MSG_SET_RECORD_RECT, 0, 0, rectF).sendToTarget();
    }

    /**
     * Enables external texture mode only when both a texture id and a context are given; otherwise
     * earlier values stay. The flag picks the renderer flavour only if set before the GL thread
     * handles MSG_INIT, since initEglRender builds the renderer once.
     */
    public void setContextAndTexId(EGLContext shareContext, int textureId) {
        if (textureId != -1 && shareContext != null) {
            isExtTexId = true;
            this.mExtTexId = textureId;
            this.mSharedContext = shareContext;
        }
        Log.v(TAG, "GameTex ScreenRecorderMgr. isExtTexture? [" + isExtTexId + "] TexId [" + this.mExtTexId + "] Ctx [" + this.mSharedContext + "]");
    }

    public void updateRGBABuffer() {
        mHandler.obtainMessage(MSG_UPDATE_RGBA_BUFFER, 0, 0, null).sendToTarget();
    }
}
