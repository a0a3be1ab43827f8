package org.webrtc.aoq.voiceengine.audio;

import android.content.Context;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * In-ear monitoring done by the device's hardware. Only vendor APIs offer it, and this build has
 * none, so the device is reported as unsupported and every request is refused with -1.
 */
public class HardwareEarbackManager {
    private static final String TAG = "HardwareEarbackManager";
    private static HardwareEarbackManager instance;

    /** The context would reach a vendor's API; with none, one instance serves every context. */
    public static synchronized HardwareEarbackManager getInstance(Context context) {
        if (instance == null) {
            instance = new HardwareEarbackManager();
        }
        return instance;
    }

    public void init() {
        AlivcLog.i(TAG, "init, supported: " + isHardwareEarbackSupported());
    }

    public boolean isHardwareEarbackSupported() {
        return false;
    }

    public int enableHardwareEarback(boolean enable) {
        AlivcLog.w(TAG, "enableHardwareEarback " + enable + " refused: not supported");
        return -1;
    }

    public int setHardwareEarbackVolume(int volume) {
        AlivcLog.w(TAG, "setHardwareEarbackVolume " + volume + " refused: not supported");
        return -1;
    }

    public void destroy() {
        AlivcLog.i(TAG, "destroy");
    }
}
