/*
 * Tests Plug's room API with no call page: joining and leaving, argument and permission checks,
 * error reports, screen sharing, audio controls, removing users through custom messages, app and
 * overlay settings, and cleanup when the activity is destroyed. Each test reads the codes sent to
 * the recorded callback and what a second client in the room hears.
 */
package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloud;

import io.dcloud.PandoraEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class RoomTest extends CallTestBase {
    /**
     * Joins with the default arguments from call() and runs the looper so the join reply arrives.
     */
    private void join() {
        plug.joinRoom(call(), callback);
        run();
    }

    @Test
    public void joinRoomReportsTheRoomUntilExit() {
        join();
        // Joining alone reports a single 0.
        assertEquals(Arrays.asList(0), codes());
        TRTCCloud other = otherParty("bob");
        // 101 carries the full member list after bob enters; 103 follows when bob starts audio,
        // 102 carries the shorter list when he leaves, and exitRoom reports 1.
        assertEquals(101, lastPayload().getIntValue("code"));
        assertEquals(Arrays.asList("me", "bob"), lastPayload().getJSONArray("list"));
        other.startLocalAudio(2);
        run();
        assertEquals(103, lastPayload().getIntValue("code"));
        assertEquals("bob", lastPayload().getString("userid"));
        other.exitRoom();
        run();
        assertEquals(102, lastPayload().getIntValue("code"));
        assertEquals(Arrays.asList("me"), lastPayload().getJSONArray("list"));
        plug.exitRoom();
        run();
        assertEquals(1, lastPayload().getIntValue("code"));
    }

    @Test
    public void joinRoomAsksForTheMicrophoneAndChecksItsArguments() {
        // An empty user id, or room 0 with no string room id, is rejected without any reply to the
        // callback.
        plug.joinRoom(call("userid", ""), callback);
        plug.joinRoom(call("roomid", 0), callback);
        run();
        assertTrue(payloads.isEmpty());

        // With the microphone refused, join asks for permission with request code 1006 and waits.
        // A denied result shows a toast, and a granted one completes the join and reports 0.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        join();
        assertEquals(1006, shadowOf(host.get()).getLastRequestedPermission().requestCode);
        assertTrue(payloads.isEmpty());
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        plug.onRequestPermissionsResult(1006, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要开启权限麦克风权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        plug.onRequestPermissionsResult(1006, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals(Arrays.asList(0), codes());
        // exitRoom adds a 1. A string room id then lets both join variants pass with roomid 0,
        // which gives 0, 1, 0, 0 overall.
        plug.exitRoom();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plug.joinRoom(call("roomid", 0, "strRoomId", "r1"), callback);
        run();
        plug.joinCaptureRoom(call("roomid", 0, "strRoomId", "r2"), callback);
        run();
        assertEquals(Arrays.asList(0, 1, 0, 0), codes());
    }

    @Test
    public void roomErrorsAreReported() {
        // Setting the app id in the manifest metadata to 0 makes entering fail: the first payload
        // is code 2 with error code -3317.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("tencenttrtc:appid", 0);
        join();
        assertEquals(2, payloads.get(0).getIntValue("code"));
        assertEquals(-3317, payloads.get(0).getIntValue("errCode"));
    }

    @Test
    public void screenSharingReportsEachStep() {
        // After setTrtcCloud(null), starting capture before any room replies 102 at once.
        TRTCCloudClass.setTrtcCloud(null);
        plug.startScreenCapture(callback);
        assertEquals(102, lastPayload().getIntValue("code"));

        plug.joinCaptureRoom(call(), callback);
        TRTCCloud other = otherParty("bob");
        List<JSONObject> screen = new ArrayList<>();
        JSCallback screenCallback = recorder(screen);
        // A separate recorder keeps the capture callback's replies apart; start, pause, resume and
        // stop together yield exactly 0, 101, 102, 103, 104.
        plug.startScreenCapture(screenCallback);
        run();
        plug.pauseScreenCapture();
        plug.resumeScreenCapture();
        plug.stopScreenCapture();
        run();
        List<Integer> codes = new ArrayList<>();
        screen.forEach(p -> codes.add(p.getIntValue("code")));
        assertEquals(Arrays.asList(0, 101, 102, 103, 104), codes);
        assertTrue(heard.containsAll(Arrays.asList("screen me true", "screen me false")));

        // bob starting and stopping his own share is reported as 105: the main callback's last
        // payload says unavailable, and the capture recorder's second-last entry says available.
        other.startScreenCapture(2, null, null);
        other.stopScreenCapture();
        run();
        assertEquals(105, lastPayload().getIntValue("code"));
        assertFalse(lastPayload().getBooleanValue("available"));
        assertTrue(screen.get(screen.size() - 2).getBooleanValue("available"));
        other.exitRoom();
        plug.exitRoom();
    }

    /**
     * Builds an argument object with a single key.
     */
    private JSONObject value(String key, Object value) {
        JSONObject data = new JSONObject();
        data.put(key, value);
        return data;
    }

    @Test
    public void audioControlsReachTheRoom() {
        join();
        TRTCCloud cloud = TRTCCloud.sharedInstance(app);
        // muteLocalAudio replies at once, with the mute value as its code.
        plug.muteLocalAudio(value("mute", 1), callback);
        assertEquals(1, lastPayload().getIntValue("code"));
        plug.muteLocalAudio(value("mute", 0), callback);
        assertEquals(0, lastPayload().getIntValue("code"));
        // setAudioRoute replies 1 for route 1 and stores the route on the shared cloud.
        plug.setAudioRoute(value("route", 1), callback);
        assertEquals(1, lastPayload().getIntValue("code"));
        assertEquals(1, cloud.audioRoute);
        plug.setAudioRoute(value("route", 0), callback);
        assertEquals(0, cloud.audioRoute);
        JSONObject bob = value("userid", "bob");
        bob.put("mute", 0);
        // For bob, mute 0 still replies 1 and mutes him; the user id "all" with no mute key
        // replies 0 and mutes every remote stream.
        plug.muteRemoteAudio(bob, callback);
        assertEquals(1, lastPayload().getIntValue("code"));
        assertTrue(cloud.mutedRemoteAudio.contains("bob"));
        plug.muteRemoteAudio(value("userid", "all"), callback);
        assertEquals(0, lastPayload().getIntValue("code"));
        assertTrue(cloud.allRemoteAudioMuted);
        plug.exitRoom();
    }

    @Test
    public void removeUserPutsTheNamedUserOut() {
        join();
        TRTCCloud other = otherParty("bob");
        // Removing bob sends a custom command whose payload is his id, which his listener logs as
        // "cmd bob".
        plug.removeUser(value("userid", "bob"), callback);
        run();
        assertEquals(0, lastPayload().getIntValue("code"));
        assertTrue(heard.contains("cmd bob"));

        // The same command aimed at "me" makes the plugin report 3 and leave the room; after
        // rejoining, "all" also reports 3.
        other.sendCustomCmdMsg(2, "me".getBytes(), true, false);
        run();
        assertEquals(3, lastPayload().getIntValue("code"));
        assertTrue(heard.contains("left me"));

        join();
        other.sendCustomCmdMsg(2, "all".getBytes(), true, false);
        run();
        assertEquals(3, lastPayload().getIntValue("code"));
        other.exitRoom();
    }

    @Test
    public void appAndOverlaySettings() {
        // openApp starts the launcher activity; both overlay helpers open this package's overlay
        // settings screen, checked in start order.
        plug.openApp();
        assertEquals(PandoraEntry.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        plug.floatPermission();
        plug.openFloatSetting();
        for (int i = 0; i < 2; i++) {
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());
        }
        ShadowSettings.setCanDrawOverlays(false);
        // isFloatPermission follows the overlay setting directly.
        assertFalse(plug.isFloatPermission());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(plug.isFloatPermission());
        assertEquals("2022-06-22 版本", plug.getVersion());
    }

    @Test
    public void activityDestroyClosesEverythingAndLeavesTheRoom() {
        List<String> broadcasts = new ArrayList<>();
        // One receiver is registered with both the local broadcast manager and the app context, so
        // actions are recorded in arrival order.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(FloatingService.ACTION_DISMISS_FLOATING));
        app.registerReceiver(receiver, new IntentFilter("trtc_close-" + app.getPackageName()), Context.RECEIVER_NOT_EXPORTED);
        join();
        otherParty("bob");
        // Destroy sends the floating dismissal first, then the package-scoped close broadcast, and
        // leaves the room.
        plug.onActivityDestroy();
        run();
        assertEquals(Arrays.asList(FloatingService.ACTION_DISMISS_FLOATING, "trtc_close-" + app.getPackageName()), broadcasts);
        assertTrue(heard.contains("left me"));
    }
}
