/*
 * Adds video to the one-to-one call page it extends: a small local preview, a large view for the
 * other user, and buttons that switch between video and voice and flip the camera. It configures
 * the shared TRTCCloud and the screen orientation before the parent's onCreate runs. It follows
 * the other user's video through onUserVideoAvailable broadcasts from VoiceService and redraws
 * everything in showVideo after each change. The inherited fields callType, bEnableVideo, isjoin,
 * saveIntent and btuText decide which views and labels show.
 */
package com.quanovex.uni_tencent_call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

/**
 * 单人视频通话：在语音通话页面之上加本地预览、对方画面，语音/视频切换与切换摄像头
 */
public class TRTCMainActivity_OneByOneVideo extends VoceCallActivity {
    private TRTCCloud trtcCloud;
    private String remoteUserId;// 对方画面可用时的用户

    // 对方画面开启/关闭
    private final BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("onUserVideoAvailable".equals(intent.getStringExtra("state"))) {
                // The user's old remote view is always stopped. remoteUserId keeps the user only
                // while their video is available, and showVideo restarts that view on the large
                // surface if video mode is on.
                trtcCloud.stopRemoteView(intent.getStringExtra("userId"), TRTCCloudDef.TRTC_VideoStreamTypeBig);
                remoteUserId = intent.getBooleanExtra("available", false) ? intent.getStringExtra("userId") : null;
                showVideo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The engine, encoder settings and orientation are set before super.onCreate. They are
        // then in place before the layout is first created and before the parent's setup can reach
        // the overridden enterRoom or showVideo.
        trtcCloud = TRTCCloud.sharedInstance(this);
        Intent callIntent = saveIntentOf(getIntent());
        setVideoParams(trtcCloud, callIntent);
        if (callIntent.getIntExtra("isorientation", 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(this, videoReceiver, new IntentFilter("CallState-" + getPackageName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // 悬浮窗回到页面时沿用上次的参数
    private static Intent saveIntentOf(Intent intent) {
        // A page reopened from the floating window carries only istask. In that case the inherited
        // static saveIntent is used in place of its own nearly empty intent.
        return intent.getBooleanExtra("istask", false) ? saveIntent : intent;
    }

    /**
     * 编码参数、美颜、画面旋转与重力感应，单人与多人视频共用
     */
    static void setVideoParams(TRTCCloud trtcCloud, Intent intent) {
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        String resolution = intent.getStringExtra("videoResolution");
        // Unknown or missing resolutions fall back to 960x540. The frame rate defaults to 15 and
        // the bitrate to 850.
        encParam.videoResolution = "640x360".equals(resolution) ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360
                : "1280x720".equals(resolution) ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720
                : "1920x1080".equals(resolution) ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080
                : TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;
        encParam.videoResolutionMode = intent.getIntExtra("videoResolutionMode", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT);
        encParam.videoFps = intent.getIntExtra("videoFps", 15);
        encParam.videoBitrate = intent.getIntExtra("videoBitrate", 850);
        trtcCloud.setVideoEncoderParam(encParam);
        // Beauty settings are applied only when the extra holds a JSON object.
        JSONObject beauty = JSONObject.parseObject(intent.getStringExtra("setBeautyStyle"));
        if (beauty != null) {
            trtcCloud.setBeautyStyle(beauty.getIntValue("beautyStyle"), beauty.getIntValue("beautyLevel"),
                    beauty.getIntValue("whitenessLevel"), beauty.getIntValue("ruddinessLevel"));
        }
        trtcCloud.setLocalViewRotation(intent.getIntExtra("setVideoRotation", 0));
        trtcCloud.setVideoEncoderRotation(intent.getIntExtra("videoEncoderRotation", 0));
        // With enableGSensor true, the gravity sensor drives UI auto layout; otherwise it is
        // turned off.
        trtcCloud.setGSensorMode(intent.getBooleanExtra("enableGSensor", false)
                ? TRTCCloudDef.TRTC_GSENSOR_MODE_UIAUTOLAYOUT : TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
    }

    // 0 视频|语音、2 视频 以视频开始，1 语音|视频 以语音开始
    @Override
    protected void enterRoom() {
        bEnableVideo = callType != 1;
        showVideo();
    }

    @Override
    protected void userJoin() {
        // Redraws after the parent's handling, so showVideo draws the switch buttons once isjoin
        // is true.
        super.userJoin();
        showVideo();
    }

    // 视频时切换到语音；语音时只有 0、2 且 type 不为 2 才切回视频，其余静音
    @Override
    protected boolean onLeftButtonClick() {
        // In voice mode with no way back to video, the click changes nothing and returns false.
        // Otherwise the mode flips and the method returns true.
        if (!bEnableVideo && !switchesToVideo()) {
            return false;
        }
        bEnableVideo = !bEnableVideo;
        showVideo();
        return true;
    }

    private boolean switchesToVideo() {
        // For example, callType 0 with typenum 2 stays on voice once switched there, while
        // callType 0 with typenum 0 can go back to video.
        return callType != 1 && saveIntent.getIntExtra("typenum", 0) != 2;
    }

    @Override
    protected void onRightButtonClick() {
        trtcCloud.switchCamera();
    }

    private void showVideo() {
        TXCloudVideoView localView = findViewById(R.id.trtc_video_view_small);
        TXCloudVideoView remoteView = findViewById(R.id.trtc_video_view_large);
        // The local and large views show only in video mode, and the avatar shows only in voice
        // mode.
        localView.setVisibility(bEnableVideo ? View.VISIBLE : View.GONE);
        remoteView.setVisibility(bEnableVideo ? View.VISIBLE : View.GONE);
        findViewById(R.id.user_avatar).setVisibility(bEnableVideo ? View.GONE : View.VISIBLE);
        if (bEnableVideo) {
            trtcCloud.startLocalPreview(true, localView);
            if (remoteUserId != null) {
                trtcCloud.startRemoteView(remoteUserId, TRTCCloudDef.TRTC_VideoStreamTypeBig, remoteView);
            }
        } else {
            trtcCloud.stopLocalPreview();
            if (remoteUserId != null) {
                trtcCloud.stopRemoteView(remoteUserId, TRTCCloudDef.TRTC_VideoStreamTypeBig);
            }
        }
        if (!isjoin) {
            return;// 接通后才显示切换按钮
        }
        // split takes a regex, so the bar must be escaped. With "Voice|Video", video mode shows
        // Voice and voice mode shows Video; text without a bar shows the same in both modes.
        String[] left = btuText.getString("leftButtonText").split("\\|");
        String[] right = btuText.getString("rightButtonText").split("\\|");
        // INVISIBLE rather than GONE keeps the left button's space in the layout.
        boolean hideTabVoice = saveIntent.getBooleanExtra("hideTabVoice", false);
        user_tab_voice_icon.setVisibility(hideTabVoice ? View.INVISIBLE : View.VISIBLE);
        user_tab_voice_icon_tit.setVisibility(hideTabVoice ? View.INVISIBLE : View.VISIBLE);
        user_tab_voice_icon_tit.setText(left[bEnableVideo ? 0 : left.length - 1]);
        // In voice mode the left icon shows the video icon when switching back is possible, and
        // otherwise a mute-state icon chosen by ismute. The right icon in voice mode follows
        // isRoute.
        user_tab_voice_icon.setImageResource(bEnableVideo ? R.drawable.tab_voice
                : switchesToVideo() ? R.drawable.tab_video_icon : ismute ? R.drawable.bqc : R.drawable.bqd);
        user_tab_video_tit.setText(right[bEnableVideo ? 0 : right.length - 1]);
        user_tab_video.setImageResource(bEnableVideo ? R.drawable.tab_video_icon : isRoute ? R.drawable.bq4 : R.drawable.bq3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(videoReceiver);
    }
}
