package com.netease.download.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.download.config.ConfigProxy;
import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandle;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ReportInfoTest {
    private TaskHandle task;

    private static HashMap<String, JSONArray> byHost(Object... pairs) {
        HashMap<String, JSONArray> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], (JSONArray) pairs[i + 1]);
        }
        return map;
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DownloadInitInfo info = DownloadInitInfo.getInstances();
        info.mContext = context;
        info.mTransid = "t-1";
        info.mUnisdkVersion = "1.2.3";
        info.mUnisdkChannelVersion = "4.5";
        ConfigProxy.getInstances().getmConfigParams().mSplitThreshold = 4096;
        DownloadListenerProxy.mTotalFileCount = 8;

        task = TaskHandleOp.getInstance().getTaskHandle();
        task.mSessionid = "s-1";
        task.mTaskFileSuccessCount = 7;
        task.mChannelDnsIpMap = byHost(
                "gph2.example.com", new JSONArray().put("1.1.1.2"),
                "http://gph3.example.com/a.zip", new JSONArray().put("1.1.1.3"),
                "gdl.example.com", new JSONArray().put("2.2.2.2"),
                "cdn9.other.com", new JSONArray().put("9.9.9.9"));
        task.mChannelDnsCostTimeMap = new HashMap<>();
        task.mChannelDnsCostTimeMap.put("gph2.example.com", 120L);
        task.mChannelDnsCostTimeMap.put("gdl.example.com", 80L);
        task.mChannelDnsCostTimeMap.put("cdn9.other.com", 1000L);
        task.mTimeToStartHTTPDNS = 1000;
        task.mTimeToFinishHTTPDNS = 1150;
        task.mChannelHttpdnsIpMap = new HashMap<>();
        task.mTaskAllSizes = 10485760;
        task.mTimeToStartTask = 1000;
        task.mTimeToEndTask = 6000;
        task.mChannelSpeedMap = byHost(
                "gph2.example.com", new JSONArray().put(100).put(300).put(200),
                "gdl.example.com", new JSONArray());
        task.mTaskFailCodeMap = new HashMap<>();
        task.mTaskFailCodeMap.put(0, 5L);
        task.mTaskFailCodeMap.put(3, 1L);
        task.mTaskFailCancelCodeCount = 2;
        task.mTaskFailFileInfoMap = new HashMap<>();
        task.mTaskFailFileInfoMap.put(5, new JSONArray().put("a.zip"));
        task.mTaskFileHasSuccessCount = 1;
        task.mTaskFileEnterDownloadProcessCoreSuccessCount = 6;
        task.mTaskFileEnterDownloadProcessCoreVerifySuccessCount = 5;
        task.mTaskFileEnterDownloadProcessCoreVerifyFailCount = 1;
        task.mTaskFileEnterDownloadProcessCoreMergeFileCount = 2;
        task.mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount = 2;
        task.mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount = 0;
        task.mMergeMode = false;
    }

    @Test
    public void fullReportComputesEachField() throws Exception {
        JSONObject report = new JSONObject(ReportInfo.getInstance().getInfo(false));
        assertEquals("s-1", report.getString("sessionid"));
        assertEquals("wifi", report.getString("network"));
        assertEquals(4096, report.getLong("dl_params_split"));
        assertEquals(87.5, report.getDouble("complete_rate"), 0);
        assertEquals("{\"gdl\":{\"gdl\":[\"2.2.2.2\"]},\"gph\":{\"2\":[\"1.1.1.2\"],\"3\":[\"1.1.1.3\"]}}",
                sorted(report.getJSONObject("localdns_ips")));
        assertEquals("{\"gdl\":{\"gdl\":80},\"gph\":{\"2\":120}}", sorted(report.getJSONObject("localdns_time")));
        assertEquals(350, report.getJSONObject("dl_task_cost").getLong("dns"));
        assertEquals(5000, report.getJSONObject("dl_task_cost").getLong("total"));

        JSONObject speed = report.getJSONObject("dl_task_speed");
        assertEquals(2048, speed.getLong("total"));
        assertEquals("{\"2\":300,\"gdl\":-1}", sorted(speed.getJSONObject("max")));
        assertEquals("{\"2\":100,\"gdl\":1073741824}", sorted(speed.getJSONObject("min")));
        assertEquals("{\"2\":200,\"gdl\":0}", sorted(speed.getJSONObject("avg")));

        assertEquals("{\"0\":5,\"12\":2,\"3\":1}", sorted(report.getJSONObject("retcode_num")));
        assertEquals("[\"a.zip\"]", report.getJSONArray("errcode_5_files").toString());
        assertEquals("{\"finish\":6,\"request\":0,\"request_error\":0,\"total\":8,\"transfer\":6,\"validate\":1,\"verify_error\":1}",
                sorted(report.getJSONObject("dl_task_files")));
        assertEquals("1.2.3", report.getString(KeyConst.KEY_UNISDK_VER));
        assertEquals("4.5", report.getString(KeyConst.KEY_UNI_CHANNEL_VER));

        task.mMergeMode = true;
        report = new JSONObject(ReportInfo.getInstance().getInfo(false));
        assertEquals("{\"finish\":3,\"request\":0,\"request_error\":0,\"total\":8,\"transfer\":2,\"validate\":1,\"verify_error\":0}",
                sorted(report.getJSONObject("dl_task_files")));
    }

    /** The object with its keys in order, so that HashMap order does not matter. */
    private static String sorted(JSONObject object) throws Exception {
        Map<String, Object> map = new TreeMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            map.put(key, value instanceof JSONObject ? new JSONObject(sorted((JSONObject) value)) : value);
        }
        return new JSONObject(map).toString();
    }

    @Test
    public void heldReportHoldsOnlyTheShortFields() throws Exception {
        JSONObject report = new JSONObject(ReportInfo.getInstance().getInfo(true));
        assertEquals("s-1", report.getString("sessionid"));
        assertEquals(8, report.getInt("dl_files"));
        assertFalse(report.has("dl_params_split"));
        assertFalse(report.has("localdns_ips"));
        assertFalse(report.has(KeyConst.KEY_UNISDK_VER));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void ratesKeepTheirPointInACommaLocale() throws Exception {
        task.mMergeRate = 0.25;
        JSONObject report = new JSONObject(ReportInfo.getInstance().getInfo(false));
        assertEquals(87.5, report.getDouble("complete_rate"), 0);
        assertEquals(0.25, report.getDouble("dl_merge_rate"), 0);
        assertEquals("1.2.3", report.getString(KeyConst.KEY_UNISDK_VER));
    }

    @Test
    public void aFailurePartWayReturnsTheReportSoFar() throws Exception {
        // A speed sample that is not a number cannot be read.
        task.mChannelSpeedMap = byHost("gph2.example.com", new JSONArray().put("fast"));
        JSONObject report = new JSONObject(ReportInfo.getInstance().getInfo(false));
        assertTrue(report.has("dl_task_cost"));
        assertFalse(report.has("dl_task_speed"));
        assertFalse(report.has("removed_ip"));
    }

    @Test
    public void hostKeysSplitIntoChannelAndCdnIndex() {
        assertEquals("gph2", Util.getDomainFirstPart("https://gph2.example.com:8080/a.zip"));
        assertEquals("update", Util.parseChannel("update.example.com/x"));
        assertEquals("-1", Util.getCdnIndex("update.example.com"));
        assertEquals("12", Util.getCdnIndex("gdl12.example.com"));
        assertEquals("", Util.parseChannel(null));
        assertEquals("-1", Util.getCdnIndex(null));
    }
}
