/*
 * Holds one TRTCCloud and one JSCallback in static fields, so code that enters a room and code
 * that later needs them can share them without passing references. Each setter replaces the
 * previous value, and each getter returns null until its setter has run.
 */
package com.quanovex.uni_tencent_call;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloud;

/**
 * 屏幕分享用到的房间与回调：joinRoom/joinCaptureRoom 进入房间的 TRTCCloud，startScreenCapture 的 JS 回调
 */
public class TRTCCloudClass {
    private static TRTCCloud trtcCloud;
    private static JSCallback callback;

    public static TRTCCloud getTrtcCloud() {
        return trtcCloud;
    }

    public static void setTrtcCloud(TRTCCloud cloud) {
        trtcCloud = cloud;
    }

    public static JSCallback getCallback() {
        return callback;
    }

    public static void setCallback(JSCallback jsCallback) {
        callback = jsCallback;
    }
}
