/*
 * Probes at runtime whether the microphone and camera really work by opening each device briefly
 * and releasing it whatever the outcome. Any exception along the way counts as not usable.
 */
package com.quanovex.uni_tencent_call;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Android 6.0 以下的权限检测：麦克风能否真正录音，摄像头能否真正打开
 */
public class CheckAudioPermission {
    public static boolean isVoicePermission() {
        int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            // Passes only if recording actually started and a read of one minimum buffer returned
            // data. The buffer size comes from getMinBufferSize for 44.1 kHz mono 16-bit.
            return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && record.read(new byte[size], 0, size) > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (record != null) {
                record.release();
            }
        }
    }

    public static boolean isCameraCanUse() {
        Camera camera = null;
        try {
            // open can return null when there is no back camera. getParameters then throws, and
            // the catch answers false.
            camera = Camera.open();
            camera.getParameters();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
