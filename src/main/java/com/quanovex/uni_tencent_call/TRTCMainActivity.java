/*
 * Runs a multi-party video call on the shared TRTCCloud. onCreate reads layout and feature options
 * from the intent extras, applies the encoder settings shared with the one-to-one page, starts the
 * local camera and microphone, and enters the room. The listener keeps one video view per remote
 * user who has video, tagged with the user id, and reports room entry, arrivals, departures and
 * hang-up to JS through Plug.setAllReturn. A trtc_close-package broadcast either ends the call or
 * shows a toast, and the floating window is dismissed whenever the page returns to the front or is
 * destroyed.
 */
package com.quanovex.uni_tencent_call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

/**
 * 多人视频通话：本地预览与每位有画面的用户一个画面，通过 Plug.setAllReturn 回调给 JS
 */
public class TRTCMainActivity extends Activity {
    private TRTCCloud trtcCloud;
    private JSONObject beautyStyle;
    private LinearLayout videoGrid;
    /**
     * Each flag starts on and is flipped by its own button.
     */
    private boolean micOn = true, videoOn = true, beautyOn = true;

    private final TRTCCloudListener listener = new TRTCCloudListener() {
        @Override
        public void onEnterRoom(long result) {
            // Only a non-negative result is reported, as code 2; a failed entry reports nothing
            // here.
            if (result >= 0) {
                Plug.setAllReturn(2, null);
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Toast.makeText(TRTCMainActivity.this, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Plug.setAllReturn(4, user(userId));
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // The user's view is removed before the departure is reported, so no stale tile
            // remains.
            removeVideo(userId);
            Plug.setAllReturn(3, user(userId));
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            // Any old view for the user is dropped first, so a repeated true never adds a second
            // tile and false just removes it. For example, 120 by 160 dp becomes 240 by 320 px at
            // density 2.
            removeVideo(userId);
            if (available) {
                TXCloudVideoView view = new TXCloudVideoView(TRTCMainActivity.this);
                view.setTag(userId);
                videoGrid.addView(view, new LinearLayout.LayoutParams(dip2px(120), dip2px(160)));
                trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VideoStreamTypeBig, view);
            }
        }
    };

    // close 关闭页面，tip 提示
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("close".equals(intent.getStringExtra("state"))) {
                // The action matches the one VoiceService listens on, so one close broadcast ends
                // both the service and this page.
                trtcCloud.exitRoom();
                finish();
            } else if ("tip".equals(intent.getStringExtra("state"))) {
                Toast.makeText(TRTCMainActivity.this, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_activity_call);
        Intent intent = getIntent();
        videoGrid = findViewById(R.id.trtc_video_grid);
        // The setBeautyStyle, buttons and btuText extras must hold JSON objects. buttons decides
        // which controls show, and btuText supplies the hang-up label.
        beautyStyle = JSONObject.parseObject(intent.getStringExtra("setBeautyStyle"));
        JSONObject buttons = JSONObject.parseObject(intent.getStringExtra("buttons"));
        findViewById(R.id.user_join_call).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.user_close_tit)).setText(JSONObject.parseObject(intent.getStringExtra("btuText")).getString("hangUpText"));
        // buttons 中为 0 的按钮显示
        showButton(R.id.floatingDialog, buttons.getIntValue("float"), view -> minimize());
        showButton(R.id.iv_beauty, buttons.getIntValue("beauty"), view -> {
            beautyOn = !beautyOn;
            // Turning beauty off keeps the style but sends zero levels; turning it back on resends
            // the levels from the intent.
            trtcCloud.setBeautyStyle(beautyStyle.getIntValue("beautyStyle"), beautyOn ? beautyStyle.getIntValue("beautyLevel") : 0,
                    beautyOn ? beautyStyle.getIntValue("whitenessLevel") : 0, beautyOn ? beautyStyle.getIntValue("ruddinessLevel") : 0);
        });
        showButton(R.id.iv_more, buttons.getIntValue("videoEnable"), view -> {
            videoOn = !videoOn;
            startVideo();
        });
        showButton(R.id.iv_mic, buttons.getIntValue("mic"), view -> {
            micOn = !micOn;
            if (micOn) {
                trtcCloud.startLocalAudio(2);
            } else {
                trtcCloud.stopLocalAudio();
            }
        });
        showButton(R.id.user_tab_voice, buttons.getIntValue("camera"), view -> trtcCloud.switchCamera());
        findViewById(R.id.user_close).setOnClickListener(view -> {
            trtcCloud.exitRoom();
            // Hang-up reports code 1 to JS before the page closes.
            Plug.setAllReturn(1, null);
            finish();
        });
        // Not exported, so only this app's broadcasts on trtc_close-package arrive.
        ContextCompat.registerReceiver(this, closeReceiver, new IntentFilter("trtc_close-" + getPackageName()), ContextCompat.RECEIVER_NOT_EXPORTED);

        trtcCloud = TRTCCloud.sharedInstance(this);
        // The listener is set before enterRoom so the entry result is not missed.
        trtcCloud.setListener(listener);
        // Encoder, beauty, rotation and gravity-sensor settings come from the same extras as on
        // the one-to-one page.
        TRTCMainActivity_OneByOneVideo.setVideoParams(trtcCloud, intent);
        startVideo();
        trtcCloud.startLocalAudio(2);
        trtcCloud.enterRoom(VoiceService.roomParams(intent), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    private void showButton(int id, int hidden, View.OnClickListener onClick) {
        View button = findViewById(id);
        // The button itself is always made visible, and its parent decides: a value of 0 shows the
        // control, and any other value hides the whole parent.
        button.setVisibility(View.VISIBLE);
        ((View) button.getParent()).setVisibility(hidden == 0 ? View.VISIBLE : View.GONE);
        button.setOnClickListener(onClick);
    }

    private void startVideo() {
        TXCloudVideoView localView = findViewById(R.id.trtc_video_view_large);
        localView.setVisibility(videoOn ? View.VISIBLE : View.GONE);
        if (videoOn) {
            trtcCloud.startLocalPreview(true, localView);
        } else {
            trtcCloud.stopLocalPreview();
        }
    }

    // 最小化到悬浮窗，没有悬浮窗权限时打开设置
    private void minimize() {
        // Without overlay permission on Android M and later, this opens the app's overlay settings
        // page and the call stays in front. The user must tap minimize again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        Intent intent = new Intent(this, FloatingService.class);
        // The floating window reopens this class by its name.
        intent.putExtra("page", getClass().getName());
        intent.putExtra("minWinText", getIntent().getStringExtra("minWinText"));
        startService(intent);
        // Passing true moves the whole task back even when this activity is not the task's root.
        moveTaskToBack(true);
    }

    private void removeVideo(String userId) {
        View view = videoGrid.findViewWithTag(userId);
        if (view != null) {
            trtcCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VideoStreamTypeBig);
            videoGrid.removeView(view);
        }
    }

    private JSONObject user(String userId) {
        JSONObject info = new JSONObject();
        info.put("userid", userId);
        return info;
    }

    private int dip2px(float dpValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 120 dp at density 1.33 gives
        // 159.6, plus 0.5 is 160.1, stored as 160.
        return (int) (dpValue * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the front, from the floating window or any other way, removes the floating
        // window.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));
        unregisterReceiver(closeReceiver);
    }
}
