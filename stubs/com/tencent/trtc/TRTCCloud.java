// Stand-in for the TRTC real-time SDK, whose AAR ships native libraries that no JVM here can load and
// whose rooms live on servers that can't be reached. Its rooms live in this process instead: every
// client that enters the same sdkAppId and room hears the others, with the SDK's callbacks posted to
// the main looper. Called members only.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class TRTCCloud {
    private static TRTCCloud sharedCloud;
    private static final Map<String, List<TRTCCloud>> rooms = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TRTCCloudListener listener;
    private String userId;
    private String room;
    private boolean audioStarted;
    private boolean screenShared;
    private TXCloudVideoView localView;
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private int seq;

    /** What the audio calls set, as the device would keep it. */
    public int audioRoute = TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER;
    public boolean allRemoteAudioMuted;
    public final Set<String> mutedRemoteAudio = new HashSet<>();
    /** What the video calls set, as the device would keep it. */
    public TRTCCloudDef.TRTCVideoEncParam videoEncParam;
    public int[] beautyStyle;
    public int localViewRotation, videoEncoderRotation, gSensorMode;
    public boolean frontCamera = true;

    /** This app's client. */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sharedCloud == null) {
            sharedCloud = new TRTCCloud();
        }
        return sharedCloud;
    }

    /** Another client, in the same process. */
    public TRTCCloud createSubCloud() {
        return new TRTCCloud();
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    /**
     * The scene argument is ignored here, and joining needs no server, whereas the SDK uses the
     * scene to pick its room mode.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        int err = params.sdkAppId == 0 ? -3317
                : TextUtils.isEmpty(params.userId) ? -3319
                : TextUtils.isEmpty(params.userSig) ? -3320
                : params.roomId == 0 && TextUtils.isEmpty(params.strRoomId) ? -3318 : 0;
        if (err != 0) {
            post(this, l -> {
                l.onError(err, "enterRoom: invalid parameter", null);
                l.onEnterRoom(err);
            });
            return;
        }
        leave();
        long start = SystemClock.elapsedRealtime();
        userId = params.userId;
        room = params.sdkAppId + "/" + (TextUtils.isEmpty(params.strRoomId) ? String.valueOf(params.roomId) : params.strRoomId);
        post(this, l -> l.onEnterRoom(SystemClock.elapsedRealtime() - start));
        synchronized (rooms) {
            List<TRTCCloud> members = rooms.computeIfAbsent(room, k -> new ArrayList<>());
            for (TRTCCloud other : members) {
                other.announceTo(this);
                announceTo(other);
            }
            members.add(this);
        }
    }

    public void exitRoom() {
        if (room != null) {
            leave();
            post(this, l -> l.onExitRoom(0));
        }
        audioStarted = false;
        screenShared = false;
        stopLocalPreview();
    }

    public void startLocalAudio(int quality) {
        // The quality argument is ignored, whereas the SDK chooses its audio profile from it.
        audioStarted = true;
        toOthers(l -> l.onUserAudioAvailable(userId, true));
    }

    public void stopLocalAudio() {
        audioStarted = false;
        toOthers(l -> l.onUserAudioAvailable(userId, false));
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public void muteAllRemoteAudio(boolean mute) {
        allRemoteAudioMuted = mute;
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        if (mute) {
            mutedRemoteAudio.add(userId);
        } else {
            mutedRemoteAudio.remove(userId);
        }
    }

    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        if (room == null) {
            return false;
        }
        // reliable and ordered are ignored, and sending never fails while in a room. The SDK, by
        // contrast, limits how often and how much may be sent, and returns false when a send
        // fails.
        int msgSeq = ++seq;
        toOthers(l -> l.onRecvCustomCmdMsg(userId, cmdID, msgSeq, data));
        return true;
    }

    public void startScreenCapture(int streamType, TRTCCloudDef.TRTCVideoEncParam encParams, TRTCCloudDef.TRTCScreenShareParams shareParams) {
        // Both parameter objects are ignored, and capture starts at once. On a device, the system
        // first asks the user before screen capture may begin.
        screenShared = true;
        post(this, TRTCCloudListener::onScreenCaptureStarted);
        toOthers(l -> l.onUserSubStreamAvailable(userId, true));
    }

    public void pauseScreenCapture() {
        post(this, TRTCCloudListener::onScreenCapturePaused);
    }

    public void resumeScreenCapture() {
        post(this, TRTCCloudListener::onScreenCaptureResumed);
    }

    public void stopScreenCapture() {
        screenShared = false;
        post(this, l -> l.onScreenCaptureStopped(0));
        toOthers(l -> l.onUserSubStreamAvailable(userId, false));
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        localView = view;
        view.render(userId == null ? "local" : userId);
        toOthers(l -> l.onUserVideoAvailable(userId, true));
    }

    public void stopLocalPreview() {
        if (localView != null) {
            localView.render(null);
            localView = null;
            toOthers(l -> l.onUserVideoAvailable(userId, false));
        }
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        // streamType is ignored here, while the SDK uses it to choose among the main, small and
        // sub streams.
        remoteViews.put(userId, view);
        view.render(userId);
    }

    public void stopRemoteView(String userId, int streamType) {
        TXCloudVideoView view = remoteViews.remove(userId);
        if (view != null) {
            view.render(null);
        }
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        videoEncParam = param;
    }

    public void setBeautyStyle(int style, int beautyLevel, int whitenessLevel, int ruddinessLevel) {
        beautyStyle = new int[]{style, beautyLevel, whitenessLevel, ruddinessLevel};
    }

    public void setLocalViewRotation(int rotation) {
        localViewRotation = rotation;
    }

    public void setVideoEncoderRotation(int rotation) {
        videoEncoderRotation = rotation;
    }

    public void setGSensorMode(int mode) {
        gSensorMode = mode;
    }

    /** Tells another client in the room of this one and of what it sends. */
    private void announceTo(TRTCCloud other) {
        String id = userId;
        post(other, l -> l.onRemoteUserEnterRoom(id));
        if (audioStarted) {
            post(other, l -> l.onUserAudioAvailable(id, true));
        }
        if (screenShared) {
            post(other, l -> l.onUserSubStreamAvailable(id, true));
        }
        if (localView != null) {
            post(other, l -> l.onUserVideoAvailable(id, true));
        }
    }

    private void leave() {
        if (room == null) {
            return;
        }
        String id = userId;
        toOthers(l -> l.onRemoteUserLeaveRoom(id, 0));
        synchronized (rooms) {
            rooms.get(room).remove(this);
        }
        room = null;
        for (String remote : new ArrayList<>(remoteViews.keySet())) {
            stopRemoteView(remote, 0);
        }
    }

    private void toOthers(Consumer<TRTCCloudListener> event) {
        if (room == null) {
            return;
        }
        synchronized (rooms) {
            for (TRTCCloud other : rooms.get(room)) {
                if (other != this) {
                    post(other, event);
                }
            }
        }
    }

    private void post(TRTCCloud target, Consumer<TRTCCloudListener> event) {
        mainHandler.post(() -> {
            if (target.listener != null) {
                event.accept(target.listener);
            }
        });
    }
}
