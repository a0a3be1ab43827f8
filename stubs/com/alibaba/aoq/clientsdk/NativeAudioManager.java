/*
 * Part of the stand-in for the AOQ SDK's native library behind WebRtcAudioManager's native methods
 * (with ShadowWebRtcAudioManager, which calls into it): what the native side keeps for each native
 * handle. Route changes go on to the listener of the engine that owns the handle.
 */
package com.alibaba.aoq.clientsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeAudioManager {
    private static final Map<Long, NativeAudioManager> BY_HANDLE = new ConcurrentHashMap<>();

    volatile AoqClientListener listener;
    public volatile boolean hardwareAec, hardwareAgc, hardwareNs, lowLatencyOutput, lowLatencyInput, proAudio;
    public volatile int recordSampleRate, recordChannels, recordBufferFrames;
    public volatile int playoutSampleRate, playoutChannels, playoutBufferFrames;
    public volatile int route = -1;
    public volatile boolean interrupted;
    public volatile int focusChange, mediaVolume, voiceVolume;

    public static NativeAudioManager of(long handle) {
        return BY_HANDLE.computeIfAbsent(handle, h -> new NativeAudioManager());
    }

    static void remove(long handle) {
        BY_HANDLE.remove(handle);
    }

    void onRouteChanged(int audioRoute) {
        route = audioRoute;
        AoqClientListener l = listener;
        if (l != null) {
            l.onAudioDeviceRouteChanged(audioRoute);
        }
    }
}
