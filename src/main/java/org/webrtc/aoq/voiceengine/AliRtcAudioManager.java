/*
 * Keeps the call's audio route and focus state and reports route changes, focus codes,
 * interruption edges and volume readings to one listener as plain ints. selectAudioDevice and
 * enableBluetoothSCO change AudioManager first and then report the route. Focus goes through one
 * AudioFocusRequest, held from register to unregister. startMonitor saves the mode and
 * speakerphone, applies the target mode and registers a receiver for headset plugs and volume
 * changes. stopMonitor unregisters that receiver, and restoreState puts the saved values back
 * once.
 */
package org.webrtc.aoq.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * Routes the call's sound over AudioManager and tells its listener what changes: the route,
 * audio focus (losses and regains also as interruptions) and, while monitoring, stream volumes
 * and headset plugs. WebRtcAudioManager runs it on the main thread.
 */
public class AliRtcAudioManager {
    private static final String TAG = "AliRtcAudioManager";
    /**
     * Used both in the IntentFilter and in onReceive, where it tells volume broadcasts apart from
     * headset plugs.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    /** The output routes. The number the listener gets for a route is its ordinal. */
    public enum AudioDevice {
        /**
         * The order matters: ordinals 0 to 3 are the numbers sent to onAudioRouteChanged, so
         * reordering or inserting a value changes what every listener receives, and the tests
         * compare against these ordinals.
         */
        EARPIECE,
        WIRED_HEADSET,
        SPEAKER_PHONE,
        BLUETOOTH,
    }

    /**
     * Takes plain ints rather than enums: the route as an AudioDevice ordinal, the raw
     * AudioManager focus-change code, and the current music and voice-call stream volumes.
     */
    public interface IAudioDeviceEventListener {
        void onAudioRouteChanged(int audioRoute);

        /**
         * Called only on an edge: true once when focus is lost, false once when AUDIOFOCUS_GAIN
         * comes back.
         */
        void onAudioInterrupted(boolean interrupted);

        void onAudioFocusChanged(int audioFocusChanged);

        void onAudioVolumeChanged(int audioVolume, int voiceVolume);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final boolean audioFocus;
    /**
     * Volatile, and each callback copies it to a local before the null check, so a listener set or
     * cleared from another thread can't turn null between the check and the call.
     */
    private volatile IAudioDeviceEventListener listener;
    /**
     * -1 means there is no mode to apply, because startMonitor and setTargetAudioMode call setMode
     * only for values of 0 or more.
     */
    private int targetAudioMode = -1;
    private boolean monitoring = false;
    /**
     * Set by startMonitor and cleared by restoreState. A restore without an earlier start does
     * nothing, and a second restore doesn't apply the saved values again.
     */
    private boolean stateSaved = false;
    private int savedMode;
    private boolean savedSpeakerphone;
    /**
     * Holds what enableBluetoothSCO last asked for, not the system's SCO state. selectAudioDevice
     * reads it to keep a Bluetooth route.
     */
    private boolean scoOn = false;
    /**
     * Non-null while focus is held through this object. It blocks a second request and lets
     * unregister abandon the same request object.
     */
    private AudioFocusRequest focusRequest;
    /**
     * The interruption state last reported. Repeated losses or gains are reported only once, and
     * abandoning focus resets it.
     */
    private boolean interrupted = false;

    /**
     * Registered only between startMonitor and stopMonitor.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            IAudioDeviceEventListener l = listener;
            if (l == null) {
                return;
            }
            if (VOLUME_CHANGED_ACTION.equals(intent.getAction())) {
                // Every volume broadcast reports the current level of both streams, whichever of
                // them changed.
                l.onAudioVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                        audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            } else if (!isInitialStickyBroadcast()) {
                // A state extra of 1 means plugged. Any other value, including a missing extra
                // read as 0, falls back to speaker or earpiece from the speakerphone flag. The
                // sticky plug broadcast that is replayed at registration is skipped, so
                // startMonitor on its own reports no route.
                notifyRoute(intent.getIntExtra("state", 0) == 1 ? AudioDevice.WIRED_HEADSET : speakerOrEarpiece());
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        IAudioDeviceEventListener l = listener;
        if (l == null) {
            return;
        }
        l.onAudioFocusChanged(change);
        // A transient loss that can duck is neither lost nor AUDIOFOCUS_GAIN, so it is forwarded
        // without touching the interruption state. For example, LOSS_TRANSIENT reports true, a
        // GAIN after it reports false, and a second GAIN reports nothing.
        boolean lost = change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        if (lost != interrupted && (lost || change == AudioManager.AUDIOFOCUS_GAIN)) {
            interrupted = lost;
            l.onAudioInterrupted(lost);
        }
    };

    /** The business, the delayed Bluetooth start, automatic monitoring and SCO are the native side's. */
    public AliRtcAudioManager(AlivcBusiness business, boolean audioFocus, boolean delayStartBluetooth,
                              boolean automonitor, int enableSco) {
        AlivcLog.i(TAG, "ctor business " + business + ", audioFocus " + audioFocus + ", delayStartBluetooth "
                + delayStartBluetooth + ", automonitor " + automonitor + ", enableSco " + enableSco);
        // ContextUtils.initialize must run first; otherwise the context is null and
        // getSystemService on the next line throws.
        this.context = ContextUtils.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.audioFocus = audioFocus;
    }

