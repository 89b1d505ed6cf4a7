/*
 * Bridges a JavaScript page in a Weex-based container to TRTC real-time audio and video, with each
 * @JSMethod callable from script. There are two paths. In the first, openCall checks and fills in
 * a JSON options object, copies it into intentParm and checks camera and microphone permission. It
 * then either launches one of three call activities through onJoinRoom or first shows an
 * incoming-call floating view. In the second, joinRoom and joinCaptureRoom enter an audio room
 * directly, and TRTCCloudListenerImpl reports room events through roomCallback. Results from the
 * activity path return through the static _jsCallback via setReturn and setAllReturn. Permission
 * grants resume in onRequestPermissionsResult, which relies on intentParm or joinDataJson having
 * been stored before the request.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.utils.PermissionStatus;
import com.quanovex.uni_tencent_call.widgets.CallFloatingView;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import io.dcloud.PandoraEntry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Plug extends WXModule {

    private static final int REQ_PERMISSION_CODE = 0x1000;


    private TRTCCloudListenerImpl trtcListener;
    /**
     * Room instance for the joinRoom path, assigned in joinRoomData and joinCaptureRoom. exitRoom
     * and a kick command set it back to null, after which the mute, route and kick methods do
     * nothing and send no reply.
     */
    private TRTCCloud trtcCloud;
    private TRTCCloudDef.TRTCParams trtcParams;
    private String TAG = "chatPlug";
    /**
     * Static so the static setReturn and setAllReturn, and the floating-view listener, can reach
     * the page that last called openCall. Each openCall replaces it, and it must be set before
     * either static method runs.
     */
    private static JSCallback _jsCallback;
    /**
     * Overwritten on every openCall from the "isCloudMixture" option. It is public static so other
     * classes can read the value from the most recent call.
     */
    public static boolean isCloudMixture = false;
    /**
     * Tells onExitRoom whether the exit was caused by a kick command (report code 3) or was a
     * normal exit (code 1). It is reset to false on every join.
     */
    private boolean isout = false;
    private CallFloatingView callFloatingView;
    final PermissionStatus permissionStatus = new PermissionStatus();
    /**
     * Options from the last joinRoom, kept so that a microphone grant arriving later under request
     * 1006 can replay joinRoomData with the same data.
     */
    private JSONObject joinDataJson;
    private TRTCMainActivity activity;
    private JSONObject opendata;

    /**
     * 检测app是否在前台
     */
    public boolean isForeground(Context context) {
          // Compares the package of the top activity in the most recent task with this app's
          // package. An empty or null task list counts as not in the foreground.
          ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
          List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
          if (list != null && list.size() > 0) {
                ComponentName cpn = list.get(0).topActivity;
                if (cpn.getPackageName().equals(context.getPackageName())) {
                      return true;
                }
          }
          return false;
    }
    @JSMethod(uiThread = true)
    public void openApp() {
        // Brings the container's entry activity forward only when the app is not already on top.
        // NEW_TASK allows starting from a non-Activity context, and SINGLE_TOP reuses the instance
        // when it is already at the top of the stack.
        if(!isForeground(mWXSDKInstance.getContext())) {
            Intent wIntent = new Intent(mWXSDKInstance.getContext(), PandoraEntry.class);
            wIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mWXSDKInstance.getContext().startActivity(wIntent);
        }
    }

    // 打开通话
    @JSMethod(uiThread = true)
    public void openCall(JSONObject opendata, JSCallback jsCallback) {
        // Stored before validation so that later results from setReturn and the floating-view
        // buttons reach this caller. Validation errors below reply through the jsCallback
        // parameter and end the call.
        _jsCallback = jsCallback;
        /**
         * 必填参数 Start
         */
        Integer sdkAppId = getSdkAppId();
        // getIntValue returns 0 for a missing key. The camelCase key wins whenever it is positive;
        // for example {roomid: 5, roomId: 8} yields 8, and {roomid: 5} yields 5.
        Integer roomId = opendata.getIntValue("roomid");
        Integer roomIdcamel = opendata.getIntValue("roomId");
        if(roomIdcamel > 0)
            roomId = roomIdcamel;
        String userId = opendata.getString("userid");
        String userIdcamel = opendata.getString("userId");
        // As with the room id, the camelCase "userId" and "userSig" keys override the lowercase
        // ones when they are non-empty.
        if(!TextUtils.isEmpty(userIdcamel))
            userId = userIdcamel;
        String userSig = opendata.getString("usersig");
        String userSigcamel = opendata.getString("userSig");
        if(!TextUtils.isEmpty(userSigcamel))
            userSig = userSigcamel;
        /**
         * 选填参数 Start
         */
        String strRoomId = opendata.getString("strRoomId");// 字符串形式的房间号
        String privateMapKey = opendata.getString("privateMapKey");// 房间签名，必须是在服务端生成
        String username = opendata.getString("username");// 对方昵称
        String useravatar = opendata.getString("useravatar");//对方头像
        String myname = opendata.getString("myname");//自己昵称
        String myavatar = opendata.getString("myavatar");//自己头像
        // Sent as the "typenum" extra. onJoinRoom and onActivityResume use it to choose the
        // activity: 0 opens the multi-user page. Together with isCall, the value 2 selects the
        // incoming-call floating view below.
        int type = opendata.getIntValue("type");
        String callType = opendata.getString("callType");//'video'|'voice'
        String wait = opendata.getString("wait");//房间提示文本
        String prompt = opendata.getString("prompt");//进入房间提示 文本
        boolean isAudioType = opendata.getBooleanValue("isAudioType");//是否是语音?
        int isShowBackIcon = opendata.getIntValue("isShowBackIcon");// 是否显示返回按钮
        JSONObject setBeautyStyle = opendata.getJSONObject("setBeautyStyle");//美颜风格
        JSONObject buttons = opendata.getJSONObject("buttons");
        int isshowFloat = opendata.getIntValue("isshowFloat");
        int orientation = opendata.getIntValue("orientation");
        /**
         * 其他参数
         */
        int setVideoRotation = opendata.getIntValue("setVideoRotation"); // 画面旋转
        int setVideoEncoderRotation = opendata.getIntValue("setVideoEncoderRotation"); // 编码画面旋转
        int setVideoResolutionMode = opendata.getIntValue("setVideoResolutionMode"); // 分辨率模式
        boolean isEnableVideo = opendata.getBooleanValue("isEnableVideo");
        int minImageMode = opendata.getIntValue("minImageMode");
        int maxImageMode = opendata.getIntValue("maxImageMode");
        boolean isCalls = opendata.getBooleanValue("isCall");
        // A missing ringtone path becomes "" rather than null before it reaches the player and the
        // intent.
        String AudioPath = TextUtils.isEmpty(opendata.getString("AudioPath"))? "" : opendata.getString("AudioPath");   //铃声路径
        boolean enableVibrator = opendata.getBooleanValue("enableVibrator");   //为true时不震动
        boolean enableAudio = opendata.getBooleanValue("enableAudio");   //为true时不播放铃声
        boolean hideTabVoice = opendata.getBooleanValue("hideTabVoice");
        boolean enableGSensor = opendata.getBooleanValue("enableGSensor");
        String minWinText = opendata.getString("minWinText");   //最小悬浮文本
        String videoResolution = opendata.getString("videoResolution");   //视频分辨率
        isCloudMixture = opendata.getBooleanValue("isCloudMixture");
        int videoFps;
        int videoBitrate;
        // A string room id takes precedence, so the numeric id is forced to 0 and only strRoomId
        // identifies the room.
        if(!TextUtils.isEmpty(strRoomId))
            roomId = 0;
        // With no "buttons" object, every button flag defaults to 0.
        if(buttons == null) {
            buttons = new JSONObject();
            buttons.put("float", 0);
            buttons.put("beauty", 0);
            buttons.put("videoEnable", 0);
            buttons.put("mic", 0);
            buttons.put("camera", 0);
        }
        videoFps = opendata.getIntValue("videoFps");
        videoBitrate = opendata.getIntValue("videoBitrate");
        // A missing or zero value falls back to 15 fps and 850 bitrate, because getIntValue cannot
        // tell an absent key from 0.
        if(videoFps == 0) {
            videoFps = 15;
        }
        if(videoBitrate == 0) {
            videoBitrate = 850;
        }
        // Default beauty settings, used only when the caller sends no setBeautyStyle object.
        if(setBeautyStyle == null) {
            setBeautyStyle = new JSONObject();
            setBeautyStyle.put("beautyStyle", 1);
            setBeautyStyle.put("beautyLevel", 6);
            setBeautyStyle.put("whitenessLevel", 4);
            setBeautyStyle.put("ruddinessLevel", 3);
        }
        JSONObject object = new JSONObject();
        // Code 2 is returned only when the id is null, which happens when the metadata bundle
        // exists but lacks the key.
        if(sdkAppId == null) {
            //回退
            object.put("code", 2);
            object.put("msg", "sdkAppId 不能为空,如没有请到腾讯云申请");
            jsCallback.invoke(object);
            return;
        }
        // Either a positive numeric room id or a non-empty strRoomId must be present. Because of
        // the precedence rule above, a non-empty strRoomId always satisfies this check.
        if(roomId == 0 && TextUtils.isEmpty(strRoomId)) {
            //回退
            object.put("code", 3);
            object.put("msg", "roomid 房间参数不能为空");
            jsCallback.invoke(object);
            return;
        }
        if(TextUtils.isEmpty(userId)) {
            //回退
            object.put("code", 3);
            object.put("msg", "userid 用户ID参数不能为空");
            jsCallback.invoke(object);
            return;
        }
        if(TextUtils.isEmpty(userSig)) {
            //回退
            object.put("code", 3);
            object.put("msg", "usersig 用户sig参数不能为空");
            jsCallback.invoke(object);
            return;
        }
        int callTypeInt = 0;
        if(!TextUtils.isEmpty(callType)) {
            // 0 全部  1 语音模式 2 视频模式 3 单人语音
            if(callType.indexOf('|') > 1) {
                String[] callTypeArr = callType.split("\\|");
                if (callTypeArr[0].equals("video")) {
                    callTypeInt = 0;
                } else if (callTypeArr[0].equals("voice")) {
                    callTypeInt = 1;
                }
            } else {
                if (callType.equals("video")) {
                    callTypeInt = 2;
                } else if (callType.equals("voice")) {
                    callTypeInt = 3;
                }
            }
        }
        if(TextUtils.isEmpty(wait)) {
            wait = "正在等待对方接受邀请...";
        }
        if(TextUtils.isEmpty(prompt)) {
            prompt = "通话中...";
        }
        JSONObject btuText = new JSONObject();
        String cancelButtonText = opendata.getString("cancelButtonText");
        String hangUpText = opendata.getString("hangUpText");
        String leftButtonText = opendata.getString("leftButtonText");
        String rightButtonText = opendata.getString("rightButtonText");
        if(TextUtils.isEmpty(cancelButtonText)) {
            cancelButtonText = "取消";
        }
        if(TextUtils.isEmpty(hangUpText)) {
            hangUpText = "挂断";
        }
        if(TextUtils.isEmpty(leftButtonText)) {
            // Video-capable types (0 and 2) get two labels joined by '|'; other types get a single
            // mute label. For example, type 2 with callType "video" gives the "switch to
            // voice|mute" pair, and callType "voice" gives just "mute".
            leftButtonText = (callTypeInt == 0 || callTypeInt == 2) ? (type != 2 ? "切换到语音|切换到视频" : "切换到语音|静音") : "静音";
        }
        if(TextUtils.isEmpty(rightButtonText)) {
            rightButtonText = (callTypeInt == 0 || callTypeInt == 2) ? "切换摄像头|免提" : "免提";
        }
        btuText.put("cancelText", cancelButtonText);
        btuText.put("hangUpText", hangUpText);
        btuText.put("leftButtonText", leftButtonText);
        btuText.put("rightButtonText", rightButtonText);
        // Runs before the launch branch is chosen. If it starts a permission request it returns
        // false, and the launch then comes from onRequestPermissionsResult using the intentParm
        // built below, not from this method or the floating-view buttons.
        boolean ispremission = checkPermission();
        if(TextUtils.isEmpty(minWinText)) {
            // Default minimised-window text. Types other than 0 show "waiting to answer" when
            // isCall is true and "calling" otherwise; type 0 shows "multi-person video".
            if(callTypeInt != 0) {
                if (isCalls) {
                    minWinText = "等待接听";
                } else {
                    minWinText = "呼叫中";
                }
            } else {
                minWinText = "多人视频";
            }
        }
        if(TextUtils.isEmpty(videoResolution)) {
            videoResolution = "960x540";
        }
        int endTime = opendata.getIntValue("endTime");
        // A new Intent on every openCall, shared with onJoinRoom, the floating-view listener and
        // onActivityResume. Those read its extras later, so every extra must be in place before
        // any of them can run.
        intentParm = new Intent();
        intentParm.putExtra("roomId", roomId);// 必须
        intentParm.putExtra("userId", userId);// 必须
        intentParm.putExtra("sdkAppId", sdkAppId);// 必须
        intentParm.putExtra("userSig", userSig);// 必须
        intentParm.putExtra("username", username); // 对方昵称
        intentParm.putExtra("typenum", type);
        intentParm.putExtra("avatar", useravatar);
        intentParm.putExtra("myname", myname);
        intentParm.putExtra("myavatar", myavatar);
        intentParm.putExtra("callType", callTypeInt);
        intentParm.putExtra("wait", wait);
        intentParm.putExtra("prompt", prompt);
        intentParm.putExtra("btuText", btuText.toJSONString());
        intentParm.putExtra("isAudioType", isAudioType);
        intentParm.putExtra("isShowBackIcon", isShowBackIcon);
        intentParm.putExtra("setBeautyStyle", setBeautyStyle.toJSONString());
        intentParm.putExtra("videoFps", videoFps);
        intentParm.putExtra("videoBitrate", videoBitrate);
        intentParm.putExtra("buttons", buttons.toJSONString());
        intentParm.putExtra("isshowFloat", isshowFloat);
        intentParm.putExtra("isorientation", orientation);
        intentParm.putExtra("strRoomId", strRoomId);// 字符串形式的房间号
        intentParm.putExtra("privateMapKey", privateMapKey);// 房间签名，必须是在服务端生成
        intentParm.putExtra("setVideoRotation", setVideoRotation);
        intentParm.putExtra("videoEncoderRotation", setVideoEncoderRotation);
        intentParm.putExtra("videoResolutionMode", setVideoResolutionMode);
        intentParm.putExtra("isEnableVideo", isEnableVideo);
        intentParm.putExtra("minImageMode", minImageMode);
        intentParm.putExtra("maxImageMode", maxImageMode);
        // The same flag is stored as both "isCall" and "isCalls". acceptButtonClick later changes
        // only "isCall".
        intentParm.putExtra("isCall", isCalls);
        intentParm.putExtra("AudioPath", AudioPath);
        intentParm.putExtra("enableVibrator", enableVibrator);
        intentParm.putExtra("enableAudio", enableAudio);
        intentParm.putExtra("hideTabVoice", hideTabVoice);
        intentParm.putExtra("enableGSensor", enableGSensor);
        intentParm.putExtra("minWinText", minWinText);
        intentParm.putExtra("videoResolution", videoResolution);
        intentParm.putExtra("isCalls", isCalls);
        intentParm.putExtra("endTime", endTime);
        // An incoming one-to-one call (type 2 with isCall) on an unlocked screen rings and shows
        // the floating view. Every other combination joins at once if permissions are already
        // granted.
        if(type == 2 && isCalls && !isScreenLocked()) {
            // True means overlays are not allowed on Android M or later. In that case the call
            // skips the ringing view and goes straight to the room.
            boolean floatPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkFloatPermission();
            if (floatPermission) {//没有悬浮窗权限时直接进入房间
                if (ispremission) {
                    onJoinRoom();
                }
                return;
            }
            // Both flags suppress their effect when true: enableVibrator true means no vibration,
            // and enableAudio true means no ringtone.
            if (!enableVibrator) {//开启震动
                permissionStatus.setVibrator(mWXSDKInstance.getContext());
            }
            if (!enableAudio) {//开启铃声
                permissionStatus.player(mWXSDKInstance.getContext(), AudioPath);
            }
            // The floating view shows the caller's name, avatar and the wait text.
            callFloatingView = new CallFloatingView(mWXSDKInstance.getContext(), username, useravatar, wait);
            //回调接口监听
            callFloatingView.setButtonClickListener(new CallFloatingView.OnButtonClickListener() {
                @Override
                public void closeButtonClick() {
                    // Decline: reports code 7 to the page and stops vibration and ringtone,
                    // without joining the room.
                    Log.e("CallFloatingView", "====点拒绝====");
                    JSONObject object = new JSONObject();
                    object.put("code", 7);
                    object.put("msg", "用户拒绝接听");
                    _jsCallback.invoke(object);
                    permissionStatus.cancelVibrator();
                    permissionStatus.stop();
                }

                @Override
                public void acceptButtonClick() {
                    Log.e("CallFloatingView", "====点了同意====");
                    // Accept: stops ringing and launches the call page with "isCall" set to false,
                    // while "isCalls" stays true. The launch happens only if permission had been
                    // granted when openCall ran.
                    intentParm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    permissionStatus.cancelVibrator();
                    permissionStatus.stop();
                    if (ispremission) {
                        intentParm.putExtra("isCall", false);
                        onJoinRoom();
                    }
                }

                @Override
                public void linearLayoutClick() {
                    // Tapping the bar opens the call page with the extras unchanged. The join
                    // depends on the permission result captured at openCall, as with accept.
                    intentParm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.e("CallFloatingView", "====点横条====");
                    permissionStatus.cancelVibrator();
                    permissionStatus.stop();
                    if (ispremission) {
                        onJoinRoom();
                    }
                }
            });
        } else {
            if (ispremission) {
                onJoinRoom();
            }
        }
    }
    //判断锁屏状态
    private boolean isScreenLocked() {
        KeyguardManager mKeyguardManager = (KeyguardManager) mWXSDKInstance.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing; openCall uses this to skip the floating view on a
        // locked screen.
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    private Intent intentParm;
    private JSONArray UserList_live;
    // 权限
    private boolean checkPermission() {
        // On Android M and later, missing permissions trigger one request for both camera and
        // microphone under code 1005, even if only one is missing. The order is fixed so
        // onRequestPermissionsResult can read camera at index 0 and audio at index 1. The context
        // must be an Activity for the cast.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lackedPermission = new ArrayList<String>();
            if (!(ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.CAMERA);
            }

            if (!(ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.RECORD_AUDIO);
            }

            if (lackedPermission.size() != 0) {
                // 这个触发下面onRequestPermissionsResult这个回调
                ActivityCompat.requestPermissions( (Activity) mWXSDKInstance.getContext(),
                        new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,},1005);
                return false;
            }
        } else {
            // Before Android M, CheckAudioPermission checks both devices. On failure the page gets
            // code "-1" as a string, not a number, and a toast is shown.
            boolean checkVoice = CheckAudioPermission.isVoicePermission();
            boolean checkCamera = CheckAudioPermission.isCameraCanUse();
            if(!checkVoice || !checkCamera) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", "-1");
                    jsonObject.put("msg", "请到设置-应用权限管理中开启应用:摄像头/录音权限，才可正常使用");
                } catch (Exception e) {}
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限管理中开启应用:摄像头/录音权限，才可正常使用", Toast.LENGTH_SHORT).show();
                _jsCallback.invoke(jsonObject);
                return false;
            }
        }
        return true;
    }

    /**
     * Called only after request 1005 is granted, and only launches the call page prepared in
     * intentParm.
     */
    private void openCamera() {

        onJoinRoom();
    }

    @JSMethod(uiThread = true)
    public void close() {
        // The action is tied to this package, so only this app's receivers get the "close" state.
        // Ringing then stops, and an open floating view is reported as hung up before it is
        // dismissed.
        Intent intent = new Intent("trtc_close-" + mWXSDKInstance.getContext().getPackageName());
        intent.putExtra("state", "close");
        mWXSDKInstance.getContext().sendBroadcast(intent);
        if(permissionStatus != null) {
            permissionStatus.cancelVibrator();
            permissionStatus.stop();
        }
        if (callFloatingView != null) {//销毁悬浮窗
            // setReturn(8) sends code 1 to the page; the "00:00" timestamp is only logged for this
            // code.
            setReturn(8, "00:00", null);
            callFloatingView.dismiss();
            callFloatingView = null;
        }
    }

    @JSMethod(uiThread = true)
    public void showTipText(String msg) {
        // Uses the same package-scoped action as close, but with state "tip" and the message text.
        Intent intent = new Intent("trtc_close-" + mWXSDKInstance.getContext().getPackageName());
        intent.putExtra("state", "tip");
        intent.putExtra("msg", msg);
        mWXSDKInstance.getContext().sendBroadcast(intent);
    }

    /**
     * 读取 AndroidManifest.xml 内 appId 配置
     */
    private Integer getSdkAppId() {
        // Returns 0 when there is no metadata bundle or the package lookup fails. It returns null
        // when the bundle lacks "tencenttrtc:appid", because Bundle.get returns null for a missing
        // key. The value must be stored as an integer, since the cast is not guarded.
        Integer sdkAppId = 0;
        try {
            ApplicationInfo appInfo = mWXSDKInstance.getContext().getPackageManager()
                    .getApplicationInfo(mWXSDKInstance.getContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo != null) {
                if (appInfo.metaData != null) {
                    sdkAppId = (Integer) appInfo.metaData.get("tencenttrtc:appid");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sdkAppId;
    }

    // 多人房间回调
    public static void setAllReturn(Integer code, JSONObject info) {
        JSONObject object = new JSONObject();
        // Maps internal codes to page codes: 1 to 1 (left), 2 to 4 (entered), 3 to 6 and 4 to 5
        // (user left or joined, both carrying info). Any other code except 10 produces an empty
        // object.
        if (code == 1) {// 退出房间成功
            object.put("code", 1);
            object.put("msg", "用户主动退出了当前通话");
        }
        if (code == 2) {// 进入房间成功
            object.put("code", 4);
            object.put("msg", "成功进入房间");
        }
        if (code == 3) {// 有用户离开房间
            object.put("code", 6);
            object.put("info", info);
            object.put("msg", "有用户离开了当前房间");
        }
        if (code == 4) {// 有用户进入房间
            object.put("code", 5);
            object.put("info", info);
            object.put("msg", "有新的用户加入了当前房间");
        }
        // Code 10 sends info unchanged to the screen-share callback, if one is registered, and
        // also to _jsCallback. Every other code replaces info with the mapped object.
        if(code == 10) {
            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                callback.invokeAndKeepAlive(info);
            }
        } else {
            info = object;
        }
        // invokeAndKeepAlive leaves the callback usable, so one openCall callback can receive many
        // events.
        _jsCallback.invokeAndKeepAlive(info);
    }
    //单聊回调
    public static void setReturn(Integer code, String timestamp, JSONObject info) {
        Log.i("data_Name"," msg == "+code+"=="+timestamp);
        JSONObject object = new JSONObject();
        // Mapping for one-to-one calls. 1 and 3 carry the call time, 8 becomes 1, 9 becomes 7, and
        // 11 becomes 8. For example, setReturn(3, "01:23", null) sends {code:6, time:"01:23",
        // msg:"the other side hung up"}.
        if (code == 1) {// 退出房间成功
            object.put("code", 1);
            object.put("time", timestamp);
            object.put("msg", "用户主动退出了当前通话");
        }
        if (code == 2) {// 进入房间成功
            object.put("code", 4);
            object.put("msg", "成功进入房间");
        }
        if (code == 3) {// 有用户离开房间
            object.put("code", 6);
            object.put("time", timestamp);
            object.put("msg", "对方已挂断当前通话");
        }
        if (code == 4) {// 有用户进入房间
            object.put("code", 5);
            object.put("msg", "有新的用户加入了当前房间");
        }
        if (code == 8) {// 关闭悬浮窗时挂断
            object.put("code", 1);
            object.put("msg", "当前视频通话,被挂断");
        }
        if (code == 9) {// 拒绝接听
            object.put("code", 7);
            object.put("msg", "用户拒绝接听");
        }
        if (code == 11) {// 进入房间失败
            object.put("code", 8);
            object.put("msg", "进入房间失败");
        }
        // Code 10 forwards info to the screen-share callback and then sends the same info to
        // _jsCallback.
        if(code == 10) {
            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                callback.invokeAndKeepAlive(info);
            }
             object = info;
        }
        // Codes 101 and 102 pass the caller's info through unchanged. Any unmapped code sends an
        // empty object.
        if(code == 101 || code == 102) {
            _jsCallback.invokeAndKeepAlive(info);
        } else {
            _jsCallback.invokeAndKeepAlive(object);
        }
    }
    private void onJoinRoom() {
        // typenum 0 opens the multi-user page. Otherwise callType 3 opens the single-voice page
        // and every other callType opens the one-to-one video page. For example, typenum 2 with
        // callType 2 opens TRTCMainActivity_OneByOneVideo.
        if(intentParm.getExtras().getInt("typenum") == 0) {
            intentParm.setClass(mWXSDKInstance.getContext(), TRTCMainActivity.class);
        } else {
            if (intentParm.getExtras().getInt("callType") == 3) {
                intentParm.setClass(mWXSDKInstance.getContext(), VoceCallActivity.class);//启用单人语音
            } else {
                intentParm.setClass(mWXSDKInstance.getContext(), TRTCMainActivity_OneByOneVideo.class);//启用单人视频
            }
        }
        // The flags are added to the shared intentParm, so they remain on it if it is started
        // again. EXCLUDE_FROM_RECENTS keeps the call page out of the recent-apps list.
        intentParm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mWXSDKInstance.getContext().startActivity(intentParm);
    }


    // 设置悬浮窗权限
    @JSMethod(uiThread = true)
    public void floatPermission() {
        // Opens the system overlay-permission screen for this package, the same as
        // openFloatSetting. The page has to check again afterwards, for example with
        // isFloatPermission.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName()));
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request 1005 always comes from checkPermission, which asks for camera and then audio.
        // When both are granted, the prepared call page opens. A denial shows only a toast and
        // sends nothing to the page.
        if( requestCode == 1005 ) {
            if (grantResults.length >= 1) {
                boolean cameraGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED; //摄像头权限
                boolean audioGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED; //录音权限
                int denied = 0;
                if (!cameraGranted) {
                    denied++;
                }
                if (!audioGranted) {
                    denied++;
                }
                if (denied == 0) {
                    Log.i("onRequestPermissions", "requestCode===" + "通过权限检测");
                    openCamera();
                } else {
                    Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限摄像头/录音权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Request 1006 comes from checkAudioPermission. A grant replays joinRoomData with the
        // options saved by joinRoom.
        if( requestCode == 1006 ) {
            if (grantResults.length >= 1) {
                boolean audioGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED; //录音权限
                int denied = 0;
                if (!audioGranted) {
                    denied++;
                }
                if (denied == 0) {
                    Log.i("onRequestPermissions", "requestCode===" + "通过权限检测");
                    joinRoomData(joinDataJson);
                } else {
                    Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限麦克风权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    private JSCallback roomCallback;
    @JSMethod(uiThread = false)// 进入房间
    public void joinRoom(JSONObject opendata, JSCallback jsCallback) {
        // The callback and options are stored before the permission check so that a later
        // asynchronous grant can finish the join with them.
        roomCallback = jsCallback;
        joinDataJson = opendata;
        if(checkAudioPermission()) {// 权限
            joinRoomData(opendata);
        }
    }
    private void joinRoomData(JSONObject opendata) {
        /**
         * 必填参数 Start
         */
        Integer sdkAppId = getSdkAppId();
        // Unlike openCall, only the lowercase keys are read here.
        Integer roomId = opendata.getIntValue("roomid");
        String userId = opendata.getString("userid");
        String userSig = opendata.getString("usersig");
        /**
         * 选填参数 Start
         */
        String strRoomId = opendata.getString("strRoomId");// 字符串形式的房间号
        String privateMapKey = opendata.getString("privateMapKey");// 房间签名，必须是在服务端生成
        // Missing credentials, or no usable room id, end the call silently without invoking
        // roomCallback.
        if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(userSig) || (roomId< 1 && TextUtils.isEmpty(strRoomId))) {
            return;
        }
        isout = false;
        if(!TextUtils.isEmpty(strRoomId)) {
            trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, strRoomId, privateMapKey, ""); //字符形式的 roomId
        } else {
            trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, roomId, privateMapKey, ""); //整形形式的 roomId
        }
        // The listener must be registered before enterRoom so that onEnterRoom and later events
        // reach roomCallback.
        trtcListener = new TRTCCloudListenerImpl(mWXSDKInstance.getContext());
        trtcCloud = TRTCCloud.sharedInstance(mWXSDKInstance.getContext());
        trtcCloud.setListener(trtcListener);
        // Starts capturing the microphone and routes sound to the speaker before entering the
        // room.
        trtcCloud.startLocalAudio(2);
        trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        // The member list starts with the local user, and remote users are added and removed by
        // the listener. myuserid is what a kick command is compared against.
        UserList_live = new JSONArray();
        UserList_live.add(userId);
        myuserid = userId;
        trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        // Publishes the instance so the screen-capture methods, which read it from TRTCCloudClass,
        // can find it.
        TRTCCloudClass.setTrtcCloud(trtcCloud);
    }
    @JSMethod(uiThread = false)// 进入房间
    public void joinCaptureRoom(JSONObject opendata, JSCallback jsCallback) {
        // Same join as joinRoomData, but with no permission check, no local audio capture and no
        // speaker routing. It also does not update joinDataJson.
        roomCallback = jsCallback;
        /**
         * 必填参数 Start
         */
        Integer sdkAppId = getSdkAppId();
        Integer roomId = opendata.getIntValue("roomid");
        String userId = opendata.getString("userid");
        String userSig = opendata.getString("usersig");
        /**
         * 选填参数 Start
         */
        String strRoomId = opendata.getString("strRoomId");// 字符串形式的房间号
        String privateMapKey = opendata.getString("privateMapKey");// 房间签名，必须是在服务端生成
        if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(userSig) || (roomId< 1 && TextUtils.isEmpty(strRoomId))) {
            return;
        }
        isout = false;
        if(!TextUtils.isEmpty(strRoomId)) {
            trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, strRoomId, privateMapKey, ""); //字符形式的 roomId
        } else {
            trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, roomId, privateMapKey, ""); //整形形式的 roomId
        }
        trtcListener = new TRTCCloudListenerImpl(mWXSDKInstance.getContext());
        trtcCloud = TRTCCloud.sharedInstance(mWXSDKInstance.getContext());
        trtcCloud.setListener(trtcListener);
        trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        UserList_live = new JSONArray();
        UserList_live.add(userId);
        myuserid = userId;
        TRTCCloudClass.setTrtcCloud(trtcCloud);
    }

    //开启屏幕共享
    @JSMethod(uiThread = false)
    public void startScreenCapture(JSCallback jsCallback) {
        // The screen stream uses fixed settings: 1280x720 portrait, 10 fps, 1200 kbps, with
        // automatic resolution changes off.
        TRTCCloudDef.TRTCVideoEncParam encParams = new TRTCCloudDef.TRTCVideoEncParam();
        encParams.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720;
        encParams.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        encParams.videoFps = 10;
        encParams.enableAdjustRes = false;
        encParams.videoBitrate = 1200;  // kbps
        TRTCCloudDef.TRTCScreenShareParams params = new TRTCCloudDef.TRTCScreenShareParams();

        // Reads the instance published by a join, not the trtcCloud field, so it still works after
        // exitRoom has cleared that field.
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        if(null != trtcCloud) {
            // Registers jsCallback for screen events before starting. Code 0 is reported as soon
            // as the start call returns, and the actual start arrives later as code 101 through
            // the same callback.
            TRTCCloudClass.setCallback(jsCallback);
            trtcCloud.startScreenCapture(TRTCCloudDef.TRTC_VideoStreamTypeSub, encParams, params);
            JSONObject obj = new JSONObject();
            obj.put("code", 0);
            obj.put("msg", "ok");
            jsCallback.invoke(obj);
        } else {
            JSONObject obj = new JSONObject();
            obj.put("code", 102);
            obj.put("msg", "未加入房间，无法共享屏幕");
            jsCallback.invoke(obj);
        }
    }
    @JSMethod(uiThread = false)
    public void stopScreenCapture() {
        // Stop, pause and resume do nothing when no room has been joined and send no reply.
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        if(null != trtcCloud) {
            trtcCloud.stopScreenCapture();
        }
    }
    @JSMethod(uiThread = false)
    public void pauseScreenCapture() {
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        if(null != trtcCloud) {
            trtcCloud.pauseScreenCapture();
        }
    }
    @JSMethod(uiThread = false)
    public void resumeScreenCapture() {
        TRTCCloud trtcCloud = TRTCCloudClass.getTrtcCloud();
        if(null != trtcCloud) {
            trtcCloud.resumeScreenCapture();
        }
    }

    @JSMethod(uiThread = true)// 退出房间
    public void exitRoom() {
        // Only the field is cleared; the instance published to TRTCCloudClass stays. isout is
        // false here, so onExitRoom reports code 1.
        if (trtcCloud != null) {
            trtcCloud.exitRoom();
            trtcCloud = null;
        }
    }

    @JSMethod(uiThread = true)// 本地音频
    public void muteLocalAudio(JSONObject opendata, JSCallback jsCallback) {
        // A mute value of 0, or a missing one, starts microphone capture; any other value stops
        // it. Nothing is sent back when there is no room.
        int mute = opendata.getIntValue("mute");
        JSONObject object = new JSONObject();
        if (trtcCloud != null) {
            if(mute == 0) {
                trtcCloud.startLocalAudio(2);
                object.put("code", 0);
                object.put("msg", "本地音频已开启");
                jsCallback.invokeAndKeepAlive(object);
            } else {
                trtcCloud.stopLocalAudio();
                object.put("code", 1);
                object.put("msg", "本地音频已关闭");
                jsCallback.invokeAndKeepAlive(object);
            }
        }
    }

    @JSMethod(uiThread = true)//设置声音路由（扬声器或听筒）
    public void setAudioRoute(JSONObject opendata, JSCallback jsCallback) {
        // The route value goes to the SDK unchanged. The reply calls 0 the speaker and every other
        // value the earpiece.
        int route = opendata.getIntValue("route");
        JSONObject object = new JSONObject();
        if (trtcCloud != null) {
            if(route == 0) {
                trtcCloud.setAudioRoute(route);
                object.put("code", 0);
                object.put("msg", "已开启扬声器");
                jsCallback.invokeAndKeepAlive(object);
            } else {
                trtcCloud.setAudioRoute(route);
                object.put("code", 1);
                object.put("msg", "已开启听筒");
                jsCallback.invokeAndKeepAlive(object);
            }
        }
    }

    @JSMethod(uiThread = true)// 远程音频播放
    public void muteRemoteAudio(JSONObject opendata, JSCallback jsCallback) {
        String userId = opendata.getString("userid");
        // mute 0 passes true, which mutes. For example, {userid:"all", mute:0} calls
        // muteAllRemoteAudio(true), and {userid:"b", mute:1} calls muteRemoteAudio("b", false).
        int mute = opendata.getIntValue("mute");
        JSONObject object = new JSONObject();
        if(TextUtils.isEmpty(userId)) {
            return;
        }
        if (trtcCloud != null) {
            if(userId.equals("all")) {
                trtcCloud.muteAllRemoteAudio(mute == 0);//true：禁止所有人发言
                object.put("code", 0);
                object.put("msg", mute == 0 ? "禁止所有人发言": "开启所有人发言");
                jsCallback.invokeAndKeepAlive(object);
            } else {
                trtcCloud.muteRemoteAudio(userId, mute == 0);//true：禁止发言
                object.put("code", 1);
                object.put("msg", mute == 0 ? "禁止发言": "开启发言");
                jsCallback.invokeAndKeepAlive(object);
            }
        }
    }

    @JSMethod(uiThread = true)// 踢出用户
    public void removeUser(JSONObject opendata, JSCallback jsCallback) {
        String userId = opendata.getString("userid");
        JSONObject object = new JSONObject();
        if(TextUtils.isEmpty(userId)) {
            return;
        }
        if (trtcCloud != null) {
            // Sends custom command 2 carrying the target's user id as bytes, with the reliable
            // flag on and the ordered flag off. Each receiver compares the payload with its own id
            // in onRecvCustomCmdMsg. Success here only means the send call returned true.
            if(trtcCloud.sendCustomCmdMsg(2, userId.getBytes(), true, false)) {
                object.put("code", 0);
                object.put("msg", "踢出用户成功");
                jsCallback.invokeAndKeepAlive(object);
            } else {
                object.put("code", 1);
                object.put("msg", "踢出用户失败");
                jsCallback.invokeAndKeepAlive(object);
            }
        }
    }

    private String myuserid;
    // 权限
    private boolean checkAudioPermission() {
        // Microphone-only version of checkPermission, using request code 1006. Before Android M, a
        // failure is reported through roomCallback, which joinRoom sets just before calling this.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lackedPermission = new ArrayList<String>();

            if (!(ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.RECORD_AUDIO);
            }
            if (lackedPermission.size() != 0) {
                // 这个触发下面onRequestPermissionsResult这个回调
                ActivityCompat.requestPermissions( (Activity) mWXSDKInstance.getContext(),
                        new String[]{Manifest.permission.RECORD_AUDIO,}, 1006);
                return false;
            }
        } else {
            boolean checkVoice = CheckAudioPermission.isVoicePermission();
            if(!checkVoice) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", "-1");
                    jsonObject.put("msg", "请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用");
                } catch (Exception e) {}
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用", Toast.LENGTH_SHORT).show();
                roomCallback.invoke(jsonObject);
                return false;
            }
        }
        return true;
    }

    @JSMethod(uiThread = false)
    public boolean isFloatPermission() {
        return checkFloatPermission();
    }

    /**
     * 打开悬浮窗的权限设置的activity
     */
    @JSMethod(uiThread = false)
    public void openFloatSetting() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName()));
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * 检查后台执行权限是否开启
     * @param context
     * @return true 已开启权限  false 禁止
     */
    private boolean canBackgroundStart(Context context) {
        AppOpsManager ops = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        }
        try {
            Class clazz = ops.getClass();
            Method method = clazz.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int op = 10021;
            int result = (int) method.invoke(ops, op, android.os.Process.myUid(), context.getPackageName());
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }


    private boolean checkFloatPermission() {
        // Android M and later ask Settings.canDrawOverlays through reflection, and any exception
        // counts as not allowed. KitKat up to Lollipop use getAppOps, and older versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean result = false;
            try {
                Class clazz = Settings.class;
                Method canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (boolean) canDrawOverlays.invoke(null, mWXSDKInstance.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getAppOps(mWXSDKInstance.getContext());
        } else {
            return true;
        }
    }


    /**
     * Calls AppOpsManager.checkOp through reflection with a fixed op code, the calling uid and
     * this package. It returns true only for MODE_ALLOWED, and a missing service or method, or any
     * exception, gives false.
     */
    private boolean getAppOps(Context context) {
        try {
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            if (object == null) {
                return false;
            }
            Class localClass = object.getClass();
            Class[] arrayOfClass = new Class[3];
            arrayOfClass[0] = Integer.TYPE;
            arrayOfClass[1] = Integer.TYPE;
            arrayOfClass[2] = String.class;
            Method method = localClass.getMethod("checkOp", arrayOfClass);
            if (method == null) {
                return false;
            }
            Object[] arrayOfObject = new Object[3];
            arrayOfObject[0] = 24;
            arrayOfObject[1] = Binder.getCallingUid();
            arrayOfObject[2] = context.getPackageName();
            int m = (int) method.invoke(object, arrayOfObject);
            return m == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
        }
        return false;
    }

    @JSMethod(uiThread = false)
    public String getVersion() {
        return "2022-06-22 版本";
    }

    @Override
    public void onActivityPause() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = mWXSDKInstance.getContext();
            // On Android M and later, if the floating service reports it has started but overlays
            // are not allowed, the page is told with code -1.
            if (FloatingService.isStart &&
                    !Settings.canDrawOverlays(context)) {//没有打开"显示悬浮窗"权限
                //可以跳转到"显示悬浮窗"页面，让用户授权
                if (_jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("code", -1);
                    json.put("msg", "当前应用没有开启悬浮窗权限，无法使用悬浮窗功能，可以引导用户开通权限");
                    _jsCallback.invokeAndKeepAlive(json);
                }
            }
        }
    }

    @Override
    public void onActivityResume() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On resume, if FloatingService.isbackpage is set and overlays are still not allowed,
            // the page gets code -1. One second later the call page is reopened. intentParm must
            // already have been built by openCall.
            if (FloatingService.isbackpage &&
                    !checkFloatPermission()) {//没有打开"显示悬浮窗"权限
                if (_jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("code", -1);
                    json.put("msg", "当前应用没有开启悬浮窗权限，无法使用悬浮窗功能，可以引导用户开通权限");
                    _jsCallback.invokeAndKeepAlive(json);
                }
                // 延时重新打开通话页面
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The activity is chosen by the same rule as onJoinRoom, but a new Intent
                        // is used. Only "istask" is passed, not the call options.
                        Intent wIntent;
                        if (intentParm.getExtras().getInt("typenum") == 0) {
                            wIntent = new Intent(mWXSDKInstance.getContext(), TRTCMainActivity.class);
                        } else {
                            if (intentParm.getExtras().getInt("callType") == 3) {
                                wIntent = new Intent(mWXSDKInstance.getContext(), VoceCallActivity.class);//启用单人语音
                            } else {
                                wIntent = new Intent(mWXSDKInstance.getContext(), TRTCMainActivity_OneByOneVideo.class);//启用单人视频
                            }
                        }
                        wIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        wIntent.putExtra("istask", true);
                        mWXSDKInstance.getContext().startActivity(wIntent);

                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        // Dismisses the floating window through a local broadcast, then closes call pages through
        // the package-scoped broadcast. The joinRoom instance also leaves its room, though the
        // field is not cleared.
        LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));
        Intent intent = new Intent("trtc_close-" + mWXSDKInstance.getContext().getPackageName());
        intent.putExtra("state", "close");
        mWXSDKInstance.getContext().sendBroadcast(intent);
        if(trtcCloud != null) {
            trtcCloud.exitRoom();
        }
    }

    /**
     * Receives SDK events for the joinRoom path. Room events go to roomCallback and screen-share
     * events go to the callback in TRTCCloudClass. The constructor ignores its context, and the
     * render callback is empty.
     */
    class TRTCCloudListenerImpl extends TRTCCloudListener implements TRTCCloudListener.TRTCVideoRenderListener {
        public TRTCCloudListenerImpl(Context context) {}

        // 进入房间
        @Override
        public void onEnterRoom(long elapsed) {
            // Sends code 0 without checking elapsed, which is only logged.
            Log.i(TAG,"加入房间:elapsed===" + elapsed);
            JSONObject object = new JSONObject();

            object.put("code", 0);
            object.put("msg", "进入房间成功");
            roomCallback.invokeAndKeepAlive(object);

        }

        // 房间退出
        @Override
        public void onExitRoom(int reason) {
            Log.i(TAG,"离开房间:elapsed===" + reason);
            // isout was set by onRecvCustomCmdMsg just before it called exitRoom, so a kick
            // reports code 3. An exit through exitRoom reports code 1, and reason is only logged.
            if(isout) {
                JSONObject object = new JSONObject();

                object.put("code", 3);
                object.put("msg", "被踢出房间");
                roomCallback.invokeAndKeepAlive(object);
            } else {
                JSONObject object = new JSONObject();

                object.put("code", 1);
                object.put("msg", "离开房间成功");
                roomCallback.invokeAndKeepAlive(object);
            }
        }

        // 错误
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.i(TAG,"错误:errCode===" + errCode + "====" + errMsg);
            JSONObject object = new JSONObject();
            // Three SDK error codes get fixed messages: service suspended for unpaid balance, room
            // does not exist, and signature error. Any other code passes the SDK's errMsg through.
            // All of them use code 2 and include errCode.
            if(errCode == -100013) {
                object.put("code", 2);
                object.put("msg", "错误原因");
                object.put("errCode", errCode);
                object.put("errMsg", "欠费导致服务暂停");
                roomCallback.invokeAndKeepAlive(object);
            } else if(errCode == -102005) {
                object.put("code", 2);
                object.put("msg", "错误原因");
                object.put("errCode", errCode);
                object.put("errMsg", "房间不存在");
                roomCallback.invokeAndKeepAlive(object);
            }else if(errCode == -102003) {
                object.put("code", 2);
                object.put("msg", "错误原因");
                object.put("errCode", errCode);
                object.put("errMsg", "签名错误");
                roomCallback.invokeAndKeepAlive(object);
            } else {
                object.put("code", 2);
                object.put("msg", "错误原因");
                object.put("errCode", errCode);
                object.put("errMsg", errMsg);
                roomCallback.invokeAndKeepAlive(object);
            }
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            Log.i(TAG, "sdk callback onWarning");
        }

        public void onFirstVideoFrame(String userId, int width, int height) {}

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {}

        @Override
        public void onConnectOtherRoom(String userID, int errCode, String errMsg) {}

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {}

        @Override
        public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) { }

        @Override
        public void onStatistics(TRTCStatistics statistics) { }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {}

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // The list already holds the local user. For example, local "a" followed by remote "b"
            // sends code 101 with list ["a","b"]. A repeated join appends the id again.
            UserList_live.add(userId);
            JSONObject object = new JSONObject();
            object.put("code", 101);
            object.put("msg", "有用户加入房间");
            object.put("newsUserid", userId);
            object.put("list", UserList_live);
            roomCallback.invokeAndKeepAlive(object);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // JSONArray removes only the first matching id, and the remaining list is sent with
            // code 102.
            UserList_live.remove(userId);
            JSONObject object = new JSONObject();
            object.put("code", 102);
            object.put("msg", "有用户离开房间");
            object.put("outUserid", userId);
            object.put("list", UserList_live);
            roomCallback.invokeAndKeepAlive(object);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            // Main video availability of a remote user is reported as code 104.
            Log.e("SubStreamAvailable", "===开启屏幕共享后==0=");
            JSONObject object = new JSONObject();
            object.put("code", 104);
            object.put("msg", "对方"+(available ? "开启" : "关闭")+"了屏幕共享");
            object.put("outUserid", userId);
            object.put("available", available);
            roomCallback.invokeAndKeepAlive(object);
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            // Sub-stream (screen share) availability is sent as code 105 both to roomCallback and
            // to the screen-share callback, if registered.
            Log.e("SubStreamAvailable", "===开启屏幕共享后==1=");
            JSONObject object = new JSONObject();
            object.put("code", 105);
            object.put("msg", "对方"+(available ? "开启" : "关闭")+"了屏幕共享");
            object.put("outUserid", userId);
            object.put("available", available);
            roomCallback.invokeAndKeepAlive(object);

            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                callback.invokeAndKeepAlive(object);
            }
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            // Code 103 with the remote user's id and whether their audio is available.
            JSONObject object = new JSONObject();
            object.put("code", 103);
            object.put("msg", available ? "本地音频已开启" : "本地音频已关闭");
            object.put("available", available);
            object.put("userid", userId);
            roomCallback.invokeAndKeepAlive(object);
        }

        @Override
        public void onStartPublishCDNStream(int err, String errMsg) {}

        @Override
        public void onStopPublishCDNStream(int err, String errMsg) {}

        public void onScreenCaptureStarted() {
            // Screen-capture states go only to the callback registered by startScreenCapture: 101
            // started, 102 paused, 103 resumed, 104 stopped. These numbers mean different things
            // on roomCallback.
            Log.e("TRTCCloudListener", "==开始分享屏幕=");
            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 101);
                object.put("msg", "屏幕分享开启");
                callback.invokeAndKeepAlive(object);
            }
        }

        public void onScreenCapturePaused() {
            Log.e("TRTCCloudListener", "==暂停分享屏幕=");
            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 102);
                object.put("msg", "屏幕分享暂停");
                callback.invokeAndKeepAlive(object);
            }
        }

        public void onScreenCaptureResumed() {
            Log.e("TRTCCloudListener", "==恢复分享屏幕=");
            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 103);
                object.put("msg", "屏幕分享恢复");
                callback.invokeAndKeepAlive(object);
            }
        }

        public void onScreenCaptureStopped(int reason) {
            Log.e("TRTCCloudListener", "==停止分享屏幕=");
            JSCallback callback = TRTCCloudClass.getCallback();
            if (callback != null) {
                JSONObject object = new JSONObject();
                object.put("code", 104);
                object.put("msg", "屏幕分享停止");
                callback.invokeAndKeepAlive(object);
            }
        }

        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            // The command id is not checked, so any custom command whose payload equals this
            // user's id or "all" makes this client leave. isout must be set before exitRoom so
            // onExitRoom reports a kick. Clearing the field makes repeated commands have no
            // effect.
            String msg = new String(message);
            if(myuserid.equals(msg)) {
                if(trtcCloud != null) {
                    isout = true;
                    trtcCloud.exitRoom();
                    trtcCloud = null;
                }
            }
            if(msg.equals("all")) {
                if(trtcCloud != null) {
                    isout = true;
                    trtcCloud.exitRoom();
                    trtcCloud = null;
                }
            }
            Log.i(TAG, "接收自定义消息===" + userId + "==msg==" + msg);
        }
    }
}
