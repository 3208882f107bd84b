/*
 * Builds the JSON report string for a download task from counters, timings and per-address maps
 * held by the task handle, the init info, the config and the listener proxy. One lazily created
 * instance is reached through getInstance, and getInfo does all the work in a single pass,
 * fetching the task handle anew for each value. Passing true to getInfo yields a short report of
 * device, network and task parameters. Passing false adds DNS results, completion counts, sizes,
 * stage timings, speeds, removed addresses and error tallies.
 */
package com.netease.download.reporter;

import android.text.TextUtils;

import com.netease.download.config.ConfigProxy;
import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.util.LogUtil;
import com.netease.download.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no state beyond the singleton reference; every report value is pulled from other components
 * at the moment getInfo runs.
 */
public class ReportInfo {
    private static final String TAG = "ReportInfo_new";
    /**
     * Set on the first getInstance call and returned unchanged on every later call.
     */
    private static ReportInfo sReportInfo;

    /**
     * Private, so getInstance is the only way code outside the class obtains an instance.
     */
    private ReportInfo() {}

    public static ReportInfo getInstance(){
        if (sReportInfo == null) {
            sReportInfo = new ReportInfo();
        }
        return sReportInfo;
    }

    /**
     * Returns the report as a JSON string: with isHoldSend true it stops after the common fields,
     * with false it goes on to the detailed statistics. Any exception while filling the object is
     * logged and swallowed, so the caller gets the fields added up to that point rather than an
     * error; if the very first put fails, the result is "{}".
     */
    public String getInfo(boolean isHoldSend){
        // Prefixes from which the localdns_ips, localdns_time, httpdns and httpdns_ips keys below
        // are built.
        String localDnsKeyStart = "localdns";
        String httpdnsKeyStart = "httpdns";
        JSONObject jsonObject = new JSONObject();
        try {
            // Each field calls TaskHandleOp.getInstance().getTaskHandle() again instead of keeping
            // one reference, so every value comes from whatever handle is current at that call.
            jsonObject.put("sessionid", TaskHandleOp.getInstance().getTaskHandle().getSessionid()); // 会话id
            jsonObject.put("transid", DownloadInitInfo.getInstances().getmTransid()); // 数据上报的唯一id标识
            jsonObject.put("udid", DownloadInitInfo.getInstances().getmUdid());
            jsonObject.put("orbit_id", TaskHandleOp.getInstance().getTaskHandle().getNtesOrbitId()); // 日志跟踪ID
            jsonObject.put("os_name", DownloadInitInfo.getInstances().getmOsName());   // 操作系统名称
            jsonObject.put("os_ver", DownloadInitInfo.getInstances().getmOsVer());  // 操作系统版本
            jsonObject.put("mobile_type", DownloadInitInfo.getInstances().getmMobileType()); // 设备型号
            // CPU model, clock speed, network type and signal come from ReportUtil; device, locale
            // and channel fields come from DownloadInitInfo.
            jsonObject.put("cpu_model", ReportUtil.getInstances().getCpuModel()); // CPU型号
            jsonObject.put("cpu_clockspeed", ReportUtil.getInstances().getCpuClockspeed());
            jsonObject.put("timezone", DownloadInitInfo.getInstances().getmTimeZone()); // 时区
            jsonObject.put("areazone", DownloadInitInfo.getInstances().getmAreaZone());
            jsonObject.put("network", ReportUtil.getInstances().getNetworkType());
            jsonObject.put("network_isp", DownloadInitInfo.getInstances().getmImsi());
            jsonObject.put("network_signal", ReportUtil.getInstances().getNetworkSignal());
            jsonObject.put("network_lost", TaskHandleOp.getInstance().getTaskHandle().getNetworkLost());
            jsonObject.put("network_switch", TaskHandleOp.getInstance().getTaskHandle().getNetworkSwitch());
            jsonObject.put("app_channel", DownloadInitInfo.getInstances().getmAppChannel());
            jsonObject.put("udt_ver", "2.8.2");
            jsonObject.put("project", DownloadInitInfo.getInstances().getProjectId());
            jsonObject.put("dl_params_threadnum", TaskHandleOp.getInstance().getTaskHandle().getThreadnum());
            jsonObject.put("dl_params_downloadid", TaskHandleOp.getInstance().getTaskHandle().getDownloadId()); // 字符串 或 id
            // This flag and the renew and merge-mode flags below are sent as the strings "true" or
            // "false" through concatenation, whereas httpdns and removed_ip further down are put
            // as JSON booleans.
            jsonObject.put("dl_params_wifionly", TaskHandleOp.getInstance().getTaskHandle().isWifiOnly() + ""); // 是否仅wifi下下载
            jsonObject.put("dl_params_oversea", TaskHandleOp.getInstance().getTaskHandle().getOverSea()); // 是否仅境外下载
            jsonObject.put("dl_params_isrenew", TaskHandleOp.getInstance().getTaskHandle().isRenew() + ""); // 是否重新下载
            jsonObject.put("dl_params_mergemode", TaskHandleOp.getInstance().getTaskHandle().isMergeMode() + ""); // 合并文件模式
            jsonObject.put("dl_params_mergespace", TaskHandleOp.getInstance().getTaskHandle().getMergeSpace()); // 合并模式参数
            jsonObject.put("dl_params_mergemax", TaskHandleOp.getInstance().getTaskHandle().getMergeMax()); // 合并模式参数
            jsonObject.put("dl_params_type", TaskHandleOp.getInstance().getTaskHandle().getType()); // 服务器地址类型
            // The file count comes from the listener proxy, not the task handle; the same value is
            // the denominator of complete_rate and the total in dl_task_files.
            jsonObject.put("dl_files", DownloadListenerProxy.getmTotalFileCount());
            jsonObject.put("dl_sizes", TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes());
            jsonObject.put("dl_type", TaskHandleOp.getInstance().getTaskHandle().getChannel1());
            jsonObject.put("status", TaskHandleOp.getInstance().getTaskHandle().getStatus());
            jsonObject.put("testlog", TaskHandleOp.getInstance().getTaskHandle().getLogTest());

            // The short report ends here, so the split threshold, DNS maps, rates, counts, sizes,
            // timings, speeds and error tallies only appear when isHoldSend is false.
            if(isHoldSend){
                return jsonObject.toString();
            }
            // The split threshold is read from the config's params object, and only for the full
            // report.
            jsonObject.put("dl_params_split", ConfigProxy.getInstances().getmConfigParams().mSplitThreshold);

            // Groups local DNS addresses by channel: Util.parseChannel gives the channel and
            // Util.getCdnIndex the inner key, producing a nested object shaped like {"gdl":
            // {index: [addresses]}}. Keys whose channel is empty or is not gph, gdl or update are
            // dropped.
            HashMap<String, JSONArray> channelDnsIpMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsIpMap();
            JSONObject jsonObjectLocaldnsIps = new JSONObject();
            if(null != channelDnsIpMap && !channelDnsIpMap.isEmpty()){
                for(Map.Entry<String, JSONArray> entry : channelDnsIpMap.entrySet()){
                    String channel = Util.parseChannel(entry.getKey());
                    if(TextUtils.isEmpty(channel)
                            || (!"gph".equals(channel)
                            && !"gdl".equals(channel)
                            && !"update".equals(channel))){
                        continue;
                    }

                    JSONObject jsonObjectIp = null;
                    // After the filter above, the channel is never empty here, so jsonObjectIp is
                    // always assigned before the put below.
                    if(!TextUtils.isEmpty(channel)){
                        if(jsonObjectLocaldnsIps.has(channel)){
                            jsonObjectIp = jsonObjectLocaldnsIps.getJSONObject(channel);
                        }else{
                            jsonObjectIp = new JSONObject();
                        }
                    }
                    String cdnIndex = Util.getCdnIndex(entry.getKey());
                    // When getCdnIndex returns "-1", the entry is keyed by Util.getDomainFirstPart
                    // of the map key instead. Two map keys that give the same inner key within one
                    // channel overwrite each other, and the later one in HashMap iteration order
                    // wins.
                    if((!"-1".equals(cdnIndex))){
                        jsonObjectIp.put(cdnIndex, entry.getValue());
                    }else{
                        jsonObjectIp.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
                    }
                    // Putting the object back is what attaches a newly created per-channel object;
                    // for an existing one it just replaces the entry with the same reference.
                    jsonObjectLocaldnsIps.put(channel, jsonObjectIp);
                }
            }
            // Written even when the map is null or empty, in which case the value is an empty
            // object.
            jsonObject.put(localDnsKeyStart + "_ips", jsonObjectLocaldnsIps);

            // Same grouping as the address map, applied to DNS lookup times; the filtered values
            // are also summed into localDnsAllCostTime for the dns stage cost.
            HashMap<String, Long> channelDnsCostTimeMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsCostTimeMap();
            JSONObject jsonObjectTimeoutIps = new JSONObject();
            long localDnsAllCostTime = 0;
            if(null != channelDnsCostTimeMap && !channelDnsCostTimeMap.isEmpty()){
                for(Map.Entry<String, Long> entry : channelDnsCostTimeMap.entrySet()){
                    String channel = Util.parseChannel(entry.getKey());
                    if(TextUtils.isEmpty(channel)
                            || (!"gph".equals(channel)
                            && !"gdl".equals(channel)
                            && !"update".equals(channel))){
                        continue;
                    }

                    JSONObject jsonObjectTimeoutIp = null;
                    if(jsonObjectTimeoutIps.has(channel)){
                        jsonObjectTimeoutIp = jsonObjectTimeoutIps.getJSONObject(channel);
                    }else{
                        jsonObjectTimeoutIp = new JSONObject();
                    }
                    String cdnIndex = Util.getCdnIndex(entry.getKey());
                    if((!"-1".equals(cdnIndex))){
                        jsonObjectTimeoutIp.put(cdnIndex, entry.getValue());
                    }else{
                        jsonObjectTimeoutIp.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
                    }
                    // Only entries that pass the channel filter count toward the total; for
                    // example, gdl entries of 120 and 80 add 200.
                    localDnsAllCostTime += entry.getValue();
                    jsonObjectTimeoutIps.put(channel, jsonObjectTimeoutIp);
                }
            }
            jsonObject.put(localDnsKeyStart + "_time", jsonObjectTimeoutIps);

            // The flag is always written in the full report, but httpdns_ips only appears when the
            // handle has HTTPDNS results.
            jsonObject.put(httpdnsKeyStart, TaskHandleOp.getInstance().getTaskHandle().isIsHttpdns());
            HashMap<String, JSONArray> channelHttpdnsIpMap = TaskHandleOp.getInstance().getTaskHandle().getChannelHttpdnsIpMap();
            if(null != channelHttpdnsIpMap && !channelHttpdnsIpMap.isEmpty()){
                JSONObject jsonObjectIps = new JSONObject();
                // Unlike the local DNS maps, HTTPDNS entries are not limited to the gph, gdl and
                // update channels; keys whose channel cannot be parsed are skipped.
                for(Map.Entry<String, JSONArray> entry : channelHttpdnsIpMap.entrySet()){
                    String channel = Util.parseChannel(entry.getKey());
                    JSONObject jsonObjectIp = null;
                    if(!TextUtils.isEmpty(channel)){
                        if(jsonObjectIps.has(channel)){
                            jsonObjectIp = jsonObjectIps.getJSONObject(channel);
                        }else{
                            jsonObjectIp = new JSONObject();
                        }
                    }else{
                        continue;
                    }
                    String cdnIndex = Util.getCdnIndex(entry.getKey());
                    if((!"-1".equals(cdnIndex))){
                        jsonObjectIp.put(cdnIndex, entry.getValue());
                    }else{
                        jsonObjectIp.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
                    }
                    jsonObjectIps.put(channel, jsonObjectIp);
                }
                jsonObject.put(httpdnsKeyStart + "_ips", jsonObjectIps);
            }

            //总下载完成率
            DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            // Guards the division, so with no files the rate is 0.0. Otherwise it is successes
            // over total times 100: 2 of 3 files gives 66.666…, which becomes "66.67" and is sent
            // as the number 66.67.
            if(DownloadListenerProxy.getmTotalFileCount() != 0){
                float taskRate = TaskHandleOp.getInstance().getTaskHandle().getTaskFileSuccessCount() / (float)DownloadListenerProxy.getmTotalFileCount()*100f;
                // Formatting and parsing back rounds to two decimals, using DecimalFormat's
                // default half-even rounding; the US symbols keep the point that parseDouble
                // reads in any locale.
                jsonObject.put("complete_rate", Double.parseDouble(decimalFormat.format(taskRate)));
            }else {
                jsonObject.put("complete_rate", 0d);
            }

            // Four decimal places for the merge rate, so 0.123456 becomes 0.1235; unlike
            // complete_rate there is no zero guard because nothing is divided here.
            decimalFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
            double mergeRate = Double.parseDouble(decimalFormat.format(TaskHandleOp.getInstance().getTaskHandle().getMergeRate()));
            jsonObject.put("dl_merge_rate", mergeRate);

            JSONObject jsonObjectDownLoadResult = new JSONObject();
            // The two modes differ only in where transfer, finish and verify_error come from: the
            // merge-file counters or the per-file counters. In both, finish adds this run's verify
            // successes to getTaskFileHasSuccessCount, the same value reported as validate.
            if(TaskHandleOp.getInstance().getTaskHandle().isMergeMode()) {
                jsonObjectDownLoadResult.put("total", DownloadListenerProxy.getmTotalFileCount());
                jsonObjectDownLoadResult.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                jsonObjectDownLoadResult.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                jsonObjectDownLoadResult.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileCount());
                jsonObjectDownLoadResult.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                jsonObjectDownLoadResult.put("finish",  TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount()+TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                jsonObjectDownLoadResult.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount());
            }else{
                jsonObjectDownLoadResult.put("total", DownloadListenerProxy.getmTotalFileCount());
                jsonObjectDownLoadResult.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                jsonObjectDownLoadResult.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                jsonObjectDownLoadResult.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreSuccessCount());
                jsonObjectDownLoadResult.put("request_error",  TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                jsonObjectDownLoadResult.put("finish",  TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifySuccessCount()+TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                jsonObjectDownLoadResult.put("verify_error",  TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifyFailCount());
            }
            jsonObject.put("dl_task_files", jsonObjectDownLoadResult);

            JSONObject jsonObjectSizes = new JSONObject();
            // total here uses getTaskMergeAllSizes, while the top-level dl_sizes uses
            // getTaskAllSizes; finish switches between merge-file and per-file verified sizes
            // depending on the mode.
            jsonObjectSizes.put("total", TaskHandleOp.getInstance().getTaskHandle().getTaskMergeAllSizes());
            jsonObjectSizes.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskCurTimeDownloadSizes());
            if(TaskHandleOp.getInstance().getTaskHandle().isMergeMode()) {
                jsonObjectSizes.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadMergeFileVerifySizes());
            }else {
                jsonObjectSizes.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadFileVerifySizes());
            }
            jsonObject.put("dl_task_sizes", jsonObjectSizes);

            //任务各阶段耗时：总时间、参数解析时间、DNS解析时间、下载时间
            JSONObject jsonObjectTimeCost = new JSONObject();
            // Each stage cost is an end timestamp minus a start timestamp, both read from the
            // handle.
            jsonObjectTimeCost.put("total", TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask()-TaskHandleOp.getInstance().getTaskHandle().getTimeToStartTask());

            // The HTTPDNS span is read here but only combined with the local DNS total further
            // down, in the dns stage cost.
            long timeHttpdnsFinish = TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishHTTPDNS();
            long timeHttpdnsStart = TaskHandleOp.getInstance().getTaskHandle().getTimeToStartHTTPDNS();
            jsonObjectTimeCost.put("params", TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishParseParams()-TaskHandleOp.getInstance().getTaskHandle().getTimeToStartParseParams());

            // Unlike the DNS maps, this object is not nested by channel. Entries that pass the
            // channel filter go straight into one object keyed by index or domain part, so the
            // same index from two channels shares one key and the later entry wins.
            HashMap<String, Long> channelDownloadCostTimeMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDownloadCostTimeMap();
            JSONObject jsonObjectDownloadTimeMap = new JSONObject();
            if(null != channelDownloadCostTimeMap && !channelDownloadCostTimeMap.isEmpty()){
                for(Map.Entry<String, Long> entry : channelDownloadCostTimeMap.entrySet()){
                    String channel = Util.parseChannel(entry.getKey());
                    if(TextUtils.isEmpty(channel)
                            || (!"gph".equals(channel)
                            && !"gdl".equals(channel)
                            && !"update".equals(channel))){
                        continue;
                    }
                    String cdnIndex = Util.getCdnIndex(entry.getKey());
                    if((!"-1".equals(cdnIndex))){
                        jsonObjectDownloadTimeMap.put(cdnIndex, entry.getValue());
                    }else{
                        jsonObjectDownloadTimeMap.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
                    }
                }
            }

            // dns cost is the summed local lookup times plus the HTTPDNS span; for example, 200
            // local plus 50 HTTPDNS gives 250.
            jsonObjectTimeCost.put("dns", localDnsAllCostTime+(timeHttpdnsFinish-timeHttpdnsStart));
            jsonObjectTimeCost.put("download", jsonObjectDownloadTimeMap);
            jsonObject.put("dl_task_cost", jsonObjectTimeCost);

            // Speed stats are written only when samples exist. This map is not filtered by
            // channel, and its max, min and avg objects are flat, keyed by index or domain part.
            HashMap<String, JSONArray> channelSpeedMap = TaskHandleOp.getInstance().getTaskHandle().getChannelSpeedMap();
            if(null != channelSpeedMap && !channelSpeedMap.isEmpty()){
                //单位是kb/s
                JSONObject jsonObjectSpeed = new JSONObject();
                // Overall rate in KB/s, treating sizes as bytes and times as milliseconds as the
                // divisors imply; it reads the mTimeToStartTask field directly rather than through
                // a getter. For example, 2,097,152 bytes over 4,000 ms is 2048 KB over 4 s, giving
                // 512, and the cast to long drops any fraction.
                double allSpeed = (TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes()*1.0d/1024)/((TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask()- TaskHandleOp.getInstance().getTaskHandle().mTimeToStartTask)*1.0d/1000);
                long allSpeedValue = (long)allSpeed;
                jsonObjectSpeed.put("total", allSpeedValue);

                JSONObject jsonObjectMaxIps;
                JSONObject jsonObjectMinIps;
                JSONObject jsonObjectAvgIps;
                for(Map.Entry<String, JSONArray> entry : channelSpeedMap.entrySet()){
                    // Starting values of -1 for max and 1,073,741,824 (1024³) for min let the
                    // first sample replace both; when no sample is scanned, they are reported as
                    // they are.
                    long maxSpeed = -1;
                    long minSpeed = 1024*1024*1024;
                    long allSpeedLong = 0;
                    long speed_value = 0;
                    JSONArray jsonArray = entry.getValue();
                    // A null key or an empty sample array leaves the starting values in place
                    // instead of scanning, and its avg is 0.
                    if( (null == entry.getKey() || jsonArray.length() <= 0)){
                        maxSpeed= -1;
                        minSpeed = 1024*1024*1024;
                        allSpeedLong =0;
                        speed_value = 0;
                    }else{
                        // A single pass finds max, min and the sum; for example, samples 100, 300
                        // and 200 give max 300, min 100 and sum 600.
                        for(int i=0; i<jsonArray.length(); ++i){
                            speed_value = jsonArray.getLong(i);
                            if(speed_value > maxSpeed){
                                maxSpeed = speed_value;
                            }
                            if(speed_value < minSpeed){
                                minSpeed = speed_value;
                            }
                            allSpeedLong += speed_value;
                        }
                    }

                    // The three sub-objects are fetched back from jsonObjectSpeed when present, so
                    // every map entry adds its values to the same max, min and avg objects.
                    if(jsonObjectSpeed.has("max")){
                        jsonObjectMaxIps = jsonObjectSpeed.getJSONObject("max");
                    }else{
                        jsonObjectMaxIps = new JSONObject();
                    }
                    if(jsonObjectSpeed.has("min")){
                        jsonObjectMinIps = jsonObjectSpeed.getJSONObject("min");
                    }else{
                        jsonObjectMinIps = new JSONObject();
                    }
                    if(jsonObjectSpeed.has("avg")){
                        jsonObjectAvgIps = jsonObjectSpeed.getJSONObject("avg");
                    }else{
                        jsonObjectAvgIps = new JSONObject();
                    }

                    String cdnIndex = Util.getCdnIndex(entry.getKey());
                    // avg is the integer division of the sum by the sample count, and Math.max
                    // keeps the divisor at least 1: 600 over 3 samples gives 200, while an empty
                    // array gives 0 over 1, which is 0.
                    if((!"-1".equals(cdnIndex))){
                        if(null != jsonObjectMaxIps)
                            jsonObjectMaxIps.put(cdnIndex, maxSpeed);
                        if(null != jsonObjectMinIps)
                            jsonObjectMinIps.put(cdnIndex, minSpeed);
                        if(null != jsonObjectAvgIps)
                            jsonObjectAvgIps.put(cdnIndex, allSpeedLong/Math.max(1, jsonArray.length()));
                    }else{
                        if(null != jsonObjectMaxIps)
                            jsonObjectMaxIps.put(Util.getDomainFirstPart(entry.getKey()), maxSpeed);
                        if(null != jsonObjectMinIps)
                            jsonObjectMinIps.put(Util.getDomainFirstPart(entry.getKey()), minSpeed);
                        if(null != jsonObjectAvgIps)
                            jsonObjectAvgIps.put(Util.getDomainFirstPart(entry.getKey()), allSpeedLong/Math.max(1, jsonArray.length()));
                    }
                    // Re-putting the three objects attaches them on the first pass; later passes
                    // replace them with the same references.
                    jsonObjectSpeed.put("max", jsonObjectMaxIps);
                    jsonObjectSpeed.put("min", jsonObjectMinIps);
                    jsonObjectSpeed.put("avg", jsonObjectAvgIps);
                }
                jsonObject.put("dl_task_speed", jsonObjectSpeed);
            }

            // The flag is always written in the full report; removed_ips, grouped and filtered by
            // channel like the local DNS maps, appears only when the map has entries.
            jsonObject.put("removed_ip", TaskHandleOp.getInstance().getTaskHandle().isRemoveIp());
            HashMap<String, JSONArray> removeIpsMap = TaskHandleOp.getInstance().getTaskHandle().getRemoveIpsMap();
            if(null != removeIpsMap && !removeIpsMap.isEmpty()){
                JSONObject jsonObjectRemoveIps = new JSONObject();
                for(Map.Entry<String, JSONArray> entry : removeIpsMap.entrySet()){
                    String channel = Util.parseChannel(entry.getKey());
                    if(TextUtils.isEmpty(channel)
                            || (!"gph".equals(channel)
                            && !"gdl".equals(channel)
                            && !"update".equals(channel))){
                        continue;

                    }

                    JSONObject jsonObjectIp = null;
                    if(!TextUtils.isEmpty(channel)){
                        if(jsonObjectRemoveIps.has(channel)){
                            jsonObjectIp = jsonObjectRemoveIps.getJSONObject(channel);
                        }else{
                            jsonObjectIp = new JSONObject();
                        }

                    }
                    String cdnIndex = Util.getCdnIndex(entry.getKey());
                    if((!"-1".equals(cdnIndex))){
                        jsonObjectIp.put(cdnIndex, entry.getValue());
                    }else{
                        jsonObjectIp.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
                    }
                    jsonObjectRemoveIps.put(channel, jsonObjectIp);
                }
                jsonObject.put("removed_ips", jsonObjectRemoveIps);
            }

            // retcode_num is written only when at least one failure code was recorded. Key "0"
            // holds the success count read from the mTaskFileSuccessCount field, and each failure
            // code then becomes its own key, so a map key of 0 would replace that count.
            HashMap<Integer, Long> taskFailCodeMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailCodeMap();
            if(null != taskFailCodeMap && !taskFailCodeMap.isEmpty()){
                JSONObject jsonObjectMapCode = new JSONObject();
                jsonObjectMapCode.put("0", TaskHandleOp.getInstance().getTaskHandle().mTaskFileSuccessCount);
                for(Map.Entry<Integer, Long> entry : taskFailCodeMap.entrySet()){
                    jsonObjectMapCode.put(entry.getKey()+"", entry.getValue());
                }
                // Because it is added after the loop, a non-zero cancel count replaces any entry
                // the map had under "12"; a zero count leaves the map's value, if any, in place.
                if(TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount() != 0){
                    jsonObjectMapCode.put("12", TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount());
                }
                jsonObject.put("retcode_num", jsonObjectMapCode);
            }

            // total comes from a separate counter, getHttpFailCount, and is not the sum of the
            // per-code values that follow.
            HashMap<Integer, Long> httpFailMap = TaskHandleOp.getInstance().getTaskHandle().getHttpFailMap();
            if(null != httpFailMap && !httpFailMap.isEmpty()){
                JSONObject jsonObjectMapCode = new JSONObject();
                jsonObjectMapCode.put("total", TaskHandleOp.getInstance().getTaskHandle().getHttpFailCount());
                for(Map.Entry<Integer, Long> entry : httpFailMap.entrySet()){
                    jsonObjectMapCode.put(entry.getKey()+"", entry.getValue());
                }
                jsonObject.put("httpcode_num", jsonObjectMapCode);
            }

            // Each failure code gets its own top-level key holding that code's file array; for
            // example, code 5 becomes errcode_5_files.
            HashMap<Integer, JSONArray> taskFailFileInfoMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailFileInfoMap();
            if(null != taskFailFileInfoMap && taskFailFileInfoMap.size() > 0){
                for(Map.Entry<Integer, JSONArray> entry : taskFailFileInfoMap.entrySet()){
                    jsonObject.put("errcode_"+entry.getKey()+"_files", entry.getValue());
                }
            }

            // Likewise, each HTTP status gets a top-level key built from its number; for example,
            // 404 becomes httpcode_404_files.
            HashMap<Integer, JSONArray> httpFailFileNameMap = TaskHandleOp.getInstance().getTaskHandle().getHttpFailFileNameMap();
            if(null != httpFailFileNameMap && httpFailFileNameMap.size() > 0){
                for(Map.Entry<Integer, JSONArray> entry : httpFailFileNameMap.entrySet()){
                    jsonObject.put("httpcode_"+entry.getKey()+"_files", entry.getValue());
                }
            }
            // The two SDK version fields come last, so an exception anywhere earlier in the full
            // report leaves them out.
            jsonObject.put(KeyConst.KEY_UNISDK_VER, DownloadInitInfo.getInstances().getmUnisdkVersion());
            jsonObject.put(KeyConst.KEY_UNI_CHANNEL_VER, DownloadInitInfo.getInstances().getmUnisdkChannelVersion());

        } catch (Exception e) {
            LogUtil.i(TAG, "ReportInfo_new [getInfo] Exception=" + e.toString());
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
