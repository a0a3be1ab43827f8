package org.webrtc.aoq;

import android.content.Context;

/** Holds the application context for the audio classes; the engine sets it first. */
public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
