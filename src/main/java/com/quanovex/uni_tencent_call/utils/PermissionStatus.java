package com.quanovex.uni_tencent_call.utils;

import android.content.Context;

public class PermissionStatus {
    public void setVibrator(Context context) {}
    public void cancelVibrator() {}
    public void player(Context context, String path) {}
    public void stop() {}
}
