/*
 * Drives the shared CCRecorder under Robolectric through the screen-capture permission answer,
 * game-voice pushes, pause and stop, and checks the callback events, the return codes and the
 * movie file. Each recording answers the capture request with RESULT_OK and a permission intent,
 * then waits for the first event. The tests expect the movie to hold exactly the PCM bytes pushed
 * while not paused. All tests use one recorder instance, so each test stops what it starts and
 * resets the permission policy flag.
 */
package com.netease.cc.screen_record.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import system.ScreenCapturePermission;

@RunWith(RobolectricTestRunner.class)
public class CCRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because the callbacks arrive while the test thread polls the list in
     * awaitEvents.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private CCRecorder recorder;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getApplicationInfo().targetSdkVersion = 28;
        recorder = CCRecorder.SharedCCRecorder();
        recorder.SetRecordCallBack(new IRecordCallback() {
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
            public void onError(int code, String msg) { events.add("error " + code); }
            public void onEvent(int type, JSONObject param) { }
        });
        recorder.setQuanlity(CCRecorder.CCVIDEO_QUALITY_LOW);
        recorder.enableRecordAudio(true);
    }

    private File startRecording(String name) throws Exception {
        File movie = new File(tmp.getRoot(), name);
        assertEquals(Arrays.asList("start"), answerCaptureRequest(movie));
        return movie;
    }

    private List<String> answerCaptureRequest(File movie) throws Exception {
        events.clear();
        recorder.setMoviePath(movie.getPath());
        // 44100 Hz, one channel, 16 bits per sample; a return of 0 means accepted.
        assertEquals(0, recorder.initGameVoice(44100, 1, 16));
        recorder.startRecord(activity);
        // The request code comes from the activity the recorder launched, so the answer matches
        // its request.
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        assertEquals(0, recorder.onActivityResult(activity, code, Activity.RESULT_OK, ScreenCapturePermission.resultIntent()));
        return awaitEvents();
    }

    private List<String> awaitEvents() throws InterruptedException {
        // Polls at most 500 times 10 ms, about 5 s, and stops at the first event; on timeout the
        // list comes back empty and the caller's assertion fails.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return events;
    }

    private static byte[] block(int seed) {
        // 2048 bytes, which is 1024 samples at 16-bit mono. Byte i is seed + 7i wrapped to a byte,
        // so block(1) begins 1, 8, 15 and each seed gives a different block.
        byte[] pcm = new byte[2048];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (seed + i * 7);
        }
        return pcm;
    }

    /** Pushes a block as the game does, lets a frame interval pass and gives the audio thread time to take it. */
    private void push(byte[] pcm) throws InterruptedException {
        recorder.pushGameVoiceData(pcm, pcm.length);
        // SystemClock.sleep advances Robolectric's clock, while Thread.sleep waits in real time
        // for the other thread.
        SystemClock.sleep(60);
        Thread.sleep(500);
    }

    private byte[] stop(File movie) throws Exception {
        assertEquals(0, recorder.stopRecord());
        assertEquals(Arrays.asList("start", "stop"), events);
        return Files.readAllBytes(movie.toPath());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void recordsTheGameVoiceIntoTheMovie() throws Exception {
        File movie = startRecording("game.mp4");
        byte[] a = block(1), b = block(2), c = block(3);
        push(a);
        push(b);
        push(c);
        // Three 2048-byte blocks in push order, 6144 bytes in all.
        assertArrayEquals(concat(a, b, c), stop(movie));
        assertEquals(movie.getPath(), recorder.getMoviePath());
    }

    @Test
    public void pausedVoiceIsLeftOutAndPauseWorksAfterStoppingPaused() throws Exception {
        File movie = startRecording("paused.mp4");
        byte[] a = block(4), b = block(5), c = block(6);
        push(a);
        assertEquals(0, recorder.pauseRecord(true));
        push(b);
        assertEquals(0, recorder.pauseRecord(false));
        push(c);
        assertEquals(0, recorder.pauseRecord(true));
        // Block b, pushed while paused, is missing, leaving 4096 bytes.
        assertArrayEquals(concat(a, c), stop(movie));

        File again = startRecording("again.mp4");
        // The first movie ended while paused; the fresh recording must accept a pause again and
        // record nothing.
        assertEquals(0, recorder.pauseRecord(true));
        push(block(7));
        assertEquals(0, stop(again).length);
    }

    @Test
    public void aMovieThatCannotBeWrittenEndsWithAnError() throws Exception {
        // The movie's folder does not exist, so the recorder reports error -6 instead of start;
        // afterwards pause fails with -1, yet stop still returns 0.
        assertEquals(Arrays.asList("error -6"), answerCaptureRequest(new File(tmp.getRoot(), "missing/movie.mp4")));
        assertEquals(-1, recorder.pauseRecord(true));
        assertEquals(0, recorder.stopRecord());
    }

    @Test
    public void aRefusedAnswerFailsAndAKeptAnswerIsReused() throws Exception {
        recorder.startRecord(activity);
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // A cancelled answer returns -2 and reports error -1 through the callback.
        assertEquals(-2, recorder.onActivityResult(activity, code, Activity.RESULT_CANCELED, null));
        assertEquals(Arrays.asList("error -1"), events);

        CCRecorder.SetNewPermissionPolicyEnable(true);
        try {
            stop(startRecording("first.mp4"));
            events.clear();
            recorder.startRecord(activity);
            // With the new policy, the answer from the first recording is kept, so the second
            // start launches no permission activity and goes straight to start.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertEquals(Arrays.asList("start"), awaitEvents());
            assertEquals(0, recorder.stopRecord());
            assertEquals(Arrays.asList("start", "stop"), events);
        } finally {
            // Reset in finally so that later tests on the shared recorder see the default policy.
            CCRecorder.SetNewPermissionPolicyEnable(false);
        }
    }

    @Test
    public void stopAndPauseWithoutRecordingFail() {
        // Before any recording, both pause and stop refuse with -1.
        assertEquals(-1, recorder.pauseRecord(true));
        assertEquals(-1, recorder.stopRecord());
    }
}
