/*
 * Holds a screen-capture MediaProjection inside a foreground service. A client binds to get the
 * instance through LocalBinder, sets its callback, then starts the service with the permission
 * result. onStartCommand goes foreground with the notification from the static builder or a
 * default one, obtains the projection from the result, and only then calls the callback. The
 * callback must be in place before the start command runs, and getMediaProjection returns null
 * until that command has run.
 */
package com.netease.cc.screen_record.codec.screencapture;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * The foreground service that takes the MediaProjection when the app targets SDK above 28: it is
 * bound and started with the screen-capture result under the "code" and "data" extras.
 */
public class ScreenCaptureService extends Service {
    private static final String TAG = "ScreenCaptureService";
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 10665;

    /**
     * Hears that the service has taken the projection.
     */
    public interface ServiceCallback {
        void onStartCommand();
    }

    /**
     * Builds the notification the service shows in the foreground; handed in by the library's
     * caller.
     */
    public interface NotificationBuilder {
        Notification buildNotification(Context context);
    }

    public class LocalBinder extends Binder {
        public ScreenCaptureService getService() {
            return ScreenCaptureService.this;
        }
    }

    /**
     * Static, so a builder set before any start applies to every later start of any instance; null
     * falls back to buildDefaultNotification.
     */
    private static NotificationBuilder sNotificationBuilder = null;

    private final IBinder mBinder = new LocalBinder();
    private ServiceCallback mCallback = null;
    /**
     * Replaced on every start command, and null before the first one.
     */
    private MediaProjection mMediaProjection = null;

    public static void SetNotificationBuilder(NotificationBuilder builder) {
        sNotificationBuilder = builder;
    }

    public void setCallback(ServiceCallback callback) {
        mCallback = callback;
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the "code" extra is treated as a cancelled capture.
        int code = intent.getIntExtra("code", Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra("data");
        Notification notification = sNotificationBuilder != null
                ? sNotificationBuilder.buildNotification(this) : buildDefaultNotification();
        // The service enters the foreground before the projection is requested; from Q on, the
        // media-projection type is declared along with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection = manager.getMediaProjection(code, data);
        Log.i(TAG, "projection " + mMediaProjection);
        // Called after the projection is stored, so the listener can read getMediaProjection at
        // once.
        if (mCallback != null) {
            mCallback.onStartCommand();
        }
        return START_NOT_STICKY;
    }

    private Notification buildDefaultNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel again with an existing id leaves that channel as it is, so repeated
        // starts do not add channels.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen capture", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .build();
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
