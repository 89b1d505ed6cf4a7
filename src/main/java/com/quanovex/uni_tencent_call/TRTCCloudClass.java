package com.quanovex.uni_tencent_call;

import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloud;

public class TRTCCloudClass {
    public static JSCallback getCallback() { return null; }
    public static void setTrtcCloud(TRTCCloud cloud) {}
    public static TRTCCloud getTrtcCloud() { return null; }
}
