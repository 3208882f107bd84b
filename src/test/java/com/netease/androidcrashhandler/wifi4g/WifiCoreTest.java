/*
 * Checks under Robolectric that WifiCore's three connectivity answers follow the shadowed active
 * network in four cases: connected WiFi, connected mobile, no network, and disconnected WiFi.
 */
package com.netease.androidcrashhandler.wifi4g;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.ntunisdk.modules.api.ModulesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiCoreTest {

    /**
     * Sets the active network, initialises ModulesManager and then WifiCore on the application
     * context, and returns the answers in the order net, mobile, wifi.
     */
    private List<Boolean> answersOn(NetworkInfo network) {
        Context context = RuntimeEnvironment.getApplication();
        // Set before init, so WifiCore sees this network whether it reads it at init or at each
        // query.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        ModulesManager.getInst().init(context);
        WifiCore core = WifiCore.getInstance();
        core.init(context);
        return Arrays.asList(core.isConnectNet(), core.isConnectedMobile(), core.isConnectedWifi());
    }

    /**
     * Builds an available network of the given type with subtype 0; only a CONNECTED detailed
     * state gives the CONNECTED coarse state, and any other state gives DISCONNECTED.
     */
    private static NetworkInfo network(NetworkInfo.DetailedState state, int type) {
        return ShadowNetworkInfo.newInstance(state, type, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void answersFollowTheActiveNetwork() {
        assertEquals(Arrays.asList(true, false, true),
                answersOn(network(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI)));
        assertEquals(Arrays.asList(true, true, false),
                answersOn(network(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE)));
        assertEquals(Arrays.asList(false, false, false), answersOn(null));
        // A WiFi network that is present but disconnected answers the same as no network at all.
        assertEquals(Arrays.asList(false, false, false),
                answersOn(network(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI)));
    }
}
