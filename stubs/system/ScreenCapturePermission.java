/*
 * Stand-in for the Android system's screen-capture permission dialog, which Robolectric lacks: what
 * it hands back when the user agrees, a projection token (an IMediaProjection binder) inside the
 * result Intent, under MediaProjectionManager.EXTRA_MEDIA_PROJECTION. The token keeps the callbacks
 * it is given and tells them when the projection stops.
 */
package system;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class ScreenCapturePermission {

    /**
     * The data Intent of an accepted screen-capture request, to pass with RESULT_OK.
     */
    public static Intent resultIntent() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token());
        return new Intent().putExtras(extras);
    }

    private static class Token extends IMediaProjection.Stub {
        private final List<IMediaProjectionCallback> mCallbacks = new ArrayList<>();
        private ActivityOptions.LaunchCookie mLaunchCookie = null;
        private int mTaskId = -1;

        @Override
        public void start(IMediaProjectionCallback callback) {
            registerCallback(callback);
        }

        @Override
        public void stop() throws RemoteException {
            for (IMediaProjectionCallback callback : new ArrayList<>(mCallbacks)) {
                callback.onStop();
            }
            mCallbacks.clear();
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
            mCallbacks.add(callback);
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return mLaunchCookie;
        }

        @Override
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
            mLaunchCookie = cookie;
        }

        @Override
        public int getTaskId() {
            return mTaskId;
        }

        @Override
        public void setTaskId(int taskId) {
            mTaskId = taskId;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
