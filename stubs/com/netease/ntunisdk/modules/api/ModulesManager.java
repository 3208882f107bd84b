/*
 * Stand-in for the host SDK's module router, which no registry serves. It answers only the call
 * that WifiCore makes (crashhunter / deviceInfo / getNetworkInfoJson), from the device's real
 * active network; every other call gets "{}".
 */
package com.netease.ntunisdk.modules.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ModulesManager {

    private static ModulesManager sInst = null;

    private Context mContext = null;

    public static ModulesManager getInst() {
        if (sInst == null) {
            sInst = new ModulesManager();
        }
        return sInst;
    }

    /**
     * The host app hands over its application Context once, before the first call.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public String extendFunc(String api, String endpoint, String json) {
        JSONObject answer = new JSONObject();
        try {
            if ("crashhunter".equals(api) && "deviceInfo".equals(endpoint)
                    && "getNetworkInfoJson".equals(new JSONObject(json).optString("methodId"))) {
                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                answer.put("isConnected", info != null && info.isConnected());
                if (info != null) {
                    answer.put("getType", info.getType());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answer.toString();
    }
}
