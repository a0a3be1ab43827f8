package org.webrtc.aoq;

/**
 * The business a native audio manager serves. The native side passes its ordinal to
 * WebRtcAudioManager's constructor.
 */
public enum AlivcBusiness {
    ALIVC_BUSINESS_RTC,
    ALIVC_BUSINESS_LIVE,
}
