/*
 * Runs the recorder end to end inside one Robolectric test. It sets a callback, output path and
 * quality, answers the screen-capture request by its request code, and pushes about half a second
 * of generated PCM while both clocks advance. It then stops the recording and prints the file
 * size. Next it initialises the modules and connectivity singletons with the application context,
 * sets the download singletons' fields directly, and prints ReportInfo's text.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.netease.androidcrashhandler.wifi4g.WifiCore;
import com.netease.cc.screen_record.codec.CCRecorder;
import com.netease.cc.screen_record.codec.IRecordCallback;
import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandle;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.reporter.ReportInfo;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import system.ScreenCapturePermission;

/**
 * Plays the host app, with Robolectric as its Android: records the screen with the game's voice,
 * asks the connectivity checks, and prints a download report.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File movie = new File(Files.createTempDirectory("example").toFile(), "movie.mp4");

        CCRecorder recorder = CCRecorder.SharedCCRecorder();
        recorder.SetRecordCallBack(new IRecordCallback() {
            public void onStart() { System.out.println("recording started"); }
            public void onStop() { System.out.println("recording stopped"); }
            public void onError(int code, String msg) { System.out.println("error " + code + " " + msg); }
            public void onEvent(int type, JSONObject param) { System.out.println("event " + type + " " + param); }
        });
        recorder.setMoviePath(movie.getPath());
        recorder.setQuanlity(CCRecorder.CCVIDEO_QUALITY_HIGH);
        // 44100 Hz, one channel, 16 bits: the loop below builds its samples in exactly this
        // layout.
        recorder.initGameVoice(44100, 1, 16);
        recorder.enableRecordAudio(true);
        recorder.startRecord(activity);
        // The request code comes from the launch that Robolectric's shadow recorded, so the result
        // passed back below answers that same request.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        recorder.onActivityResult(activity, requestCode, Activity.RESULT_OK, ScreenCapturePermission.resultIntent());

        // Half a second of a 440 Hz tone, in blocks of about 46 ms.
        byte[] pcm = new byte[4096];
        // Each block holds 2048 mono samples (4096 bytes / 2), about 46.4 ms at 44100 Hz, so 11
        // blocks give about 511 ms; sample is not reset per block, so the sine stays continuous
        // across blocks.
        for (int block = 0, sample = 0; block < 11; block++) {
            for (int i = 0; i < pcm.length; i += 2, sample++) {
                // Amplitude 8000 out of a possible 32767.
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                // Low byte first, then high: 16-bit little-endian PCM.
                pcm[i] = (byte) value;
                pcm[i + 1] = (byte) (value >> 8);
            }
            recorder.pushGameVoiceData(pcm, pcm.length);
            // Robolectric's SystemClock and real time each move on by about one block, so pushes
            // arrive at roughly playback pace.
            SystemClock.sleep(46);
            Thread.sleep(46);
        }
        recorder.stopRecord();
        // File.length gives 0 if nothing was written.
        System.out.println("movie " + recorder.getMoviePath() + " " + movie.length() + " bytes");

        Context app = activity.getApplicationContext();
        ModulesManager.getInst().init(app);
        WifiCore wifi = WifiCore.getInstance();
        wifi.init(app);
        System.out.println("connected " + wifi.isConnectNet() + ", mobile " + wifi.isConnectedMobile()
                + ", wifi " + wifi.isConnectedWifi());

        DownloadInitInfo info = DownloadInitInfo.getInstances();
        info.mContext = app;
        info.mTransid = "example-1";
        info.mOsName = "android";
        DownloadListenerProxy.mTotalFileCount = 3;
        TaskHandle task = TaskHandleOp.getInstance().getTaskHandle();
        task.mSessionid = "session-1";
        // Two of the three files counted above succeeded.
        task.mTaskFileSuccessCount = 2;
        // 3 × 1024 × 1024 = 3145728 bytes.
        task.mTaskAllSizes = 3 * 1024 * 1024;
        task.mTimeToStartTask = 0;
        task.mTimeToEndTask = 1500;
        task.mChannelSpeedMap.put("http://gph1.example.com/patch.zip", new JSONArray().put(1800).put(2200));
        System.out.println(ReportInfo.getInstance().getInfo(false));
    }
}
