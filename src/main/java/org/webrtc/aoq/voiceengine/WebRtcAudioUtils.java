/*
 * Static helpers for the audio classes. They hold a process-wide default sample rate that starts
 * at 16000 Hz and can be overridden, check the SDK level, label the current thread for logs, check
 * a permission for this process and provide an assertion that throws AssertionError. The rate and
 * its override flag share the class lock, so one setter call updates both together.
 */
package org.webrtc.aoq.voiceengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/** Helpers of the audio classes: platform version checks, permissions and the default rate. */
public final class WebRtcAudioUtils {
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;
    private static int defaultSampleRateHz = DEFAULT_SAMPLE_RATE_HZ;
    /**
     * Once set it stays true, because nothing clears it, not even setting 16000 again.
     */
    private static boolean isDefaultSampleRateOverridden = false;

    private WebRtcAudioUtils() {}

    /** Overrides the rate that the device would report. */
    public static synchronized void setDefaultSampleRateHz(int sampleRateHz) {
        // There is no range check; any int, even 1, is stored as given.
        isDefaultSampleRateOverridden = true;
        defaultSampleRateHz = sampleRateHz;
    }

    public static synchronized boolean isDefaultSampleRateOverridden() {
        return isDefaultSampleRateOverridden;
    }

    public static synchronized int getDefaultSampleRateHz() {
        return defaultSampleRateHz;
    }

    public static boolean runningOnJellyBeanMR1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean runningOnLollipopOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean runningOnMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static String getThreadInfo() {
        // Gives a string such as @[name=main, id=1] for log lines.
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, so the answer is for the running app
        // itself.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }
}