    public void setAudioDeviceEventListener(IAudioDeviceEventListener listener) {
        this.listener = listener;
    }

    /** A plugged headset or a Bluetooth call keeps the sound unless the choice is forced. */
    public void selectAudioDevice(AudioDevice device, boolean force) {
        // Without force, a wired headset or an SCO route enabled here takes priority. The call
        // then returns without changing speakerphone and without reporting a route.
        if (!force && (audioManager.isWiredHeadsetOn() || scoOn)) {
            AlivcLog.i(TAG, "selectAudioDevice " + device + " kept for later: a headset is in use");
            return;
        }
        // Only SPEAKER_PHONE turns speakerphone on; each other device turns it off. The requested
        // device is then reported as the route.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        notifyRoute(device);
    }

    /**
     * Does exactly what selectAudioDevice does; no default is stored.
     */
    public void setDefaultAudioDevice(AudioDevice device, boolean force) {
        selectAudioDevice(device, force);
    }

    public void enableBluetoothSCO(boolean enable) {
        // Calling it again with the current value does nothing and reports no route.
        if (enable == scoOn) {
            return;
        }
        scoOn = enable;
        if (enable) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            notifyRoute(AudioDevice.BLUETOOTH);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            // After SCO is turned off, a plugged headset takes the route; otherwise the
            // speakerphone flag picks speaker or earpiece.
            notifyRoute(audioManager.isWiredHeadsetOn() ? AudioDevice.WIRED_HEADSET : speakerOrEarpiece());
        }
    }

    /** The mode that monitoring applies; applied at once while monitoring. */
    public void setTargetAudioMode(int mode) {
        // Stored even while not monitoring, so the next startMonitor applies it. A negative value
        // is stored but never applied.
        targetAudioMode = mode;
        if (monitoring && mode >= 0) {
            audioManager.setMode(mode);
        }
    }

    public void registerAudioFocusChangeListener() {
        // Does nothing when the constructor's audioFocus flag is false or a request is already
        // held, so repeated calls request focus once.
        if (!audioFocus || focusRequest != null) {
            return;
        }
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        // The request result is only logged. focusRequest stays set whatever the answer, so
        // unregister still abandons it.
        AlivcLog.i(TAG, "requestAudioFocus: " + audioManager.requestAudioFocus(focusRequest));
    }

    public void unRegisterAudioFocusChangeListener() {
        if (focusRequest == null) {
            return;
        }
        audioManager.abandonAudioFocusRequest(focusRequest);
        focusRequest = null;
        // Cleared so that the next registration starts out uninterrupted.
        interrupted = false;
    }

    /** Saves the mode and speakerphone for restoreState, then follows volumes and headsets. */
    public void startMonitor() {
        // A second start would save the target mode it had already applied, so it returns early.
        if (monitoring) {
            return;
        }
        monitoring = true;
        // The snapshot is taken before the target mode is applied, so restoreState returns to the
        // mode the app had.
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        stateSaved = true;
        if (targetAudioMode >= 0) {
            audioManager.setMode(targetAudioMode);
        }
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(VOLUME_CHANGED_ACTION);
        // From API 33 the exported flag is passed explicitly; older versions have no such
        // parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void stopMonitor() {
        if (!monitoring) {
            return;
        }
        // Mode and speakerphone are left as they are; only restoreState puts them back.
        monitoring = false;
        context.unregisterReceiver(receiver);
    }

    public void restoreState() {
        if (!stateSaved) {
            return;
        }
        stateSaved = false;
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
    }

    /**
     * Decides purely from the current speakerphone flag.
     */
    private AudioDevice speakerOrEarpiece() {
        return audioManager.isSpeakerphoneOn() ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
    }

    private void notifyRoute(AudioDevice device) {
        // The route is logged even when no listener is set.
        AlivcLog.i(TAG, "route " + device);
        IAudioDeviceEventListener l = listener;
        if (l != null) {
            l.onAudioRouteChanged(device.ordinal());
        }
    }
}
