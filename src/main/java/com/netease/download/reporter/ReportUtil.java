package com.netease.download.reporter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.netease.download.downloader.DownloadInitInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The report's device facts, read when asked. The Context comes from DownloadInitInfo.
 */
public class ReportUtil {
    private static ReportUtil sReportUtil;

    private ReportUtil() {}

    public static ReportUtil getInstances() {
        if (sReportUtil == null) {
            sReportUtil = new ReportUtil();
        }
        return sReportUtil;
    }

    /**
     * The "Hardware" or "model name" entry of /proc/cpuinfo, whichever comes first; "" when
     * neither can be read.
     */
    public String getCpuModel() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] pair = line.split(":", 2);
                String key = pair[0].trim();
                if (pair.length == 2 && ("Hardware".equals(key) || "model name".equals(key))) {
                    return pair[1].trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The maximum frequency of cpu0 in kHz, as the kernel gives it; "" when it can't be read.
     */
    public String getCpuClockspeed() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * "wifi", "mobile" or "none", from the active network.
     */
    public String getNetworkType() {
        NetworkInfo info = getActiveNetwork();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * The WiFi signal level, 0 to 4, when on WiFi; otherwise 0.
     */
    public int getNetworkSignal() {
        if (!"wifi".equals(getNetworkType())) {
            return 0;
        }
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        return WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private Context getContext() {
        return DownloadInitInfo.getInstances().mContext;
    }
}
