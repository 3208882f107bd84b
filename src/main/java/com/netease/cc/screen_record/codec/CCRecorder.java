/*
 * Singleton front end that drives screen recording. It obtains a media projection in one of three
 * ways: from a cached permission intent, from the system consent result, or through a foreground
 * capture service on newer targets. It then builds video and optional audio encoder configs and a
 * JSON options object, and hands them to a ScreenRecorder that it starts. The setters for quality,
 * size, watermark, LUT, game voice and external texture only store state on this instance, and
 * startCapture reads that state when it builds the recorder; SetRecordRect and RGBA uploads also
 * reach a running recorder. Results return through IRecordCallback, with negative codes mapped to
 * messages by code_2_tip, and stopRecord resets per-session state so the next startRecord begins
 * fresh.
 */
package com.netease.cc.screen_record.codec;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.netease.cc.screen_record.codec.screencapture.EglContextWrapper;
import com.netease.cc.screen_record.codec.screencapture.OpenGlUtils;
import com.netease.cc.screen_record.codec.screencapture.ScreenCaptureService;
import com.netease.cc.screen_record.codec.screencapture.WaterMarkData;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Obtained only through SharedCCRecorder; the private constructor runs once per process and
 * decodes the built-in watermark bytes.
 */
public class CCRecorder {
    private static final String TAG = "[CCR]";

    /**
     * Created lazily by SharedCCRecorder and left null on API levels below 21, because
     * SharedCCRecorder returns before creating it.
     */
    private static CCRecorder _instance = null;
    private boolean mEnableRecordAudio = false;
    private boolean mEnableDrawWaterMark = true;
    /**
     * These defaults apply only if setQuanlity is never called. mQuality starts as MEDIUM, but the
     * MEDIUM preset is written into these fields only inside setQuanlity, so the initial values do
     * not match it.
     */
    private int mWidth = 1280;
    private int mHeight = 720;
    private int mFps = 25;
    private int mBitrate = 2500000;
    /**
     * Passed unchanged to VideoEncodeConfig on every startCapture; set by setIFrameInterval.
     */
    private float iFrameInterval = 1.0f;

    private IRecordCallback mRecordCallback = null;

    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection = null;
    private ScreenRecorder mRecorderInstance = null;
    private Bitmap mWaterMarkBitmap = null;
    /**
     * A width of 0 makes startCapture substitute the bitmap's own width and store it back here.
     */
    private Bitmap mExternalWaterMarkBitmap = null;
    private int mExternalWaterWidth = 0;
    /**
     * Decoded from WaterMarkData in the constructor; startCapture turns it into a Bitmap on each
     * start while watermark drawing is enabled.
     */
    private byte[] mWaterMarkByteArray = null;

    /**
     * startRecord increments this before each consent request, and onActivityResult accepts only
     * the current value. For example, the first request uses 10666, so a late result carrying
     * 10665 returns -3.
     */
    private static int MEDIA_PRJ_REQUEST_CODE = 10665;

    private boolean mUseGameVoice = false;

    private int mSampleRate = 44100;
    private int mChannels = 1;
    /**
     * Static buffer of game audio pushed by the host; initGameVoice creates it once, and it is
     * attached to each new recorder while mUseGameVoice is true.
     */
    private static GameVoiceBuffer mGameVoiceBuffer = null;

    public static final int CCVIDEO_AUDIO_SRC_MIC = 1;
    public static final int CCVIDEO_QUALITY_LOW = 0;
    public static final int CCVIDEO_QUALITY_MEDIUM = 1;
    public static final int CCVIDEO_QUALITY_HIGH = 2;
    public static final int CCVIDEO_QUALITY_SUPER = 3;

    /**
     * Stored only when newPermissionPolicy is on; when non-null it lets startRecord build a
     * projection without showing the consent dialog again.
     */
    private static Intent screenshotPermission = null;
    /**
     * Holds the caller's rect with its vertical axis flipped (see SetRecordRect); null means no
     * rect is passed to the recorder.
     */
    private RectF screenRect = null;
    private ScreenCaptureService mService;
    private boolean mBound = false;
    /**
     * Full display size read in onActivityResult and sent to the recorder as screen_width and
     * screen_height.
     */
    private int dm_width;
    private int dm_height;
    /**
     * Read from the activity in startRecord; onActivityResult uses it to decide between the
     * service path and the direct path.
     */
    private int targetSDKVer = 0;
    private static int VERSION = 10006;
    private static boolean newPermissionPolicy = false;

