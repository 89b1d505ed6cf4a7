/*
 * Shows a small always-on-top text window while a call is minimized and removes it on request.
 * Each start command creates the window only once; later starts just update its text, using the
 * time extra once isjoin is true and minWinText before that. A CallState-package broadcast with
 * state onRecvCustomCmdMsg replaces the text with each timer tick. A local ACTION_DISMISS_FLOATING
 * broadcast stops the service, and its onDestroy removes the window and clears the static isStart.
 */
package com.quanovex.uni_tencent_call;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 通话悬浮窗：接通前显示 minWinText，接通后显示通话时长；点击回到通话页面
 */
public class FloatingService extends Service {
    public static final String ACTION_DISMISS_FLOATING = "com.quanovex.uni_tencent_call.DISMISS_FLOATING";
    public static boolean isStart = false;// 悬浮窗是否显示中
    public static boolean isbackpage = false;// 通话页面是否退到了后台

    private WindowManager windowManager;
    private TextView floatingView;

    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stopping the service is enough here, because the window itself is removed in
            // onDestroy.
            stopSelf();
        }
    };

    // 计时
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (floatingView != null && "onRecvCustomCmdMsg".equals(intent.getStringExtra("state"))) {
                floatingView.setText(intent.getStringExtra("msg"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter(ACTION_DISMISS_FLOATING));
        // Registered not exported, so only this app's broadcasts reach it, such as the
        // package-limited timer ticks from VoiceService.
        ContextCompat.registerReceiver(this, stateReceiver, new IntentFilter("CallState-" + getPackageName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent has no text or page to show.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (floatingView == null) {
            // Clicking relaunches the named page with istask set so the page can restore its
            // earlier call. NEW_TASK is required because a Service has no task of its own to start
            // an activity in.
            Intent pageIntent = new Intent().setClassName(this, intent.getStringExtra("page"));
            pageIntent.putExtra("istask", true);
            pageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            floatingView = new TextView(this);
            floatingView.setBackgroundColor(0xDD333333);
            floatingView.setTextColor(0xFFFFFFFF);
            floatingView.setPadding(30, 20, 30, 20);
            floatingView.setOnClickListener(view -> startActivity(pageIntent));
            // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before
            // that. FLAG_NOT_FOCUSABLE lets keys and touches outside the view go to the windows
            // underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
            params.gravity = Gravity.END | Gravity.TOP;
            windowManager.addView(floatingView, params);
            isStart = true;
        }
        floatingView.setText(intent.getBooleanExtra("isjoin", false) ? intent.getStringExtra("time") : intent.getStringExtra("minWinText"));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view exists only after a start command, so a service stopped before any start skips
        // the removal.
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
        isStart = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
        unregisterReceiver(stateReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
