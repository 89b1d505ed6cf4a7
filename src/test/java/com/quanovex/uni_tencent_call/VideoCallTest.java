/*
 * Tests one-to-one calls (type 1) through TRTCMainActivity_OneByOneVideo: encoder and beauty
 * options from the call arguments, outgoing and incoming flows, switching between voice and video,
 * landscape voice-first calls and hang-up. Each test opens the page with openVideoCall, adds bob
 * as a second client sending video, and checks views, the shared cloud's recorded state, payload
 * codes and what bob hears.
 */
package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class VideoCallTest extends CallTestBase {
    private ActivityController<TRTCMainActivity_OneByOneVideo> openVideoCall(Object... extra) {
        // Extra pairs are added after type, so they can override it as well as add options.
        JSONObject data = call("type", 1);
        for (int i = 0; i < extra.length; i += 2) {
            data.put((String) extra[i], extra[i + 1]);
        }
        plug.openCall(data, callback);
        return openStarted(TRTCMainActivity_OneByOneVideo.class);
    }

    private TRTCCloud otherWithVideo() {
        TRTCCloud other = otherParty("bob");
        other.startLocalPreview(true, new TXCloudVideoView(app));
        run();
        return other;
    }

    private String userIn(ActivityController<?> page, int id) {
        return ((TXCloudVideoView) page.get().findViewById(id)).getUserId();
    }

    @Test
    public void outgoingVideoCallShowsBothVideosAndSwitches() {
        JSONObject beauty = new JSONObject();
        beauty.put("beautyStyle", 2);
        beauty.put("beautyLevel", 5);
        ActivityController<TRTCMainActivity_OneByOneVideo> page = openVideoCall("callType", "video",
                "videoResolution", "1280x720", "videoFps", 20, "setBeautyStyle", beauty, "enableGSensor", true);
        TRTCCloud cloud = TRTCCloud.sharedInstance(app);
        // "1280x720" arrives at the encoder as 112 and the fps unchanged; the beauty object fills
        // the first two slots of beautyStyle, and enableGSensor true gives mode 1.
        assertEquals(112, cloud.videoEncParam.videoResolution);
        assertEquals(20, cloud.videoEncParam.videoFps);
        assertArrayEquals(new int[]{2, 5, 0, 0}, cloud.beautyStyle);
        assertEquals(1, cloud.gSensorMode);
        // The local preview is already in the small view before anyone joins.
        assertTrue(userIn(page, R.id.trtc_video_view_small) != null);

        TRTCCloud other = otherWithVideo();
        // bob's arrival adds 5 after the opening 4 and puts him in the large view.
        assertEquals(Arrays.asList(4, 5), codes());
        assertEquals("bob", userIn(page, R.id.trtc_video_view_large));
        assertEquals("切换到语音", text(page, R.id.user_tab_voice_icon_tit));

        // Here user_tab_video switches the camera. The voice icon then drops to audio only, which
        // hides the small view, clears the large one and relabels both tabs; a second tap brings
        // bob back.
        page.get().findViewById(R.id.user_tab_video).performClick();
        assertFalse(cloud.frontCamera);
        page.get().findViewById(R.id.user_tab_voice_icon).performClick();
        assertEquals(View.GONE, page.get().findViewById(R.id.trtc_video_view_small).getVisibility());
        assertEquals(null, userIn(page, R.id.trtc_video_view_large));
        assertEquals("切换到视频", text(page, R.id.user_tab_voice_icon_tit));
        assertEquals("免提", text(page, R.id.user_tab_video_tit));
        page.get().findViewById(R.id.user_tab_voice_icon).performClick();
        assertEquals("bob", userIn(page, R.id.trtc_video_view_large));

        page.get().findViewById(R.id.user_close).performClick();
        run();
        assertEquals(1, lastPayload().getIntValue("code"));
        assertTrue(page.get().isFinishing());
        other.exitRoom();
    }

    @Test
    public void voiceFirstLandscapeCallWithoutTheVoiceSwitch() {
        // "voice|video" starts as voice, so bob's video stays hidden; orientation 1 requests
        // landscape, and hideTabVoice makes the switch invisible while it keeps its space.
        ActivityController<TRTCMainActivity_OneByOneVideo> page = openVideoCall("callType", "voice|video",
                "orientation", 1, "hideTabVoice", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.get().getRequestedOrientation());
        TRTCCloud other = otherWithVideo();
        assertEquals(View.GONE, page.get().findViewById(R.id.trtc_video_view_large).getVisibility());
        assertEquals(View.INVISIBLE, page.get().findViewById(R.id.user_tab_voice_icon).getVisibility());
        // When bob leaves, the page reports 6 and closes itself.
        other.exitRoom();
        run();
        assertEquals(6, lastPayload().getIntValue("code"));
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void voiceFirstCallLeftButtonMutes() {
        ActivityController<TRTCMainActivity_OneByOneVideo> page = openVideoCall("callType", "voice|video");
        TRTCCloud other = otherWithVideo();
        // bob first hears the local audio come on with the call, then go off after this tap.
        page.get().findViewById(R.id.user_tab_voice_icon).performClick();
        run();
        assertEquals(Arrays.asList("audio me true", "audio me false"), heard);
        other.exitRoom();
    }

    @Test
    public void incomingVideoCallAcceptRejectAndClose() {
        // bob is already in the room before the incoming page opens; the phone vibrates until the
        // accept button is tapped.
        TRTCCloud caller = otherWithVideo();
        ActivityController<TRTCMainActivity_OneByOneVideo> page = openVideoCall("isCall", true);
        assertTrue(vibrating());
        page.get().findViewById(R.id.user_tab_video).performClick();
        run();
        assertFalse(vibrating());
        assertEquals(Arrays.asList(4, 5), codes());
        assertEquals("bob", userIn(page, R.id.trtc_video_view_large));
        // plug.close ends the accepted call from the plugin side.
        plug.close();
        run();
        assertTrue(page.get().isFinishing());

        // A second incoming call rejected with the voice icon reports 7 and finishes the page.
        page = openVideoCall("isCall", true);
        page.get().findViewById(R.id.user_tab_voice_icon).performClick();
        assertEquals(7, lastPayload().getIntValue("code"));
        assertTrue(page.get().isFinishing());
        caller.exitRoom();
    }
}
