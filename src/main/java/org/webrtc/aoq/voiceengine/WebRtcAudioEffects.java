package org.webrtc.aoq.voiceengine;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

/** Which of the platform's audio effects this device offers. */
public final class WebRtcAudioEffects {
    private WebRtcAudioEffects() {}

    public static boolean canUseAcousticEchoCanceler() {
        return AcousticEchoCanceler.isAvailable();
    }

    public static boolean canUseNoiseSuppressor() {
        return NoiseSuppressor.isAvailable();
    }
}
