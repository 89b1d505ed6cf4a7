/*
 * Plays the incoming-call alert: a repeating vibration and a looping ringtone, each held in a
 * field until its stop method releases it. Starting either one first stops the previous one, so
 * repeated calls never stack. The stop methods do nothing when nothing is running.
 */
package com.quanovex.uni_tencent_call.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

/**
 * 来电提醒：震动与铃声
 */
public class PermissionStatus {
    private static final String TAG = "PermissionStatus";
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;

    // 按节奏重复震动，直到 cancelVibrator
    public void setVibrator(Context context) {
        cancelVibrator();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // The pattern waits 800 ms and then vibrates for 1000 ms, and repeat index 0 loops it
            // from the start.
            vibrator.vibrate(new long[]{800, 1000}, 0);
        }
    }

    public void cancelVibrator() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    // 循环播放 path 的铃声，为空时播放系统默认铃声，直到 stop
    public void player(Context context, String path) {
        stop();
        mediaPlayer = new MediaPlayer();
        try {
            if (TextUtils.isEmpty(path)) {
                mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            } else {
                mediaPlayer.setDataSource(path);
            }
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            mediaPlayer.setLooping(true);
            // prepare runs synchronously. On any failure the error is logged and the player stays
            // in the field, so stop still releases it.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "铃声播放失败: " + path, e);
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
