package com.quanovex.uni_tencent_call;

public class CheckAudioPermission {
    public static boolean isVoicePermission() { return false; }
    public static boolean isCameraCanUse() { return false; }
}
