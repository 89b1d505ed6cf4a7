/*
 * Runs a full-screen voice call screen that can show over the lock screen, for both outgoing and
 * incoming calls, and drives the call only by sending intents with a "toType" extra to
 * VoiceService. Launch extras are kept in the static saveIntent, so an "istask" relaunch can
 * rebuild the same call. The static isjoin, rightState and leftState carry the join, route and
 * mute state across instances. One receiver turns the service's broadcasts into UI changes: remote
 * join, remote leave, close, timer ticks and errors. Hang-up and time-out report code 1 through
 * Plug.setReturn, and reject reports 9.
 */
package com.quanovex.uni_tencent_call;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class VoceCallActivity extends Activity implements View.OnClickListener {
    /**
     * Static so that it outlives the activity. userJoin sets it to true as its last step. It is
     * cleared by a non-task launch or a remote leave, is passed to the floating view, and is
     * checked on a relaunch to decide whether to rebuild the in-call controls.
     */
    public static boolean isjoin = false;
    private static final String TAG = VoceCallActivity.class.getSimpleName();
    /**
     * Set by enterRoom from callType, where only callType 1 turns it on. While it is false, the
     * right button toggles the audio route; while it is true, the right button calls
     * onRightButtonClick instead.
     */
    protected boolean bEnableVideo = true;
    /**
     * Mirrored into the static rightState on every toggle, so that a relaunch can restore the same
     * route.
     */
    protected boolean isRoute = true;//默认耳机模式
    protected boolean ismute = false;//默认取消静音
    private boolean isAudioType = false;//判断是否是语音模式
    private RelativeLayout user_join_call;//等待用户接听
    private EditText etRoomId;
    private EditText etUserId;
    private ImageView ivShowMode;
    private ImageView ivBeauty;
    private ImageView ivLog;
    private ImageView ivVoice;
    private ImageView ivCamera;
    private ImageView ivVideo;
    private TextView tvRoomId;
    /**
     * Read from the "sdkAppId" extra in setUI, where a missing extra gives 0. The value -1 only
     * lasts until setUI runs.
     */
    private int mSdkAppId = -1;
    private UserStateReceiver userStateReceiver;
    private String username, avatar, promptText, minWinText;
    private String myname, myavatar;
    protected int callType = 0;
    protected TextView user_tab_voice_icon_tit, user_tab_voice_title, user_close_tit, user_tab_video_tit;
    protected ImageView user_tab_video, floatingDialog, user_tab_voice_icon;
    private RoundedImageView user_avatar;//头像 圆形
    private TextView user_name;
    /**
     * True when the activity is being left on purpose (hang-up, reject, remote leave, close
     * broadcast or the floating button). onPause then neither sets FloatingService.isbackpage nor
     * shows the floating view. onResume clears it again.
     */
    private boolean isretclose = false;//是否点击时，直接隐藏
    /**
     * When 0, the floating button is shown, the floating view appears on pause and it is dismissed
     * on resume. Any other value disables all three.
     */
    private int isshowFloat = 0;//是否控制首选配置
    private int isorientation = 0;//是否控制横向
    private int minImageMode = 0, maxImageMode = 0;//主叫和被叫头像切换，0直角，1圆角
    /**
     * Call limit in seconds, checked against each timer tick in setTimeShow. A value of 0 or less
     * means there is no limit.
     */
    private int endTime;

    TextView waitText;
    /**
     * Parsed once in setUI. The keys read are cancelText, hangUpText, leftButtonText and
     * rightButtonText, and initView reads cancelText without a null check, so the "btuText" extra
     * has to be present.
     */
    protected JSONObject btuText;//锁屏上，挂断，接听，拒绝的文本和背景色
    /**
     * Comes from the "isCall" extra. It stays true only while the incoming screen with accept and
     * reject is shown, and either button clears it.
     */
    private boolean iscallPageState = false;//是否是呼入，页面半透明那个

    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;
    private boolean isLocked = false; // 是否锁屏状态
    private KeyguardManager.KeyguardLock lock;
    /**
     * Static copies of the route (right) and mute (left) choices that userJoin restores when isnew
     * is false.
     */
    private static boolean rightState, leftState;
    private int typenum = 1;
    /**
     * Static and reused as the intent sent to VoiceService, so extras added to it later, such as
     * "toType" and "isCall" false on accept, are also seen by a relaunch.
     */
    protected static Intent saveIntent;
    /**
     * Becomes false only for an "istask" relaunch, which then skips the join requests and restores
     * the saved state instead.
     */
    private boolean isnew = true;
    TextView user_tab_call_time;
    TextView textview_wting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//防止系统待机
        // This has to run before setContentView at the end of onCreate, because the framework
        // rejects window feature requests made after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together these flags turn the screen on and place the window above the keyguard, so that
        // a call can appear on a locked device.
        getWindow().addFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                | (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                | (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                | (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // First tries a vendor display-cutout flag, then lets the layout extend past the
            // screen bounds, under the system bars.
            setFullScreenWindowLayoutInDisplayCutout(getWindow());
            // 布局不受屏幕边界限制
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // The keyguard is disabled first, and re-enabled in onDestroy. isLocked records whether
        // input was still restricted afterwards, and onPause uses it to skip the floating view.
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        lock = mKeyguardManager.newKeyguardLock("1");
        lock.disableKeyguard(); // 解锁
        isLocked = mKeyguardManager.inKeyguardRestrictedInputMode(); // 查看是否锁屏
        setContentView(R.layout.main_activity_call);
        setUI();
    }

    private void setUI() {
        // An "istask" relaunch reuses the static saveIntent from the earlier launch instead of the
        // incoming intent, so it relies on a non-task launch having run first in this process.
        // Only a non-task launch resets isjoin, and the route and mute kept for a relaunch.
        boolean istask = getIntent().getBooleanExtra("istask", false);
        if (istask) {
            isnew = false;
        } else {
            isjoin = false;
            saveIntent = getIntent();
            // Seeds the saved route from isAudioType, the same flag that userJoin uses to pick the
            // route for a new call. Mute always starts off.
            rightState = saveIntent.getBooleanExtra("isAudioType", false);
            leftState = false;
        }

        // Any extra that is missing reads as 0 for ints, false for booleans and null for strings.
        mSdkAppId = saveIntent.getIntExtra("sdkAppId", 0);
        int roomId = saveIntent.getIntExtra("roomId", 0);
        String userId = saveIntent.getStringExtra("userId");
        String userSig = saveIntent.getStringExtra("userSig");
        username = saveIntent.getStringExtra("username");
        avatar = saveIntent.getStringExtra("avatar");
        myname = saveIntent.getStringExtra("myname");
        myavatar = saveIntent.getStringExtra("myavatar");
        typenum = saveIntent.getIntExtra("typenum", 1);
        callType = saveIntent.getIntExtra("callType", 0);
        btuText = JSONObject.parseObject(saveIntent.getStringExtra("btuText"));
        isAudioType = saveIntent.getBooleanExtra("isAudioType", false);
        isshowFloat = saveIntent.getIntExtra("isshowFloat", 0);
        isorientation = saveIntent.getIntExtra("isorientation", 0);
        minImageMode = saveIntent.getIntExtra("minImageMode", 0);
        maxImageMode = saveIntent.getIntExtra("maxImageMode", 0);
        iscallPageState = saveIntent.getBooleanExtra("isCall", false);
        minWinText = saveIntent.getStringExtra("minWinText");
        endTime = saveIntent.getIntExtra("endTime", 0);

        LinearLayout onebyonelinearLayout = findViewById(R.id.onebyonelinearLayout);
        onebyonelinearLayout.setVisibility(View.VISIBLE);
        RoundedImageView user_avatar = findViewById(R.id.user_avatar);
        // With maxImageMode 1, the large avatar is rounded with a radius of 90dp, converted
        // through dip2px. Otherwise it keeps the layout's corners.
        if (maxImageMode == 1) {
            user_avatar.setCornerRadius(dip2px(90));
        }
        TextView textview_userid = findViewById(R.id.textview_userid);

        textview_wting = findViewById(R.id.textview_wting);

        textview_userid.setText(username);
        // The image is only loaded when avatar is non-empty; otherwise the layout's default image
        // stays.
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(VoceCallActivity.this).load(avatar).centerCrop().into(user_avatar);
        }
        promptText = saveIntent.getStringExtra("prompt");
        textview_wting.setText(saveIntent.getStringExtra("wait"));


        initView();
        // There are three paths. A new outgoing call with no floating service running sets the
        // video flag and asks to join. A new incoming call asks to join with "isCall" still true
        // but leaves enterRoom until accept. A relaunch sends nothing here.
        if (!iscallPageState && !FloatingService.isStart && isnew) {//启动后
            enterRoom();
            // saveIntent itself is retargeted to VoiceService, so the service receives every
            // launch extra plus "toType".
            saveIntent.putExtra("toType", "join");
            saveIntent.setClass(VoceCallActivity.this, VoiceService.class);
            startService(saveIntent);
        } else if (iscallPageState && isnew) {
            saveIntent.putExtra("toType", "join");
            saveIntent.setClass(VoceCallActivity.this, VoiceService.class);
            startService(saveIntent);

        }
        ivCamera.setVisibility(View.GONE);
        // A relaunch of a call that had already joined rebuilds the in-call controls and resends
        // the saved route and mute to the service.
        if (!isnew && isjoin) {
            enterRoom();
            userJoin();
        }
    }

    /**
     * Maps callType to bEnableVideo: 1 turns video on, while 0, 2 and 3 turn it off, and 2 and 3
     * also hide the mask title. Any other value leaves bEnableVideo unchanged, which is true by
     * default. It only sets local state and never contacts the service.
     */
    protected void enterRoom() {
        if (callType == 0) {
            bEnableVideo = false;
        } else if (callType == 1) {
            bEnableVideo = true;
        } else if (callType == 2) {
            user_tab_voice_title.setVisibility(View.GONE);
            bEnableVideo = false;
        } else if (callType == 3) {
            user_tab_voice_title.setVisibility(View.GONE);
            ivCamera.setVisibility(View.GONE);
            bEnableVideo = false;
        }
    }

    /**
     * Binds the controls, wires the buttons and registers the state receiver. When the call is
     * incoming, it then switches the bottom bar to reject and accept.
     */
    private void initView() {
        ivShowMode = findViewById(R.id.iv_show_mode);
        ivShowMode.setOnClickListener(this);
        ivBeauty = findViewById(R.id.iv_beauty);
        ivLog = findViewById(R.id.iv_log);
        ivVoice = findViewById(R.id.iv_mic);
        ivCamera = findViewById(R.id.user_tab_voice);
        ivVideo = findViewById(R.id.iv_more);
        etRoomId = findViewById(R.id.edit_room_id);
        etUserId = findViewById(R.id.edit_user_id);
        user_tab_voice_title = findViewById(R.id.user_tab_voice_title);
        user_tab_voice_icon_tit = findViewById(R.id.user_tab_voice_icon_tit);
        user_close_tit = findViewById(R.id.user_close_tit);
        user_tab_video_tit = findViewById(R.id.user_tab_video_tit);
        user_tab_voice_icon = findViewById(R.id.user_tab_voice_icon);
        user_tab_video = findViewById(R.id.user_tab_video);
        user_name = findViewById(R.id.user_name);
        user_avatar = findViewById(R.id.user_avatar_icon);
        waitText = findViewById(R.id.waitText);
        // With minImageMode 1, the small avatar gets a 55dp radius.
        if (minImageMode == 1) {
            user_avatar.setCornerRadius(dip2px(55));
        }
        user_tab_call_time = findViewById(R.id.user_tab_call_time);

        floatingDialog = findViewById(R.id.floatingDialog);
        if (isshowFloat == 0) {
            floatingDialog.setVisibility(View.VISIBLE);
        } else {
            floatingDialog.setVisibility(View.GONE);
        }
        floatingDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set first so that the onPause triggered by moveTaskToBack neither marks the page
                // as backgrounded nor sends a second floating request.
                isretclose = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkFloatPermission(VoceCallActivity.this)) {
                        // Without overlay permission, this only opens the system overlay settings
                        // page for this package, and the call screen stays in front.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 10012);
                    } else {
                        showFloatingView();//显示悬浮
                        moveTaskToBack(true);//activity 移动到后台，相当于按了 HOME
                    }
                } else {
                    showFloatingView();//显示悬浮
                    moveTaskToBack(true);//activity 移动到后台，相当于按了 HOME
                }
            }
        });
        // The small name, avatar and wait text start hidden; only the name text is filled here.
        user_name.setVisibility(View.GONE);
        user_avatar.setVisibility(View.GONE);
        waitText.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(username)) {
            user_name.setText(username);
        }

        // While the call is waiting, the close button shows cancelText; userJoin later replaces it
        // with hangUpText.
        user_close_tit.setText(btuText.getString("cancelText"));//"挂断"
        //等待接听父布局
        user_join_call = findViewById(R.id.user_join_call);

        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.user_tab_voice).setOnClickListener(this);
        findViewById(R.id.rtc_double_room_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button only asks the service to exit. Unlike user_close, it neither
                // reports through Plug nor finishes the activity.
                FloatingService.isbackpage = false;
                exitRoom();
            }
        });
        //左边按钮的点击事件，挂断或拒绝
        findViewById(R.id.user_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatingService.isbackpage = false;
                isretclose = true;
                exitRoom();
                // Reports hang-up as code 1 together with the elapsed-time text currently shown.
                Plug.setReturn(1,user_tab_call_time.getText().toString(),null);//挂断返回1
                finish();//关闭页面
            }
        });
        //右边按钮的点击事件 接听或语音开关
        user_tab_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accept hides the accept and reject buttons, shows hang-up, then runs enterRoom
                // and asks the service to join with "isbtu" true.
                if (iscallPageState) {
                    iscallPageState = false;
                    user_tab_voice_icon.setVisibility(View.INVISIBLE);//隐藏拒绝按钮
                    user_tab_voice_icon_tit.setVisibility(View.INVISIBLE);//隐藏拒绝按钮标题
                    user_tab_video.setVisibility(View.INVISIBLE);//隐藏接听按钮
                    user_tab_video_tit.setVisibility(View.INVISIBLE);//隐藏接听按钮标题
                    findViewById(R.id.user_close).setVisibility(View.VISIBLE);//显示挂断按钮
                    user_close_tit.setVisibility(View.VISIBLE);//显示挂断按钮标题
                    if (!iscallPageState) {
                        //加入房间
                        enterRoom();
                        // intent is the same object as saveIntent, so setting "isCall" false here
                        // also makes a later relaunch build the in-call screen rather than the
                        // incoming one.
                        Intent intent = saveIntent;
                        intent.putExtra("toType", "join");
                        intent.putExtra("isCall", false);
                        intent.putExtra("isbtu", true);
                        saveIntent.putExtra("isCall", false);
                        intent.setClass(VoceCallActivity.this, VoiceService.class);
                        startService(intent);
                    }
                    return;
                }
                // Outside the incoming screen, this button only switches the audio route for
                // audio-only calls. isRoute false sends route true. rightState keeps the choice
                // for a relaunch.
                if (!bEnableVideo) {
                    isRoute = !isRoute;
                    rightState = isRoute;
                    if (!isRoute) {
                        user_tab_video.setImageResource(R.drawable.bq3);//切换听筒
                        enableAudioHandFree(true);
                    } else {
                        user_tab_video.setImageResource(R.drawable.bq4);//切换扬声器
                        enableAudioHandFree(false);
                    }
                } else {
                    // For video calls the right button is handed to the hook, which does nothing
                    // in this class.
                    onRightButtonClick();
                }


            }
        });
        //语音麦克风开关
        user_tab_voice_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the incoming screen this is reject, reported with code 9. Otherwise it
                // toggles mute for callType 3, or where the video page's onLeftButtonClick leaves
                // it to mute, and leftState keeps the choice for a relaunch.
                if (iscallPageState) {
                    iscallPageState = false;
                    isretclose = true;
                    exitRoom();
                    // Reports reject as code 9 together with the time text.
                    Plug.setReturn(9,user_tab_call_time.getText().toString(),null);//拒绝返回
                    finish();//关闭页面
                    return;
                }
                // callType 3 always toggles mute, without asking the hook.
                if (callType == 3 || !onLeftButtonClick()) {
                    ismute = !ismute;//mute 静音
                    leftState = ismute;
                    user_tab_voice_icon.setImageResource(ismute ? R.drawable.bqc : R.drawable.bqd);//切换状态

                    // A fresh intent is used, so only the mute flag reaches the service and
                    // saveIntent is left untouched.
                    Intent intent = new Intent();
                    intent.putExtra("toType", "muteLocalAudio");
                    intent.putExtra("mute", ismute);//是否静音
                    intent.setClass(VoceCallActivity.this, VoiceService.class);
                    startService(intent);
                }
            }
        });


        // One receiver serves both actions. Its two registrations are removed together by the
        // single unregisterReceiver in onDestroy.
        userStateReceiver = new UserStateReceiver();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("CallState-" + getPackageName());
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(this, userStateReceiver, intentfilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentCloseFilter = new IntentFilter();
        intentCloseFilter.addAction("trtc_close-" + getPackageName());
        ContextCompat.registerReceiver(this, userStateReceiver, intentCloseFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //呼入的时候半透明页面那是
        if (iscallPageState) {
            // Both labels are read here because the incoming screen relabels both buttons.
            String leftButtonText = btuText.getString("leftButtonText");
            String rightButtonText = btuText.getString("rightButtonText");
            //显示拒绝按钮
            user_tab_voice_icon.setVisibility(View.VISIBLE);
            user_tab_voice_icon.setImageResource(R.drawable.bc6);
            //显示拒绝按钮标题
            user_tab_voice_icon_tit.setVisibility(View.VISIBLE);
            // A label only splits when its first "|" sits at index 2 or later and it has exactly
            // three parts. For example, "Mute|Video|Reject" has its first "|" at 5 and splits into
            // 3 parts, so the label becomes "Reject". Any other form falls back to the default
            // text.
            if (leftButtonText.indexOf("|") > 1) {
                String[] btnAry = leftButtonText.split("\\|");
                if (btnAry.length == 3) {
                    user_tab_voice_icon_tit.setText(btnAry[2]);
                } else {
                    //拒绝
                    user_tab_voice_icon_tit.setText("拒绝");
                }
            } else {
                user_tab_voice_icon_tit.setText("拒绝");
            }
            // 隐藏取消按钮
            findViewById(R.id.user_close).setVisibility(View.INVISIBLE);
            user_close_tit.setVisibility(View.INVISIBLE);//取消按钮的文本
            ivCamera.setVisibility(View.GONE);//无切换摄像头
            //等待接听父布局
            user_join_call.setVisibility(View.GONE);//隐藏接听等待页面
            //显示接听按钮
            user_tab_video.setVisibility(View.VISIBLE);
            user_tab_video.setImageResource(R.drawable.b8f);
            //显示接听按钮标题
            user_tab_video_tit.setVisibility(View.VISIBLE);
            // The same rule applies to the accept label, using the third part of rightButtonText.
            if (rightButtonText.indexOf("|") > 1) {
                String[] btnAry = rightButtonText.split("\\|");
                if (btnAry.length == 3) {
                    user_tab_video_tit.setText(btnAry[2]);
                } else {
                    //接听
                    user_tab_video_tit.setText("接听");
                }
            } else {
                user_tab_video_tit.setText("接听");
            }

            // The caller name and wait text are written again, taken from the saved launch intent.
            TextView textview_userid = findViewById(R.id.textview_userid);
            textview_userid.setText(username);
            TextView textview_wting = findViewById(R.id.textview_wting);
            textview_wting.setText(saveIntent.getStringExtra("wait"));
        }
    }

    // 视频通话页面：左边按钮切换语音/视频，返回 false 时静音；右边按钮在视频时切换摄像头
    protected boolean onLeftButtonClick() {
        // Returning false here hands the left button to the mute toggle.
        return false;
    }

    protected void onRightButtonClick() {
    }

    /**
     * Only sends the exit request. Callers that also want to close the screen call finish
     * themselves.
     */
    private void exitRoom() {
        Intent intent = new Intent();
        intent.putExtra("toType", "exitRoom");
        intent.setClass(VoceCallActivity.this, VoiceService.class);
        startService(intent);
    }

    /**
     * Does nothing without overlay permission. The runtime class name goes along as "page", so the
     * floating view is tied to the activity class actually running, together with its time, join
     * state and incoming flag.
     */
    private void showFloatingView() {
        if (!checkFloatPermission(this)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("toType", "showFloatingView");
        intent.putExtra("iscallPageState", iscallPageState);
        intent.putExtra("time", user_tab_call_time.getText().toString());
        intent.putExtra("isjoin", isjoin);
        intent.putExtra("minWinText", minWinText);
        intent.putExtra("page", getClass().getName());
        intent.setClass(VoceCallActivity.this, VoiceService.class);
        startService(intent);
    }

    private void dismissFloatingView() {
        Intent intent = new Intent();
        intent.putExtra("toType", "dismissFloatingView");
        intent.setClass(VoceCallActivity.this, VoiceService.class);
        startService(intent);
    }

    /**
     * The route value is passed through unchanged, and callers pass the inverse of isRoute.
     */
    private void enableAudioHandFree(boolean state) {
        Intent intent = new Intent();
        intent.putExtra("toType", "setAudioRoute");
        intent.putExtra("route", state);
        intent.setClass(VoceCallActivity.this, VoiceService.class);
        startService(intent);
    }

    /**
     * The confirm, cancel, user_tab_voice and show-mode views are wired to this listener, so their
     * clicks do nothing.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Returns true before M or once RECORD_AUDIO is granted. Otherwise it may show a rationale
     * toast, requests the permission with code 1005 and returns false. In this file it is reached
     * only from onRequestPermissionsResult, so every denial asks again.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(getApplicationContext(), "允许使用录音权限才能正常使用麦克风", Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 1005);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "===回到/处于后台显示===");
        // Any pause that was not marked on purpose counts as going to the background.
        if (!isretclose) {
            FloatingService.isbackpage = true;
        }
        // The floating view is skipped when the device was locked at creation, as recorded by
        // isLocked.
        if (!isretclose && isshowFloat == 0 && !isLocked) {//在后台显示悬浮
            showFloatingView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "===销毁页面===");
        // Removes both action registrations. reenableKeyguard then undoes the disableKeyguard from
        // onCreate.
        unregisterReceiver(userStateReceiver);
        lock.reenableKeyguard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so it cannot close the call screen; leaving goes through the on-screen
        // buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Counts only RECORD_AUDIO grants, so any other permission in the result counts as a
        // denial. One granted result gives 1 == 1 and enters the room. An empty result, as from a
        // cancelled request, gives 0 == 0 and enters the room as well.
        int grantedCount = 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (permissions[i].equals(android.Manifest.permission.RECORD_AUDIO)
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedCount++;
            }
        }
        if (grantedCount == grantResults.length) {
            enterRoom();
        } else {
            checkPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "===回到前台显示===");
        // Returning to the front clears the on-purpose flag, so the next pause counts as
        // backgrounding again.
        isretclose = false;
        FloatingService.isbackpage = false;
        if (isshowFloat == 0) {
            dismissFloatingView();
        }
    }

    class UserStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dispatched on its "state" extra, whichever of the two actions it
            // arrived on.
            String state = intent.getStringExtra("state");
            if (state.equals("onRemoteUserEnterRoom")) {//用户加入房间
                userJoin();
            } else if (state.equals("onRemoteUserLeaveRoom")) {//用户退出
                // A remote leave closes the screen without exitRoom and without a Plug report.
                isjoin = false;
                isretclose = true;
                finish();//关闭页面
            } else if (state.equals("onRecvCustomCmdMsg")) {//计时
                String msg = intent.getStringExtra("msg");
                // Each timer message goes through setTimeShow, which may end the call.
                setTimeShow(msg);//文字显示

            } else if (state.equals("onError")) {//异常提示
                int errCode = intent.getIntExtra("errCode", 0);
                String errMsg = intent.getStringExtra("errMsg");
                if (errCode == -100013) {
                    Toast.makeText(VoceCallActivity.this, "欠费导致服务暂停", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102005) { //-102005	房间不存在
                    Toast.makeText(VoceCallActivity.this, "房间不存在", Toast.LENGTH_SHORT).show();
                } else if (errCode == -102003) { //	-102003 签名错误
                    Toast.makeText(VoceCallActivity.this, "签名错误", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(VoceCallActivity.this, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_SHORT).show();
                }
                // Three known codes get fixed messages, and every other code shows its own message
                // and number. Only -3301 also asks the service to exit, and no error closes the
                // screen.
                if (errCode == -3301) {
                    exitRoom();
                }
            } else if (state.equals("close")) {//关闭当前窗口
                // A close broadcast finishes the screen as a deliberate exit, so no floating view
                // appears.
                isretclose = true;
                finish();//关闭页面
            } else if (state.equals("tip")) {//系统提示
                String msg = intent.getStringExtra("msg");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VoceCallActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }

    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 90dp at density 2.75
     * gives 247.5 + 0.5 = 248.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        try {
            // The vendor class is looked up by name. Where it does not exist, the exception is
            // swallowed and the window is left unchanged.
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
        }
    }

    /**
     * From M onward, Settings.canDrawOverlays is called through reflection and any failure counts
     * as false. From KitKat up to M, the app-ops check is used. Older releases always return true.
     */
    private boolean checkFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean result = false;
            try {
                Class clazz = Settings.class;
                Method canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (boolean) canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //AppOpsManager Added in API level 19
            return getAppOps(context);
        } else {
            return true;
        }
    }

    /**
     * Calls checkOp through reflection with the op number, this caller's uid and the package name,
     * and returns true only for MODE_ALLOWED. A missing service, a missing method or any exception
     * gives false.
     */
    private static boolean getAppOps(Context context) {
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
            Object[] arrayOfObject1 = new Object[3];
            arrayOfObject1[0] = 24;
            arrayOfObject1[1] = Binder.getCallingUid();
            arrayOfObject1[2] = context.getPackageName();
            int m = (Integer) method.invoke(object, arrayOfObject1);
            return m == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Switches from the waiting view to the in-call controls and labels them. When isnew is true
     * it applies the default route; when isnew is false it restores the saved route and mute.
     */
    protected void userJoin() {
        textview_wting.setText(promptText);
        ivCamera.setVisibility(View.GONE);//不显示切换摄像头
        user_tab_voice_title.setVisibility(View.GONE);// 隐藏遮罩层

        user_join_call.setVisibility(View.GONE);//隐藏接听等待页面
        user_tab_voice_icon.setVisibility(View.VISIBLE);///显示控制按拒接按钮
        user_tab_video.setVisibility(View.VISIBLE);///显示t接听按钮
        user_tab_voice_icon_tit.setVisibility(View.VISIBLE);///显示控制按拒接按钮
        user_tab_video_tit.setVisibility(View.VISIBLE);///显示t接听按钮
        user_close_tit.setText(btuText.getString("hangUpText"));//挂断文本
        Log.e(TAG, "===bEnableVideo===" + bEnableVideo + "==" + callType);
        // Only audio calls relabel the buttons here; a video call keeps the labels already set.
        if (!bEnableVideo) {
            String leftButtonText = btuText.getString("leftButtonText");
            if (callType == 3) {
                user_tab_voice_icon_tit.setText(leftButtonText);
                user_tab_voice_icon.setImageResource(R.drawable.bqd);
            } else {
                //刷新文本
                if (leftButtonText.indexOf("|") > 1) {
                    String[] btnAry = leftButtonText.split("\\|");
                    // Inside this branch bEnableVideo is false, so the second part is used. For
                    // example, "Voice|Video" shows "Video" with the video icon.
                    user_tab_voice_icon_tit.setText(bEnableVideo ? btnAry[0] : btnAry[1]);
                } else {
                    user_tab_voice_icon_tit.setText(leftButtonText);
                }
                user_tab_voice_icon.setImageResource(bEnableVideo ? R.drawable.tab_voice : R.drawable.tab_video_icon);
            }
            // The right label takes rightButtonText whole, without splitting.
            user_tab_video_tit.setText(btuText.getString("rightButtonText"));//刷新文本
        }

        // A new call picks the route from isAudioType. A relaunch restores the route and mute
        // state from the static rightState and leftState, then resends both to VoiceService,
        // because the rebuilt activity starts from defaults.
        if (isnew) {
            if (!isAudioType) {
                isRoute = false;//默认听筒模式接听
                user_tab_video.setImageResource(R.drawable.bq3);//切换听筒
                enableAudioHandFree(true);
            } else {
                isRoute = true;//默认扬声器模式接听
                user_tab_video.setImageResource(R.drawable.bq4);//切换扬声器
                enableAudioHandFree(false);
            }
        } else {
            if (rightState) {
                isRoute = true;
                user_tab_video.setImageResource(R.drawable.bq4);//切换扬声器
            } else {
                isRoute = false;
                user_tab_video.setImageResource(R.drawable.bq3);//切换听筒
            }
            enableAudioHandFree(!isRoute);

            if (leftState) {
                ismute = true;
                user_tab_voice_icon.setImageResource(R.drawable.bqc);//切换状态
            } else {
                ismute = false;
                user_tab_voice_icon.setImageResource(R.drawable.bqd);//切换状态
            }
            Intent intent = new Intent();
            intent.putExtra("toType", "muteLocalAudio");
            intent.putExtra("mute", ismute);//是否静音
            intent.setClass(VoceCallActivity.this, VoiceService.class);
            startService(intent);
        }


        // Set last, after the controls and service state are in place, because the floating view
        // and a relaunch both read it.
        isjoin = true;
    }

    /**
     * msg is expected as "minutes:seconds" of elapsed time. For example, "02:05" is 125 seconds.
     * With endTime 300, the remaining 175 seconds shows as "02:55". Once the remainder reaches 0
     * the call ends as a hang-up does. An endTime of 0 or less shows the elapsed text as received.
     */
    private void setTimeShow(String msg) {
        // The minutes come from the part before the colon and the seconds from the part after it,
        // so "02:05" gives 2*60 + 5 = 125.
        String splitStr[] = msg.split(":");
        int time = Integer.parseInt(splitStr[1]);
        int timeM = Integer.parseInt(splitStr[0]) * 60;
        int elapsed = timeM + time;
        // The time label first appears on the first tick.
        user_tab_call_time.setVisibility(View.VISIBLE);
        if (endTime > 0) {
            int remaining = endTime - elapsed;
            if (remaining <= 0) {// 到时如同挂断
                exitRoom();
                // A time-out reports code 1, like a hang-up, with the elapsed text as received
                // rather than the remaining time.
                Plug.setReturn(1, msg, null);
                isretclose = true;
                finish();
                return;
            }
            int m = remaining / 60;
            int s = remaining % 60;
            // Minutes do not roll over into hours, so 3725 remaining seconds shows as "62:05".
            msg = String.format("%02d:%02d", m, s);
            user_tab_call_time.setText(msg);
        } else {
            user_tab_call_time.setText(msg);
        }
    }
}
