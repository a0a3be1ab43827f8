/*
 * Stand-in for the AOQ SDK's native library behind WebRtcAudioManager's native methods. Robolectric
 * is the Android host here: listed in robolectric.properties, this shadow takes the place of those
 * methods and hands each call to the NativeAudioManager of its handle.
 */
package com.alibaba.aoq.clientsdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.aoq.voiceengine.WebRtcAudioManager;

@Implements(WebRtcAudioManager.class)
public class ShadowWebRtcAudioManager {
    @Implementation
    protected void nativeCacheAudioFeatures(boolean hardwareAEC, boolean hardwareAGC, boolean hardwareNS,
            boolean lowLatencyOutput, boolean lowLatencyInput, boolean proAudio, long nativeAudioManager) {
        NativeAudioManager n = NativeAudioManager.of(nativeAudioManager);
        n.hardwareAec = hardwareAEC;
        n.hardwareAgc = hardwareAGC;
        n.hardwareNs = hardwareNS;
        n.lowLatencyOutput = lowLatencyOutput;
        n.lowLatencyInput = lowLatencyInput;
        n.proAudio = proAudio;
    }

    @Implementation
    protected void nativeCacheAudioPlayoutParameters(
            int sampleRateHz, int channels, int outputBufferSize, long nativeAudioManager) {
        NativeAudioManager n = NativeAudioManager.of(nativeAudioManager);
        n.playoutSampleRate = sampleRateHz;
        n.playoutChannels = channels;
        n.playoutBufferFrames = outputBufferSize;
    }

    @Implementation
    protected void nativeCacheAudioRecordParameters(
            int sampleRateHz, int channels, int inputBufferSize, long nativeAudioManager) {
        NativeAudioManager n = NativeAudioManager.of(nativeAudioManager);
        n.recordSampleRate = sampleRateHz;
        n.recordChannels = channels;
        n.recordBufferFrames = inputBufferSize;
    }

    @Implementation
    protected void nativeOnAudioRouteChanged(int audioRoute, long nativeAudioManager) {
        NativeAudioManager.of(nativeAudioManager).onRouteChanged(audioRoute);
    }

    @Implementation
    protected void nativeOnAudioInterrupted(boolean interrupted, long nativeAudioManager) {
        NativeAudioManager.of(nativeAudioManager).interrupted = interrupted;
    }

    @Implementation
    protected void nativeOnAudioFocusChanged(int audioFocusChanged, long nativeAudioManager) {
        NativeAudioManager.of(nativeAudioManager).focusChange = audioFocusChanged;
    }

    @Implementation
    protected void nativeOnAudioVolumeChanged(int audioVolume, int voiceVolume, long nativeAudioManager) {
        NativeAudioManager n = NativeAudioManager.of(nativeAudioManager);
        n.mediaVolume = audioVolume;
        n.voiceVolume = voiceVolume;
    }
}
