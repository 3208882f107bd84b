/*
 * Reports whether the device has a network connection, and whether that connection is mobile or
 * Wi-Fi, by asking ModulesManager's extendFunc for a JSON network-info record. A lazily created
 * singleton holds a context set by init, but the three checks never read it. Each check sends the
 * same request, parses the reply, and reads "isConnected" and, for the typed checks, "getType".
 * Any exception, such as a reply that isn't valid JSON, is logged and yields false.
 */
package com.netease.androidcrashhandler.wifi4g;

import android.content.Context;
import android.util.Log;

import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;

public class WifiCore {

    private static final String TAG = "WifiCore";

    private static WifiCore sWifiCore = null;

    private Context mContext = null;



    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WifiCore getInstance() {
        if (sWifiCore == null) {
            sWifiCore = new WifiCore();
        }
        return sWifiCore;
    }

    private WifiCore() {

    }

    /**
     * Stores the context; no method shown here reads it, so the checks do not depend on init
     * having been called.
     */
    public void init(Context con) {
        mContext = con;
    }

    /**
     * 网络连接检查
     */
    public boolean isConnectNet() {

        // The result stays false unless the reply carries an "isConnected" key.
        boolean bConnNet = false;
        try {
            JSONObject params = new JSONObject();
            params.put("methodId", "getNetworkInfoJson");
            params.put("from", "NetConnectivity");
            String api = "crashhunter";
            String endpoint = "deviceInfo";
            String response = ModulesManager.getInst().extendFunc(api, endpoint, params.toString());

            LogUtils.i("trace", "CUtil [isConnectNet] networkInfoJson=" + response);
            JSONObject networkInfo = new JSONObject(response);
            boolean hasConnected = networkInfo.has("isConnected");
            if(hasConnected){
                // optBoolean returns false for a value it can't read as a boolean, so only a
                // true-like value reports a connection.
                bConnNet = networkInfo.optBoolean("isConnected");
                LogUtils.i("trace", "WifiCore [isConnectNet] isConnected=" + bConnNet);
            }
        } catch (Exception ex) {
            // Reaching here leaves bConnNet false, so a failed query reads as "not connected".
            ex.printStackTrace();
            Log.i("trace", "CUtil [isConnectNet] Exception=" + ex.toString());
        }

        return bConnNet;
    }

    /**
     * 手机确认网络连接检查
     */
    public boolean isConnectedMobile() {

        boolean bConnMobile = false;
        try {
            JSONObject params = new JSONObject();
            params.put("methodId", "getNetworkInfoJson");
            params.put("from", "NetConnectivity");
            String api = "crashhunter";
            String endpoint = "deviceInfo";
            String response = ModulesManager.getInst().extendFunc(api, endpoint, params.toString());

            LogUtils.i("trace", "CUtil [isConnectedMobile] networkInfoJson=" + response);
            JSONObject networkInfo = new JSONObject(response);
            boolean bHasConn = networkInfo.has("isConnected");
            boolean bHasTp = networkInfo.has("getType");
            // Both keys must be present; a reply with "isConnected" but no "getType" leaves the
            // result false even when connected.
            if(bHasConn&&bHasTp){
                boolean isConnected = networkInfo.optBoolean("isConnected");
                int type = networkInfo.optInt("getType");
                // Type 0 counts as mobile: {"isConnected":true,"getType":0} gives true, while the
                // same reply with getType 1 gives false.
                if(isConnected&&type==0){
                    bConnMobile = true;
                }
                LogUtils.i("trace", "WifiCore [isConnectedMobile] isConnected=" + isConnected+", type="+type);
            }
        } catch (Exception ex) {
            // Reaching here leaves bConnMobile false.
            ex.printStackTrace();
            Log.i("trace", "CUtil [isConnectedMobile] Exception=" + ex.toString());
        }

        return bConnMobile;
    }

    /**
     * WiFi网络连接检查
     */
    public boolean isConnectedWifi() {

        boolean bConnWifi = false;
        try {
            JSONObject params = new JSONObject();
            params.put("methodId", "getNetworkInfoJson");
            params.put("from", "NetConnectivity");
            String api = "crashhunter";
            String endpoint = "deviceInfo";
            String response = ModulesManager.getInst().extendFunc(api, endpoint, params.toString());

            LogUtils.i("trace", "CUtil [isConnectedWifi] networkInfoJson=" + response);
            JSONObject networkInfo = new JSONObject(response);
            boolean bHasConn = networkInfo.has("isConnected");
            boolean bHasTp = networkInfo.has("getType");
            if(bHasConn&&bHasTp){
                boolean isConnected = networkInfo.optBoolean("isConnected");
                int type = networkInfo.optInt("getType");
                // Type 1 counts as Wi-Fi: {"isConnected":true,"getType":0} gives false here, and
                // {"isConnected":false,"getType":1} also gives false.
                if(isConnected&&type==1){
                    bConnWifi = true;
                }
                LogUtils.i("trace", "WifiCore [isConnectedWifi] isConnected=" + isConnected+", type="+type);
            }
        } catch (Exception ex) {
            // Reaching here leaves bConnWifi false.
            ex.printStackTrace();
            Log.i("trace", "CUtil [isConnectedWifi] Exception=" + ex.toString());
        }

        return bConnWifi;
    }

}
