package com.quanovex.uni_tencent_call;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FloatingService extends Service {
    public static final String ACTION_DISMISS_FLOATING = "dismiss_floating";
    public static boolean isStart = false;
    public static boolean isbackpage = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
