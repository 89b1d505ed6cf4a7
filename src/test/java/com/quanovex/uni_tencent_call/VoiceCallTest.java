package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanovex.uni_tencent_call.widgets.CallFloatingView;

import com.tencent.trtc.TRTCCloud;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class VoiceCallTest extends CallTestBase {
    /**
     * Opens an outgoing voice call to Bob with fixed defaults. Any extra key-value pairs are
     * appended after the defaults, so each test passes only what it changes.
     */
    private ActivityController<VoceCallActivity> openVoiceCall(Object... extra) {
        List<Object> args = new ArrayList<>(Arrays.asList("type", 1, "callType", "voice", "username", "Bob",
                "useravatar", "http://127.0.0.1:1/bob.png"));
        args.addAll(Arrays.asList(extra));
        plug.openCall(call(args.toArray()), callback);
        return openStarted(VoceCallActivity.class);
    }

    @Test
    public void outgoingVoiceCallRunsUntilHangUp() {
        ActivityController<VoceCallActivity> page = openVoiceCall();
        assertEquals("Bob", text(page, R.id.textview_userid));
        assertEquals("正在等待对方接受邀请...", text(page, R.id.textview_wting));
        assertEquals("取消", text(page, R.id.user_close_tit));
        // Only code 4 is reported while the call is waiting. Code 5 is added once the other party
        // joins.
        assertEquals(Arrays.asList(4), codes());

        TRTCCloud other = otherParty("bob");
        assertEquals(Arrays.asList(4, 5), codes());
        assertEquals("通话中...", text(page, R.id.textview_wting));
        assertEquals("挂断", text(page, R.id.user_close_tit));
        assertEquals(View.VISIBLE, page.get().findViewById(R.id.user_tab_voice_icon).getVisibility());
        assertEquals(1, TRTCCloud.sharedInstance(app).audioRoute);// 默认听筒

        // Advancing two seconds after the join drives the call timer to 00:02.
        run(Duration.ofSeconds(2));
        assertEquals("00:02", text(page, R.id.user_tab_call_time));
        page.get().findViewById(R.id.user_tab_voice_icon).performClick();// 静音
        page.get().findViewById(R.id.user_tab_video).performClick();// 扬声器
        run();
        assertTrue(heard.contains("audio me false"));
        assertEquals(0, TRTCCloud.sharedInstance(app).audioRoute);

        page.get().findViewById(R.id.user_close).performClick();
        run();
        // Hanging up reports code 1 with the time shown at the click. The run() before it moved no
        // clock, so the time is still 00:02.
        assertEquals(1, lastPayload().getIntValue("code"));
        assertEquals("00:02", lastPayload().getString("time"));
        assertTrue(page.get().isFinishing());
        assertTrue(heard.contains("left me"));
        other.exitRoom();
        page.pause().stop().destroy();
        // Once the page is destroyed, the keyguard lock has to be enabled again.
        assertTrue(shadowOf(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t")).isEnabled());
    }

    @Test
    public void otherPartyHangingUpEndsTheCall() {
        ActivityController<VoceCallActivity> page = openVoiceCall();
        TRTCCloud other = otherParty("bob");
        run(Duration.ofSeconds(1));
        other.exitRoom();
        run();
        // A remote hang-up gives code 6 instead of 1, and still carries the elapsed time.
        assertEquals(6, lastPayload().getIntValue("code"));
        assertEquals("00:01", lastPayload().getString("time"));
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void endTimeCountsDownAndClosesThePage() {
        ActivityController<VoceCallActivity> page = openVoiceCall("endTime", 3);
        otherParty("bob");
        run(Duration.ofSeconds(1));
        // With endTime 3, one second into the call the clock shows 00:02, because it counts down
        // the seconds left (3 - 1). Two more seconds reach zero, and the page closes with code 1.
        assertEquals("00:02", text(page, R.id.user_tab_call_time));
        run(Duration.ofSeconds(2));
        assertTrue(page.get().isFinishing());
        assertEquals(1, lastPayload().getIntValue("code"));
        assertTrue(heard.contains("left me"));
    }

    @Test
    public void callEndedInTheBackgroundIsNotReopened() {
        ActivityController<VoceCallActivity> page = openVoiceCall();
        TRTCCloud other = otherParty("bob");
        page.pause().stop();
        other.exitRoom();
        run();
        plug.onActivityResume();
        run(Duration.ofSeconds(1));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void incomingPageRingsAndRejects() {
        ActivityController<VoceCallActivity> page = openVoiceCall("isCall", true);
        // isCall marks an incoming call, which vibrates unless enableVibrator is false, as at 130.
        assertTrue(vibrating());
        // On the incoming page, the mute and speaker buttons serve as reject and accept.
        assertEquals("拒绝", text(page, R.id.user_tab_voice_icon_tit));
        assertEquals("接听", text(page, R.id.user_tab_video_tit));
        page.get().findViewById(R.id.user_tab_voice_icon).performClick();
        run();
        // Rejecting reports code 7, stops the vibration and closes the page.
        assertEquals(7, lastPayload().getIntValue("code"));
        assertFalse(vibrating());
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void incomingPageAcceptJoinsTheCaller() {
        // The caller is in the room before the page opens, so accepting joins an existing member
        // and gives the same 4-then-5 codes as an outgoing call.
        TRTCCloud caller = otherParty("bob");
        ActivityController<VoceCallActivity> page = openVoiceCall("isCall", true, "enableVibrator", false);
        page.get().findViewById(R.id.user_tab_video).performClick();
        run();
        assertFalse(vibrating());
        assertEquals(Arrays.asList(4, 5), codes());
        assertEquals("挂断", text(page, R.id.user_close_tit));
        caller.exitRoom();
        run();
    }

    /**
     * With overlay permission, type 2 shows the call as a CallFloatingView added to the host's
     * window manager instead of starting a page. The newest added view is taken as the banner.
     */
    private CallFloatingView openBanner() {
        ShadowSettings.setCanDrawOverlays(true);
        plug.openCall(call("type", 2, "callType", "voice", "isCall", true, "username", "Bob",
                "useravatar", "http://127.0.0.1:1/bob.png"), callback);
        WindowManager windowManager = (WindowManager) host.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        assertTrue(vibrating());
        return (CallFloatingView) views.get(views.size() - 1);
    }

    @Test
    public void incomingBannerRejectAcceptAndTap() {
        CallFloatingView banner = openBanner();
        assertEquals("Bob", ((TextView) banner.findViewById(R.id.username)).getText().toString());
        banner.findViewById(R.id.closeBtu).performClick();
        assertEquals(7, lastPayload().getIntValue("code"));
        assertFalse(vibrating());
        // Rejecting from the banner also removes it from the window.
        assertFalse(banner.isAttachedToWindow());

        openBanner().findViewById(R.id.acceptBtu).performClick();
        assertFalse(vibrating());
        // Accept starts the page with isCall false, so it opens already answered. Tapping the
        // banner body at 164 opens it still ringing.
        assertFalse(openStarted(VoceCallActivity.class).get().getIntent().getBooleanExtra("isCall", true));

        openBanner().findViewById(R.id.linearLayout_minbox).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("isCall", false));
    }

    @Test
    public void openCallRejectsMissingArguments() {
        plug.openCall(call("userid", ""), callback);
        // An empty userid or usersig gives code 3. A missing tencenttrtc:appid meta-data entry
        // gives code 2.
        assertEquals(3, lastPayload().getIntValue("code"));
        plug.openCall(call("usersig", ""), callback);
        assertEquals(3, lastPayload().getIntValue("code"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("tencenttrtc:appid");
        plug.openCall(call(), callback);
        assertEquals(2, lastPayload().getIntValue("code"));
    }

    @Test
    public void openCallAsksForCameraAndMicrophoneFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        plug.openCall(call("type", 1, "callType", "voice"), callback);
        assertEquals(1005, shadowOf(host.get()).getLastRequestedPermission().requestCode);
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Any denied permission shows the toast and asks again. Under Robolectric the new request
        // shows as the started permission-request activity. A full grant then opens the page.
        plug.onRequestPermissionsResult(1005, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("需要开启权限摄像头/录音权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        plug.onRequestPermissionsResult(1005, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        openStarted(VoceCallActivity.class);
    }

    @Test
    public void closeEndsPageRingingAndBanner() {
        ActivityController<VoceCallActivity> page = openVoiceCall("isCall", true);
        // close() on a ringing page finishes it and stops the vibration. On a banner it reports
        // code 1 and removes the view.
        plug.close();
        run();
        assertTrue(page.get().isFinishing());
        assertFalse(vibrating());

        CallFloatingView banner = openBanner();
        plug.close();
        assertEquals(1, lastPayload().getIntValue("code"));
        assertFalse(vibrating());
        assertFalse(banner.isAttachedToWindow());
    }

    @Test
    public void showTipTextToastsOnThePage() {
        openVoiceCall();
        plug.showTipText("对方网络不佳");
        run();
        assertEquals("对方网络不佳", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomErrorsAreShownAndReported() {
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putInt("tencenttrtc:appid", 0);
        ActivityController<VoceCallActivity> page = openVoiceCall();
        assertEquals(8, lastPayload().getIntValue("code"));
        assertEquals("onError: enterRoom: invalid parameter[-3317]", ShadowToast.getTextOfLatestToast());
        meta.putInt("tencenttrtc:appid", SDK_APP_ID);

        page = openVoiceCall();
        otherParty("bob");
        // A CallState broadcast naming onError makes the page leave the room. The page itself
        // stays open.
        app.sendBroadcast(new Intent("CallState-" + app.getPackageName()).putExtra("state", "onError").putExtra("errCode", -3301));
        run();
        assertTrue(heard.contains("left me"));
        assertFalse(page.get().isFinishing());
    }

    @Test
    public void minimizedCallComesBackFromTheFloatingWindow() {
        // The first call is muted and ended so that 261 can check the mute does not carry into the
        // next call. heard is cleared at 240 so only the new call's events count there.
        ActivityController<VoceCallActivity> muted = openVoiceCall();
        TRTCCloud ann = otherParty("ann");
        muted.get().findViewById(R.id.user_tab_voice_icon).performClick();// 上一通电话静音
        ann.exitRoom();
        run();
        muted.pause().stop().destroy();
        heard.clear();
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<VoceCallActivity> page = openVoiceCall("minWinText", "呼叫中");
        // Minimizing and then stopping the page starts FloatingService. Its view shows minWinText
        // until the other party joins, and the call time after that.
        page.get().findViewById(R.id.floatingDialog).performClick();
        page.pause().stop();
        run();
        assertTrue(FloatingService.isStart);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        TextView floating = (TextView) views.get(views.size() - 1);
        assertEquals("呼叫中", floating.getText().toString());
        otherParty("bob");
        run(Duration.ofSeconds(1));
        assertEquals("00:01", floating.getText().toString());

        // Tapping the floating view brings the page back with istask set, still in the call, and
        // stops the service.
        floating.performClick();
        ActivityController<VoceCallActivity> back = openStarted(VoceCallActivity.class);
        assertTrue(back.get().getIntent().getBooleanExtra("istask", false));
        assertEquals("挂断", text(back, R.id.user_close_tit));
        assertFalse(FloatingService.isStart);
        run();
        assertFalse(heard.contains("audio me false"));
    }

    @Test
    public void hostLifecycleWarnsWithoutOverlayPermissionAndReopensThePage() {
        ActivityController<VoceCallActivity> page = openVoiceCall();
        page.pause().stop();
        run();
        plug.onActivityResume();
        // Without overlay permission, resuming the host while the call page is stopped reports -1.
        // About a second later it restarts the page with istask.
        assertEquals(-1, lastPayload().getIntValue("code"));
        run(Duration.ofSeconds(1));
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("istask", false));

        // Pretending the floating service runs makes a host pause report -1 as well. payloads is
        // cleared first, so this -1 cannot be the one from 270.
        FloatingService.isStart = true;
        payloads.clear();
        plug.onActivityPause();
        assertEquals(-1, lastPayload().getIntValue("code"));
    }
}
