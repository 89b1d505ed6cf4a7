/*
 * Shared fixture for the call plugin tests: each test gets a fresh launcher activity, a Plug bound
 * to it, its own room number, and a callback that records every payload. Helpers drive the main
 * looper and start any services the code asked for, open activities it launched, build call
 * arguments, and add second clients whose listener logs what they observe in heard. Tests call
 * plug methods and then run(), so posted work and service starts finish before assertions read
 * payloads, heard or views.
 */
package com.quanovex.uni_tencent_call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import io.dcloud.PandoraEntry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Runs Plug as the JS runtime does: on the launcher activity, with a callback that keeps each payload. */
@RunWith(RobolectricTestRunner.class)
public abstract class CallTestBase {
    static final int SDK_APP_ID = 1400000001;
    /**
     * setUp pre-increments this counter, so rooms start at 1001 and each setup takes the next
     * number.
     */
    private static int nextRoom = 1000;

    Application app;
    ActivityController<PandoraEntry> host;
    Plug plug;
    int room;
    final List<JSONObject> payloads = new ArrayList<>();
    /**
     * invoke and invokeAndKeepAlive both append here, so tests see one-shot and repeated replies
     * together, in call order.
     */
    final JSCallback callback = recorder(payloads);
    /** What the other parties hear. */
    final List<String> heard = new ArrayList<>();
    /**
     * Attached to every client from otherParty; it logs events as short strings, such as "audio me
     * false" when the user under test turns its audio off.
     */
    final TRTCCloudListener otherListener = new TRTCCloudListener() {
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            heard.add("left " + userId);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            heard.add("audio " + userId + " " + available);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            heard.add("video " + userId + " " + available);
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            heard.add("screen " + userId + " " + available);
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            heard.add("cmd " + new String(message));
        }
    };
    /**
     * Keyed by service class, so a repeated start reaches the same instance, as it would on a
     * device.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // These static flags would otherwise carry over from an earlier test.
        FloatingService.isStart = false;
        FloatingService.isbackpage = false;
        room = ++nextRoom;
        // Granted up front; tests that need a refusal revoke them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host = Robolectric.buildActivity(PandoraEntry.class).setup();
        plug = new Plug();
        // Gives the plugin the launcher activity as its context, the way the JS runtime's instance
        // would.
        plug.mWXSDKInstance = new WXSDKInstance(host.get());
    }

    JSONObject lastPayload() {
        // Throws IndexOutOfBoundsException when nothing has been recorded.
        return payloads.get(payloads.size() - 1);
    }

    List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        payloads.forEach(p -> codes.add(p.getIntValue("code")));
        return codes;
    }

    /** Runs what is due on the main looper, starting the services the app asked for, as Android would. */
    void run(Duration time) {
        // Advances the looper clock by time and runs whatever becomes due, which may queue the
        // service starts handled below.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // Each started service is created once and then receives onStartCommand with this intent;
        // the looper is idled after each so that work it posts can start more services within this
        // same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Services that called stopSelf are destroyed and dropped from the map, so a later start
        // creates a fresh instance.
        services.values().removeIf(service -> {
            boolean stopped = shadowOf(service.get()).isStoppedBySelf();
            if (stopped) {
                service.destroy();
            }
            return stopped;
        });
        // A final idle runs anything that destroy posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void run() {
        run(Duration.ZERO);
    }

    /** Opens the activity that the app started last. */
    <T extends Activity> ActivityController<T> openStarted(Class<T> type) {
        // Takes the next queued start, so repeated calls walk through launched activities in
        // order; the failure message shows whichever intent was found, or null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // setup() creates, starts and resumes the page; run() then lets it start its services.
        ActivityController<T> page = Robolectric.buildActivity(type, intent).setup();
        run();
        return page;
    }

    JSONObject call(Object... keysAndValues) {
        // Defaults for every call; later pairs override them, for example call("roomid", 0)
        // replaces the room with 0. Arguments must come in key/value pairs, and an odd count
        // throws ArrayIndexOutOfBoundsException.
        JSONObject data = new JSONObject();
        data.put("roomid", room);
        data.put("userid", "me");
        data.put("usersig", "sig");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    static JSCallback recorder(List<JSONObject> payloads) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                payloads.add((JSONObject) data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                payloads.add((JSONObject) data);
            }
        };
    }

    /** The other party: a second client in the same room. */
    TRTCCloud otherParty(String userId) {
        // A sub-cloud is a client separate from the shared instance the plugin uses, so both can
        // be in the same room.
        TRTCCloud other = TRTCCloud.sharedInstance(app).createSubCloud();
        other.setListener(otherListener);
        // Enters this test's room with the same app id and signature the plugin receives.
        other.enterRoom(new TRTCCloudDef.TRTCParams(SDK_APP_ID, userId, "sig", room, "", ""), 0);
        run();
        return other;
    }

    String text(ActivityController<?> page, int id) {
        return ((TextView) page.get().findViewById(id)).getText().toString();
    }

    boolean vibrating() {
        // Reads the vibrator's state through its Robolectric shadow.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }
}