    private JSONObject jConfig = null;
    private Bitmap mLutBitmap = null;
    private int mLutLevel;
    private boolean mIsLut = false;

    private boolean mIsExtTexId = false;
    /**
     * -1 means no external texture; RGBA uploads are ignored until a real id is set.
     */
    private int mExtTexId = -1;
    private EGLContext mSharedContext = null;
    /**
     * pauseRecord compares against this flag so that repeated pause or resume requests do not
     * reach the recorder twice.
     */
    private AtomicBoolean mPauseRecording = new AtomicBoolean(false);

    /**
     * Own offscreen EGL context, created only for CC_RECORD_GENERATE_EXT_TEX_ID and released by
     * stopRecord.
     */
    private EglContextWrapper mEglContext = null;
    /**
     * The first RGBA upload loads the whole texture (flag true), and later uploads pass false;
     * stopRecord resets this flag.
     */
    private boolean mIsFirstRGBABuffer = true;
    /**
     * Messages for notifyError codes -1 to -5. Codes with no entry, such as -7 from startRecord,
     * reach onError with a null message because Map.get returns null.
     */
    private static Map<Integer, String> code_2_tip = new HashMap<Integer, String>();

    static {
        code_2_tip.put(-1, "Cannot Get Screen Projection Permission");
        code_2_tip.put(-2, "Cannot Get Screen Projection");
        code_2_tip.put(-3, "Invalid Screen Record Params");
        code_2_tip.put(-4, "Please Init CCRecorder First");
        code_2_tip.put(-5, "Please Stop CCRecorder First");
    }

    private final int CENTER_DISPLAY = 1;
    private final int DEFAULT_DISPLAY = 0;
    /**
     * Sent to the recorder as display_option; setDisplayOption stores any int without checking it.
     */
    private int mDisplayOption = DEFAULT_DISPLAY;

