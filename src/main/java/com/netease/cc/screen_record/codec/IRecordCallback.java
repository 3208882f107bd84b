package com.netease.cc.screen_record.codec;

import org.json.JSONObject;

/**
 * What the recorder tells the library's caller, handed in through CCRecorder.SetRecordCallBack.
 */
public interface IRecordCallback {
    void onStart();

    void onStop();

    void onError(int code, String msg);

    void onEvent(int type, JSONObject param);
}
