/*
 * Drives group calls (type 0) opened through Plug.openCall, checking payload codes, the video grid
 * of members, the control buttons, the floating window service and hang-up.
 */
package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class GroupCallTest extends CallTestBase {
    /**
     * Type 0 makes the plugin launch TRTCMainActivity, which openStarted then brings up.
     */
    private ActivityController<TRTCMainActivity> openGroup(JSONObject buttons) {
        plug.openCall(call("type", 0, "buttons", buttons), callback);
        return openStarted(TRTCMainActivity.class);
    }

    private TRTCCloud member(String userId) {
        TRTCCloud other = otherParty(userId);
        // Starts video so the member has a stream for the grid to show.
        other.startLocalPreview(true, new TXCloudVideoView(app));
        run();
        return other;
    }

    /**
     * Collects the user ids of the grid's children in view order.
     */
    private List<String> shownUsers(ActivityController<TRTCMainActivity> page) {
        ViewGroup grid = page.get().findViewById(R.id.trtc_video_grid);
        List<String> users = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            users.add(((TXCloudVideoView) grid.getChildAt(i)).getUserId());
        }
        return users;
    }

    @Test
    public void groupRoomWithMembersControlsAndHangUp() {
        // Overlay permission is granted so that the floating-window button can start
        // FloatingService.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<TRTCMainActivity> page = openGroup(null);
        // Opening the call reports code 4 on its own, before anyone else joins.
        assertEquals(Arrays.asList(4), codes());
        TRTCCloud anna = member("anna");
        TRTCCloud bob = member("bob");
        assertEquals(Arrays.asList("anna", "bob"), shownUsers(page));
        // Each join reports code 5 naming the newcomer, so after two joins the last one names bob.
        assertEquals(5, lastPayload().getIntValue("code"));
        assertEquals("bob", lastPayload().getJSONObject("info").getString("userid"));
        anna.exitRoom();
        run();
        assertEquals(6, lastPayload().getIntValue("code"));
        assertEquals(Arrays.asList("bob"), shownUsers(page));

        TRTCCloud cloud = TRTCCloud.sharedInstance(app);
        // Taken together, these four clicks make the other party hear the local audio and video go
        // off, leave the shared cloud on the back camera, and set beauty style {1,0,0,0}.
        page.get().findViewById(R.id.iv_mic).performClick();
        page.get().findViewById(R.id.iv_more).performClick();
        page.get().findViewById(R.id.user_tab_voice).performClick();
        page.get().findViewById(R.id.iv_beauty).performClick();
        run();
        assertTrue(heard.containsAll(Arrays.asList("audio me false", "video me false")));
        assertFalse(cloud.frontCamera);
        assertArrayEquals(new int[]{1, 0, 0, 0}, cloud.beautyStyle);
        page.get().findViewById(R.id.floatingDialog).performClick();
        run();
        assertTrue(FloatingService.isStart);

        // Hang-up reports code 1 and finishes the page.
        page.get().findViewById(R.id.user_close).performClick();
        run();
        assertEquals(1, lastPayload().getIntValue("code"));
        assertTrue(page.get().isFinishing());
        bob.exitRoom();
    }

    @Test
    public void buttonsTipAndCloseBroadcasts() {
        JSONObject buttons = new JSONObject();
        // As the assertions show, 1 hides a control's container and 0 leaves it visible.
        buttons.put("beauty", 1);
        buttons.put("mic", 0);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<TRTCMainActivity> page = openGroup(buttons);
        assertEquals(View.GONE, ((View) page.get().findViewById(R.id.iv_beauty).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) page.get().findViewById(R.id.iv_mic).getParent()).getVisibility());
        TRTCCloud bob = member("bob");
        plug.showTipText("hi");
        run();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // Starts the floating window, then closes from the plugin side: the page finishes, the
        // others hear "left me", and once the page is destroyed the service has cleared isStart.
        page.get().findViewById(R.id.floatingDialog).performClick();
        plug.close();
        run();
        assertTrue(page.get().isFinishing());
        assertTrue(heard.contains("left me"));
        page.pause().stop().destroy();
        run();
        assertFalse(FloatingService.isStart);
        bob.exitRoom();
    }
}