    /**
     * Used only on the foreground-service path. Capture can be started both when the binding
     * connects and each time the service reports onStartCommand.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the capture service, get its instance from the binder
            ScreenCaptureService.LocalBinder binder = (ScreenCaptureService.LocalBinder) service;
            // The cast holds only for a binder from a service running in this process.
            mService = binder.getService();
            mBound = true;

            mService.setCallback(new ScreenCaptureService.ServiceCallback() {
                @Override
                public void onStartCommand() {
                    Log.i(TAG, "onstart cb");
                    startCaptureOnGetProjection();
                }
            });

            Log.e(TAG, "onServiceConnected " + mMediaProjection);
            // If the service has no projection yet, startCapture reports error -2 and returns, and
            // the onStartCommand callback gives capture a later attempt.
            startCaptureOnGetProjection();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "onServiceDisconnected " + mMediaProjection);
            // Only the flag is cleared; mService keeps its last reference.
            mBound = false;
        }
    };


    private CCRecorder() {
        mWaterMarkByteArray = Base64.decode(WaterMarkData.base64WaterMarkString,Base64.DEFAULT);
    }

    /**
     * Returns null below API 21, where MediaProjection does not exist, so callers must check for
     * null.
     */
    public static CCRecorder SharedCCRecorder() {
        // getAndroidSDKVersion returns -1 when parsing fails, which also leads to null here.
        if(CCRecorder.getAndroidSDKVersion() < 21) {
            return null;
        }
        if(_instance == null) {
            _instance = new CCRecorder();
        }
        return _instance;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startRecord(Activity activity) {

        // Stored so that onActivityResult can choose the service path for apps targeting API 29 or
        // above.
        targetSDKVer = activity.getApplicationInfo().targetSdkVersion;
        Log.i(TAG, "start record " + newPermissionPolicy + " " + screenshotPermission + " " + targetSDKVer);
        // Reuse path: a cached permission lets any previous projection be stopped and a new one
        // built from a copy of the cached intent, skipping the dialog.
        if(hasProjectionPermission()) {
            if(mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }
            try {
                mMediaProjection = mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, (Intent)screenshotPermission.clone());
                if(mMediaProjection != null) {
                    startCapture();
                    return;
                } else {
                    // A null projection falls through to the consent request below.
                    Log.e(TAG, "[Error] can not get projection");
                }
            } catch (Exception exception)  {
                Log.e(TAG, exception.toString());
                notifyError(-7);
                return;
            }
        }

        // The host activity must forward its result to onActivityResult, which matches it by the
        // request code.
        mMediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(),
                ++MEDIA_PRJ_REQUEST_CODE);
    }

    /**
     * Returns -3 for another request's result and -2 when consent is denied; a denial also reports
     * error -1 and drops the cached permission. On the service path it returns 0, and otherwise it
     * returns startCapture's result.
     */
    public int onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != MEDIA_PRJ_REQUEST_CODE) {
            Log.i(TAG, "REQUEST CODE NOT EQUAL " + requestCode + " != " + MEDIA_PRJ_REQUEST_CODE);
            return -3;
        }

        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "resultCode != Activity.RESULT_OK");
            notifyError(-1);
            screenshotPermission = null;
            return -2;
        }

        if(newPermissionPolicy) {
            // cache the permission
            screenshotPermission = (Intent)data.clone();
        }

        // getRealMetrics gives the full display size rather than the app window size.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        dm_width = dm.widthPixels;
        dm_height = dm.heightPixels;

        // Apps targeting above 28 on API 28 or newer get the projection inside a foreground
        // service, which receives the result code and data as the extras "code" and "data".
        if(targetSDKVer > 28
                && Build.VERSION.SDK_INT > 27) {
            Intent starter = new Intent(activity, ScreenCaptureService.class);
            activity.bindService(starter, connection, Context.BIND_AUTO_CREATE);
            starter.putExtra("code", resultCode);
            starter.putExtra("data", data);
            // Capture then starts asynchronously from the connection callbacks, so the 0 returned
            // here only means the service was launched.
            activity.startForegroundService(starter);
        } else {
            mMediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            return startCapture();
        }

        return 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int startCapture() {
        if (mMediaProjection == null) {
            Log.e(TAG, "media projection is null");
            notifyError(-2);
            return -1;
        }

        Log.i(TAG, String.format("start Capture audio(%b) game_voice(%b)", mEnableRecordAudio, mUseGameVoice));

        VideoEncodeConfig video = createVideoConfig();
        AudioEncodeConfig audio = mEnableRecordAudio ? createAudioConfig() : null; // audio can be null

        if (video == null) {
            mMediaProjection.stop();
            notifyError(-3);
            return -3;
        }

        JSONObject joptions;

        // The stored settings are copied through a string round trip, and the keys put below
        // replace any keys with the same name from the settings.
        if(jConfig == null) {
            joptions = new JSONObject();
        } else {
            try {
                joptions = new JSONObject(jConfig.toString());
            } catch (JSONException e) {
                joptions = new JSONObject();
                e.printStackTrace();
            }
        }
        // Settings apply to one recording only, so configRecorderSettings must be called again
        // before each start.
        jConfig = null;

        try {
            joptions.put("screen_width", dm_width);
            joptions.put("screen_height", dm_height);
            joptions.put("display_option", mDisplayOption);
            joptions.put("move_path", mMoviePath);
            joptions.put("isLut", mIsLut);
            joptions.put("isExtTexId", mIsExtTexId);
            Log.v(TAG, "recorder config " + joptions.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        mRecorderInstance = newRecorder(mMediaProjection, video, audio, joptions);

        if(null == mRecorderInstance) {
            Log.e(TAG,"None recorder instance.");
            return -1;
        }

        // The shared context and texture id reach the recorder before start, so its first frames
        // can use them.
        if(mIsExtTexId)
            mRecorderInstance.setContextAndTexId(mSharedContext, mExtTexId);

        if(mUseGameVoice) {
            mRecorderInstance.setGameVoiceBuffer(mGameVoiceBuffer);
        }

        mRecorderInstance.setLut(mLutBitmap, mLutLevel);

        // Exceptions while preparing watermarks are only printed, and the recording then starts
        // without them.
        if(mEnableDrawWaterMark) {

            try {
                if (mWaterMarkByteArray != null && mWaterMarkByteArray.length > 0) {
                    mWaterMarkBitmap = BitmapFactory.decodeByteArray(mWaterMarkByteArray, 0, mWaterMarkByteArray.length);
                }
                if (mWaterMarkBitmap != null) {
                    mRecorderInstance.setWaterMark(mWaterMarkBitmap, mWaterMarkBitmap.getWidth());
                }

                if (mExternalWaterMarkBitmap != null) {
                    // For example, a 200-pixel-wide bitmap with width 0 is drawn at 200, and that
                    // value stays for later recordings.
                    if (mExternalWaterWidth == 0) {
                        mExternalWaterWidth = mExternalWaterMarkBitmap.getWidth();
                    }
                    mRecorderInstance.setExternalWaterMark(mExternalWaterMarkBitmap, mExternalWaterWidth);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(mRecorderInstance != null) {
            mRecorderInstance.start();
        } else {
            notifyError(-4);
            return -4;
        }

        return 0;
    }

    /**
     * Returns 0 when a recorder was stopped and -1 when none existed; EGL resources are released
     * in both cases.
     */
    public int stopRecord() {
        Log.i(TAG, "stop record " + newPermissionPolicy + " " + screenshotPermission);

        // Clears the texture state, the pause flag and the first-buffer flag, so the next recording
        // does not reuse a game texture, can be paused, and its first upload loads the whole
        // texture again.
        mIsLut = false;
        mPauseRecording.set(false);
        mSharedContext = null;
        mExtTexId = -1;
        mIsExtTexId = false;
        mIsFirstRGBABuffer = true;

        // Only the buffer's contents are released; the object and mUseGameVoice stay as they were.
        if(mGameVoiceBuffer != null)
            mGameVoiceBuffer.release();

        if (mRecorderInstance != null) {
            mRecorderInstance.quit();
            mRecorderInstance = null;

            releaseEgl();

            return 0;
        }

        releaseEgl();
        return -1;
    }

    /**
     * Returns -1 when no recorder is running. A repeated pause or resume is a no-op that still
     * returns 0.
     */
    public int pauseRecord(boolean pause) {
        if(mRecorderInstance == null || !mRecorderInstance.isRecording()) return -1;

        if(pause && !mPauseRecording.get()) {
            Log.i(TAG, "Pause record.");
            mRecorderInstance.pause();
            mPauseRecording.set(true);
        }
        else if(!pause && mPauseRecording.get()) {
            Log.i(TAG, "Resume record.");
            mRecorderInstance.resume();
            mPauseRecording.set(false);
        }

        return 0;
    }

    public boolean isRecording() {
        if(null == mRecorderInstance) return false;
        return mRecorderInstance.isRecording();
    }

    /**
     * mUseGameVoice is set only when init returns 0 and is never cleared here, but the sample rate
     * and channel count are stored either way. createAudioConfig reads them only while
     * mUseGameVoice is true.
     */
    public int initGameVoice(int sampleRate, int channels, int bufferSize) {
        if(null == mGameVoiceBuffer)
            mGameVoiceBuffer = new GameVoiceBuffer();

        int ret =  mGameVoiceBuffer.init(sampleRate, channels, bufferSize);

        if(ret == 0) {
            mUseGameVoice = true;
        }

        mSampleRate = sampleRate;
        mChannels = channels;

        return ret;
    }


    /**
     * Failures while pushing are printed and never rethrown to the caller.
     */
    public void pushGameVoiceData(byte[] audio_buffer, int channel_id) {
        try {
            if (mGameVoiceBuffer != null)
                mGameVoiceBuffer.pushGameVoiceBufferData(audio_buffer, channel_id);
            else
                Log.d(TAG, "==========game voice buffer null=======");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void enableDebugVoice(boolean enable, String srcFile, String mixFile) {
        if(mGameVoiceBuffer != null) {
            mGameVoiceBuffer.enableDebug(enable, srcFile, mixFile);
        }
    }

    public void enableRecordAudio(boolean enable) {
        mEnableRecordAudio = enable;
    }

    public void enabeDrawWaterMark(boolean enable) { mEnableDrawWaterMark = enable; }

    /**
     * Settings must not be null; an empty string or invalid JSON clears any earlier settings.
     */
    public void configRecorderSettings(String settings) {
        if(settings.equals("")) {
            Log.e(TAG, "recorder setting is null.");
            jConfig = null;
            return;
        }
        try {
            jConfig = new JSONObject(settings);
        } catch (JSONException e) {
            jConfig = null;
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScreenRecorder newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video, AudioEncodeConfig audio, JSONObject joptions) {
        if(joptions == null) {
            Log.e(TAG,"New recorder none configuration.");
            return null;
        }
        final ScreenRecorder r = new ScreenRecorder(video, audio,
                screenRect,
                mediaProjection, joptions);

        r.setCallback(new ScreenRecorder.Callback() {
            // Each recorder gets its own callback, so this baseline restarts for every recording.
            long startTime = 0;

            @Override
            public void onStart() {
                Log.i(TAG,"onStart");
                if(mRecordCallback != null)
                    mRecordCallback.onStart();
            }

            @Override
            public void onStop(Throwable error) {
                Log.i(TAG,"onStop "+(error!=null?error.toString():""));
                if(mRecordCallback != null) {
                    if (error == null)
                        mRecordCallback.onStop();
                    else
                        mRecordCallback.onError(-6, error.toString());
                }
            }

            @Override
            public void onRecording(long presentationTimeUs) {
                // The first timestamp becomes the baseline. For example, with a start of 5,000,000
                // µs and a pts of 7,500,000 µs, time = 2,500,000 / 1000 = 2500 ms.
                if (startTime <= 0) {
                    startTime = presentationTimeUs;
                }
                long time = (presentationTimeUs - startTime) / 1000;
            }

            @Override
            public void onEvent(int type, JSONObject param) {
                if(mRecordCallback != null)
                    mRecordCallback.onEvent(type, param);
            }
        });

        return r;
    }

    public void SetRecordCallBack(IRecordCallback callback) {
        mRecordCallback = callback;
    }

    /**
     * Coordinates are treated as fractions of the frame, and the vertical axis is flipped. For
     * example, top 0.1 and bottom 0.4 give a height of 0.3, a new top of 1 - 0.1 - 0.3 = 0.6 and a
     * new bottom of 0.9. The caller's rect is copied, not modified.
     */
    public void SetRecordRect(RectF rect) {
        if(rect != null) {
            screenRect = new RectF(rect);
            screenRect.top = 1.0f - rect.top - rect.height();
            screenRect.bottom = screenRect.top + rect.height();
            Log.i(TAG, "SetRecordRect " + this.screenRect + rect);
        } else {
            screenRect = null;
        }

        // Also applied at once to a recorder that is already running.
        if(null != mRecorderInstance)
            mRecorderInstance.setRecordRect(screenRect);
    }

    /**
     * Expects JSON with a file path in waterImage and a width in waterImageWidth. Missing keys or
     * bad JSON leave the previous values. An unreadable file gives decodeFile a null bitmap while
     * the width is still stored, and a null argument throws.
     */
    public void setExternalWaterMark(String jsonString) {
        if ((jsonString == "") || (jsonString.isEmpty())) {
            mExternalWaterMarkBitmap = null;
            mExternalWaterWidth = 0;
            return;
        }

        try {
            JSONObject jObj = new JSONObject(jsonString);
            String waterImage = jObj.getString("waterImage");
            int width = jObj.getInt("waterImageWidth");

            mExternalWaterMarkBitmap = BitmapFactory.decodeFile(waterImage);
            mExternalWaterWidth = width;
        } catch (Exception e) {
            Log.e(TAG, "===========set external watermark exception==========");
            e.printStackTrace();
        }
    }

    public void setDisplayOption(int displayOption) {
        mDisplayOption = displayOption;
    }

    /**
     * A negative width clears the watermark; 0 is kept and later replaced with the bitmap's width
     * in startCapture.
     */
    public void setExternalWaterMarkBitmap(Bitmap bmp, int width) {
        if (bmp == null || width < 0) {
            mExternalWaterMarkBitmap = null;
            mExternalWaterWidth = 0;
            return;
        }

        mExternalWaterMarkBitmap = bmp;
        mExternalWaterWidth = width;
    }

    /**
     * startCapture always passes the bitmap and level to the recorder, including null after
     * clearing; mIsLut travels separately in the options as isLut.
     */
    public void setLut(Bitmap bmp, int intensity) {
        if (bmp == null) {
            mIsLut = false;
            mLutBitmap = null;
            return;
        }

        mIsLut = true;
        mLutBitmap = bmp;
        mLutLevel = intensity;
    }

    public String getMoviePath()
    {
        return mMoviePath;
    }

    public static void SetNotificationBuilder(ScreenCaptureService.NotificationBuilder builder) {
        ScreenCaptureService.SetNotificationBuilder(builder);
    }

    /**
     * Parses the string SDK field and returns -1 when parsing fails.
     */
    public static int getAndroidSDKVersion() {
        int version = -1;
        try {
            version = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private VideoEncodeConfig createVideoConfig() {
        final String encoder_name = "OMX.qcom.video.encoder.avc";

        final VideoEncodeConfig config = new VideoEncodeConfig(mWidth, mHeight, mBitrate, mFps, iFrameInterval,  encoder_name,
                MediaFormat.MIMETYPE_VIDEO_AVC, null);
        return config;
    }

    /**
     * AAC at 64 kbps, mono 44100 Hz by default, or the game voice rate and channel count when game
     * voice is active.
     */
    private AudioEncodeConfig createAudioConfig() {

        final String codec = MediaFormat.MIMETYPE_AUDIO_AAC;
        final int bitrate = 64 * 1000;
        final String encoder_name = "OMX.google.aac.encoder";

        int sample_rate = 44100;
        int ch_cnt = 1;

        if(mUseGameVoice) {
            sample_rate = mSampleRate;
            ch_cnt = mChannels;
        }

        final AudioEncodeConfig config = new AudioEncodeConfig(encoder_name,
                codec, bitrate, sample_rate, ch_cnt, 1, mUseGameVoice);
        return config;
    }

    public int getAudioSource() {return mAudioSource; }

    public void setAudioSource(int audio_source) {mAudioSource = audio_source;}

    public void setMoviePath(String fullpath) {mMoviePath = fullpath;}

    public int getQuanlity() {return mQuality; }

    /**
     * Presets overwrite the size, fps and bitrate; for example, HIGH gives 960x540 at 25 fps and
     * 1,500,000 bps. An unknown value is stored but leaves the size fields unchanged.
     */
    public void setQuanlity(int quality) { mQuality = quality;

        switch (mQuality) {
            case CCVIDEO_QUALITY_LOW :
                setWdith(640);
                setHeight(360);
                setFps(20);
                setBitrate(800*1000);
                break;
            case CCVIDEO_QUALITY_MEDIUM :
                setWdith(720);
                setHeight(640);
                setFps(20);
                setBitrate(1200*1000);
                break;
            case CCVIDEO_QUALITY_HIGH :
                setWdith(960);
                setHeight(540);
                setFps(25);
                setBitrate(1500*1000);
                break;
            case CCVIDEO_QUALITY_SUPER :
                setWdith(1280);
                setHeight(720);
                setFps(30);
                setBitrate(2000*1000);
                break;
            default:
                break;
        }
    }

    public int getWdith() {return mWidth;}

    public void setWdith(int width) {mWidth = width;}

    public int getHeight() {return mHeight;}

    public void setHeight(int height) {mHeight = height;}

    public int getFps() {return mFps;}

    public void setFps(int fps) {mFps = fps; }

    public int getBitrate() {return mBitrate;}

    public void setBitrate(int bitrate) {mBitrate = bitrate;}

    /**
     * Arguments whose shape does not match a key are ignored without any error.
     */
    public void setParameter (int key, Object[] value) {
        switch (key) {
            // set external texture id and shared context
            case Constants.CC_RECORD_TEXTURE_ID:
                // Expects exactly [Integer texture id, EGLContext]; an id of -1 or a null context
                // is ignored.
                if (value.length == 2
                        && (int)value[0] != -1 && value[1] != null){
                    mIsExtTexId = true;
                    mExtTexId = (int)value[0];
                    mSharedContext = (EGLContext)value[1];
                    Log.d(TAG, "[GameTex] set texture. Ctx " + mSharedContext + " texId " + mExtTexId
                            + " current thread " + Thread.currentThread().toString());
                }
                break;

            // upload RGBA buffer into the external texture
            case Constants.CC_RECORD_RGBA_BUFFER:
                // Uploads are sized with the current mWidth and mHeight, so the buffer must match
                // that size. Like any OpenGL call, they must run on a thread where the texture's
                // context is current.
                if (value.length == 1 && value[0] != null && mExtTexId != -1) {
                    Log.d(TAG, "[GameTex] update RGBA buffer. texId " + mExtTexId
                            + " first? " + mIsFirstRGBABuffer
                            + " current thread " + Thread.currentThread().toString());
                    long start = System.currentTimeMillis();
                    if (mIsFirstRGBABuffer) {
                        OpenGlUtils.loadTexture((ByteBuffer) value[0], mWidth, mHeight, mExtTexId, true);
                        mIsFirstRGBABuffer = false;
                        Log.v(TAG, "[GameTex] update first RGBA buffer and load whole texture.");
                    } else {
                        OpenGlUtils.loadTexture((ByteBuffer) value[0], mWidth, mHeight, mExtTexId, false);
                    }
                    Log.v(TAG, "[GameTex] update texture costs " + (System.currentTimeMillis() - start) + " ms");

                    // The recorder is told about the new contents only after the upload finishes.
                    if(null != mRecorderInstance)
                        mRecorderInstance.updateRGBABuffer();
                }
                break;

            // create own EGL context and texture
            case Constants.CC_RECORD_GENERATE_EXT_TEX_ID:
                // setupEgl must run first so that a context is current when the texture is
                // created; that same context is then recorded as the shared context.
                mIsExtTexId = true;
                setupEgl();
                mExtTexId = OpenGlUtils.create2DTextureID();
                mSharedContext = EGL14.eglGetCurrentContext();
                Log.d(TAG, "[GameTex] generate ext tex id " + mExtTexId + " current thread "
                        + Thread.currentThread().toString());
                break;
        }
    }

    /**
     * Created only once, at the size current at that moment; the context stays current on the
     * calling thread.
     */
    private void setupEgl() {
        if (null == mEglContext) {
            mEglContext = new EglContextWrapper(mWidth, mHeight);
            mEglContext.eglSetup(null, 1);
            mEglContext.createOffscreenSurface(mWidth, mHeight);
            mEglContext.makeCurrent();
        }
    }

    /**
     * The texture id and context are cleared even when this instance never created its own EGL
     * context.
     */
    private void releaseEgl() {
        if (null != mEglContext) {
            mEglContext.release();
            mEglContext = null;
        }

        mExtTexId = -1;
        mSharedContext = null;
    }

    private int generateTexture(int inputTexId) {
        final String image_path = "/sdcard/cc_test/cx.png";
        Bitmap bmp;

        bmp = BitmapFactory.decodeFile(image_path);

        ByteBuffer buffer = ByteBuffer.allocate(bmp.getAllocationByteCount());

        buffer.rewind();
        bmp.copyPixelsToBuffer(buffer);
        bmp.recycle();
        buffer.rewind();

        long start = System.currentTimeMillis();
        inputTexId = OpenGlUtils.loadTexture(buffer, 512, 512, inputTexId, true);
        inputTexId = OpenGlUtils.loadTexture(buffer, 512, 512, inputTexId, false);
        Log.d(TAG, "[GameTex] load texture costs " + (System.currentTimeMillis() - start) + " ms");

        return inputTexId;
    }

    public void setIFrameInterval(float interval) { iFrameInterval = interval; }

    public int getVersion() {
        return VERSION;
    }

    /**
     * Static, so it can be set before the instance exists; while it is off, no permission is
     * cached and each startRecord shows the consent dialog.
     */
    public static void SetNewPermissionPolicyEnable(boolean enable) {
        newPermissionPolicy = enable;
    }

    private boolean mRecording = false;
    private int mAudioSource = CCVIDEO_AUDIO_SRC_MIC;
    private int mQuality = CCVIDEO_QUALITY_MEDIUM;
    private String mMoviePath = "";

    private boolean hasProjectionPermission()
    {
        if(newPermissionPolicy && screenshotPermission != null)
            return true;
        return false;
    }

    /**
     * Does nothing when no callback is registered.
     */
    private void notifyError(int errCode) {
        if(null != mRecordCallback)
        {
            mRecordCallback.onError(errCode, code_2_tip.get(errCode));
        }
    }

    /**
     * Called only from the service connection callbacks, after mService has been set.
     */
    private void startCaptureOnGetProjection()
    {
        Log.i(TAG, "start capture on get projection");
        mMediaProjection = mService.getMediaProjection();
        startCapture();
    }
}
