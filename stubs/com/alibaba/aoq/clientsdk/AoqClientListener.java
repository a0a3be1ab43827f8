/* Part of the stand-in for the closed AOQ client SDK: see AoqClientEngine. */
package com.alibaba.aoq.clientsdk;

/** The engine's callbacks; they come from the engine's own threads. */
public interface AoqClientListener {
    void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus status);

    void onDataMsg(AoqClientEngine.AoqDataMsg msg);

    void onLocalAudioVolumeIndication(AoqClientEngine.AoqAudioVolume volume);

    void onAudioDeviceRouteChanged(int routeType);

    void onError(int code, String message);

    void onWarning(int code, String message);

    /** Receives the frames of the observed audio source. */
    interface AoqAudioFrameListener {
        void onPlaybackAudioFrame(AoqClientEngine.AoqAudioFrameData frame);
    }
}
