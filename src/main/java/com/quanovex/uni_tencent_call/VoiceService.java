/*
 * Runs the one-to-one call behind the call page. Each startService carries a toType extra that
 * rings, joins or leaves the room, changes the audio route or mute state, or shows or dismisses
 * the floating window. Room events go to JS through Plug.setReturn with the current mm:ss time,
 * and to the page as CallState-package broadcasts limited to this app. Once the other user joins,
 * a main-thread timer ticks every second. exitRoom, reached on hang-up, on a close broadcast or
 * when the other user leaves, stops ringing, the timer and the room, dismisses the floating window
 * and stops the service.
 */
package com.quanovex.uni_tencent_call;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.Locale;

/**
 * 单人通话服务：响铃、进出房间、计时，页面通过 startService 的 toType 指挥它，
 * 它用广播 CallState-包名 把房间状态告诉页面
 */
public class VoiceService extends Service {
    private final PermissionStatus permissionStatus = new PermissionStatus();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TRTCCloud trtcCloud;
    /**
     * Counts seconds since the other user joined and is reset to 0 on each join.
     */
    private int seconds;

    // 通话计时，每秒一次
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            seconds++;
            // The count is bumped before sending, so the first broadcast, one second after the
            // join, reads 00:01. The runnable reposts itself until it is removed.
            sendState(new Intent().putExtra("msg", time()), "onRecvCustomCmdMsg");
            handler.postDelayed(this, 1000);
        }
    };

    // Plug.close() 关闭通话
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("close".equals(intent.getStringExtra("state"))) {
                exitRoom();
            }
        }
    };

    private final TRTCCloudListener listener = new TRTCCloudListener() {
        @Override
        public void onEnterRoom(long result) {
            // A failed entry is still reported, with code 11 instead of 2.
            Plug.setReturn(result >= 0 ? 2 : 11, time(), null);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            sendState(new Intent().putExtra("errCode", errCode).putExtra("errMsg", errMsg), "onError");
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            sendState(new Intent(), "onRemoteUserEnterRoom");
            Plug.setReturn(4, time(), null);
            // Resetting the count and removing any pending tick before posting keeps exactly one
            // timer chain, even if a user enters twice.
            seconds = 0;
            handler.removeCallbacks(timer);
            handler.postDelayed(timer, 1000);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            sendState(new Intent().putExtra("userId", userId).putExtra("available", available), "onUserVideoAvailable");
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Plug.setReturn(3, time(), null);
            sendState(new Intent(), "onRemoteUserLeaveRoom");
            // The call ends as soon as the other user leaves, with the JS report sent first
            // carrying the final time.
            exitRoom();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        trtcCloud = TRTCCloud.sharedInstance(this);
        ContextCompat.registerReceiver(this, closeReceiver, new IntentFilter("trtc_close-" + getPackageName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing toType matches no branch, so the method only returns.
        String toType = intent == null ? "" : intent.getStringExtra("toType");
        if ("join".equals(toType)) {
            join(intent);
        } else if ("exitRoom".equals(toType)) {
            exitRoom();
        } else if ("setAudioRoute".equals(toType)) {// true 听筒，false 扬声器
            trtcCloud.setAudioRoute(intent.getBooleanExtra("route", false) ? TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE : TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } else if ("muteLocalAudio".equals(toType)) {
            if (intent.getBooleanExtra("mute", false)) {
                trtcCloud.stopLocalAudio();
            } else {
                trtcCloud.startLocalAudio(2);
            }
        } else if ("showFloatingView".equals(toType)) {
            // The same intent is retargeted, so its page, minWinText, isjoin and time extras go
            // straight to FloatingService.
            startService(intent.setClass(this, FloatingService.class));
        } else if ("dismissFloatingView".equals(toType)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));
        }
        return START_NOT_STICKY;
    }

    // 呼入时响铃等待接听，呼出或点了接听时进入语音房间
    private void join(Intent intent) {
        // An incoming call only rings here and returns. Vibration runs unless enableVibrator is
        // true, and the ringtone plays unless enableAudio is true. A later join without isCall
        // enters the room.
        if (intent.getBooleanExtra("isCall", false)) {
            if (!intent.getBooleanExtra("enableVibrator", false)) {
                permissionStatus.setVibrator(this);
            }
            if (!intent.getBooleanExtra("enableAudio", false)) {
                permissionStatus.player(this, intent.getStringExtra("AudioPath"));
            }
            return;
        }
        // Ringing stops before room entry, so answering silences it.
        stopRinging();
        trtcCloud.setListener(listener);
        trtcCloud.startLocalAudio(2);
        // callType 3, which is also the default, uses the audio-call scene; any other value uses
        // the video-call scene.
        trtcCloud.enterRoom(roomParams(intent), intent.getIntExtra("callType", 3) == 3
                ? TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL : TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    /**
     * 通话页面的进房参数：roomId，或字符串形式的 strRoomId
     */
    static TRTCCloudDef.TRTCParams roomParams(Intent intent) {
        int sdkAppId = intent.getIntExtra("sdkAppId", 0);
        String userId = intent.getStringExtra("userId");
        String userSig = intent.getStringExtra("userSig");
        String strRoomId = intent.getStringExtra("strRoomId");
        String privateMapKey = intent.getStringExtra("privateMapKey");
        // A non-empty strRoomId takes precedence; otherwise the numeric roomId is used, or 0 when
        // it is absent.
        return TextUtils.isEmpty(strRoomId)
                ? new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, intent.getIntExtra("roomId", 0), privateMapKey, "")
                : new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, strRoomId, privateMapKey, "");
    }

    private void exitRoom() {
        FloatingService.isbackpage = false;// 通话结束，不再重新打开页面
        stopRinging();
        handler.removeCallbacks(timer);
        trtcCloud.exitRoom();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));
        // Stopping the service leads to onDestroy, which unregisters the close receiver.
        stopSelf();
    }

    private void stopRinging() {
        permissionStatus.cancelVibrator();
        permissionStatus.stop();
    }

    private String time() {
        // Minutes are not wrapped: 75 s gives 01:15 and 3725 s gives 62:05. Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void sendState(Intent intent, String state) {
        // The package restriction keeps the state broadcast inside this app.
        intent.setAction("CallState-" + getPackageName()).setPackage(getPackageName()).putExtra("state", state);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeating the ringing and timer cleanup covers a stop that did not go through exitRoom.
        // Both calls do nothing when already done.
        stopRinging();
        handler.removeCallbacks(timer);
        unregisterReceiver(closeReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
