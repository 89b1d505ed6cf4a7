package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class VoiceCallTest extends CallTestBase {
    final List<String> heard = new ArrayList<>();
    final TRTCCloudListener otherListener = new TRTCCloudListener() {
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            heard.add("left " + userId);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            heard.add("audio " + userId + " " + available);
        }
    };

    private ActivityController<VoceCallActivity> openVoiceCall(Object... extra) {
        List<Object> args = new ArrayList<>(Arrays.asList("type", 1, "callType", "voice", "username", "Bob"));
        args.addAll(Arrays.asList(extra));
        plug.openCall(call(args.toArray()), callback);
        return openStarted(VoceCallActivity.class);
    }

    private String text(ActivityController<?> page, int id) {
        return ((TextView) page.get().findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingVoiceCallRunsUntilHangUp() {
        ActivityController<VoceCallActivity> page = openVoiceCall();
        assertEquals("Bob", text(page, R.id.textview_userid));
        assertEquals("正在等待对方接受邀请...", text(page, R.id.textview_wting));
        assertEquals("取消", text(page, R.id.user_close_tit));
        assertEquals(Arrays.asList(4), codes());

        TRTCCloud other = otherParty("bob", otherListener);
        assertEquals(Arrays.asList(4, 5), codes());
        assertEquals("通话中...", text(page, R.id.textview_wting));
        assertEquals("挂断", text(page, R.id.user_close_tit));
        assertEquals(View.VISIBLE, page.get().findViewById(R.id.user_tab_voice_icon).getVisibility());
        assertEquals(1, TRTCCloud.sharedInstance(app).audioRoute);// 默认听筒

        run(Duration.ofSeconds(2));
        assertEquals("00:02", text(page, R.id.user_tab_call_time));
        page.get().findViewById(R.id.user_tab_voice_icon).performClick();// 静音
        page.get().findViewById(R.id.user_tab_video).performClick();// 扬声器
        run();
        assertTrue(heard.contains("audio me false"));
        assertEquals(0, TRTCCloud.sharedInstance(app).audioRoute);

        page.get().findViewById(R.id.user_close).performClick();
        run();
        assertEquals(1, lastPayload().getIntValue("code"));
        assertEquals("00:02", lastPayload().getString("time"));
        assertTrue(page.get().isFinishing());
        assertTrue(heard.contains("left me"));
        other.exitRoom();
    }
}
