/*
 * Connects a native audio manager, identified by the long handle it receives, to Android's audio
 * services and the AliRtcAudioManager router. It works out the device's audio features and the
 * record and playout parameters (sample rate, channels, buffer size in frames) and stores them in
 * native code through the nativeCache calls. It also passes route, interruption, focus and volume
 * events from AliRtcAudioManager on to native code. Most work that changes devices is posted to a
 * main-looper Handler, so the caller gets 0 back before that work runs. init sets the initialized
 * flag, which the event callbacks check; dispose clears it and tears down routing.
 */
package org.webrtc.aoq.voiceengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;
import org.webrtc.aoq.voiceengine.AliRtcAudioManager.AudioDevice;
import org.webrtc.aoq.voiceengine.audio.HardwareEarbackManager;

/**
 * Registers itself as the device-event listener of the AliRtcAudioManager it creates, so route,
 * focus, interruption and volume events arrive at the on* callbacks below.
 */
public class WebRtcAudioManager implements AliRtcAudioManager.IAudioDeviceEventListener {
    private static final String TAG = "WebRtcAudioManager";
    /**
     * Frames per buffer used before JELLY_BEAN_MR1, or when the platform does not report
     * PROPERTY_OUTPUT_FRAMES_PER_BUFFER.
     */
    private static final int DEFAULT_FRAME_PER_BUFFER = 256;
    /**
     * Last-resort value for inputBufferSize, used when no sample rate gives a positive minimum
     * record size.
     */
    private static final int DEFAULT_MIN_BUFFER_SIZE = 4096;
    /**
     * Samples are 16-bit PCM, so each channel adds 2 bytes to a frame: a mono frame is 2 bytes and
     * a stereo frame is 4.
     */
    private static final int BITS_PER_SAMPLE = 16;

    /**
     * Lower limit on the playout buffer length; at 48000 Hz it forces at least 480 frames.
     */
    private static final int MIN_NATIVE_OUTPUT_BUFFER_IN_MS = 10;

    /**
     * Passed as the last argument of every native call so native code can find its own object.
     */
    private final long nativeAudioManager;
    /**
     * Set by init and cleared by dispose; while it is false, the event callbacks drop events
     * instead of forwarding them.
     */
    private boolean initialized = false;
    private final AliRtcAudioManager aliRtcAudioManager;
    private final AudioManager audioManager;
    private int inputBufferSize;
    private int inputChannels;
    private int outputBufferSize;
    private int outputChannels;
    /**
     * Shared by the record and playout parameter methods; whichever runs last leaves its rate
     * here.
     */
    private int sampleRate;
    private boolean hardwareAEC;
    private boolean hardwareAGC;
    private boolean hardwareNS;
    private boolean lowLatencyOutput;
    private boolean lowLatencyInput;
    private boolean proAudio;
    private AlivcBusiness alivcBusiness;

    /**
     * Written inside main-thread runnables and read by onAudioRouteChanged and
     * resetHardwareEarback to decide whether earback must be re-applied.
     */
    private boolean enableHardwareEarback = false;
    /**
     * Fraction of the stream's maximum volume, computed as value * 0.1.
     */
    private float min_volume_threshold = 0;
    private Handler mHandler;
    /**
     * When true, Bluetooth SCO changes are posted to the main thread instead of running on the
     * calling thread.
     */
    private boolean delayStartBluetooth = false;

    /**
     * Static, so it applies to every instance; when false, all four event callbacks return without
     * reaching native code.
     */
    public static boolean mUiCallbackEnable = true;

    /**
     * Used only for logging.
     */
    private static String audioModeToString(int mode) {
        switch (mode) {
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            default:
                // Unknown modes keep their numeric value in the text so logs stay useful.
                return "MODE_UNKNOWN(" + mode + ")";
        }
    }

    /**
     * alivcBusiness is an ordinal into AlivcBusiness.values(), and a value out of range throws
     * ArrayIndexOutOfBoundsException; the remaining flags go unchanged to AliRtcAudioManager.
     */
    WebRtcAudioManager(
            long nativeAudioManager, int alivcBusiness, boolean audioFocus, boolean delayStartBluetooth, boolean automonitor, int enableSco) {
        AlivcLog.i(TAG, "[audio]::WebRtcAudioManager ctor" + WebRtcAudioUtils.getThreadInfo()+",alivcBusiness:"+alivcBusiness);
        this.delayStartBluetooth = delayStartBluetooth;
        this.nativeAudioManager = nativeAudioManager;
        this.audioManager =
                (AudioManager) ContextUtils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.alivcBusiness = AlivcBusiness.values()[alivcBusiness];

        this.aliRtcAudioManager =
                new AliRtcAudioManager(this.alivcBusiness, audioFocus, delayStartBluetooth, automonitor, enableSco);
        this.aliRtcAudioManager.setAudioDeviceEventListener(this);

        // The Handler must exist before initHardwareEarback, because that method posts to it right
        // away.
        mHandler = new Handler(Looper.getMainLooper());

        initHardwareEarback();
    }

    /**
     * Clears the earback flag now and posts the singleton's init to the main thread; a failure is
     * only logged.
     */
    private void initHardwareEarback() {
        enableHardwareEarback = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).init();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::init HardwareEarbackManager Init error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Unlike the other earback helpers, this queries the singleton on the calling thread.
     */
    private boolean isHardwareEarbackSupported() {
        return HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).isHardwareEarbackSupported();
    }

    /**
     * The flag is updated inside the runnable, so code that reads it right after this call may
     * still see the old value; 0 is returned before the change is applied.
     */
    private int enableHardwareEarback(final boolean enable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    enableHardwareEarback = enable;
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).enableHardwareEarback(enable);
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::init HardwareEarbackManager enableHardwareEarback error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * The volume goes to the earback manager unchanged; 0 only means the task was posted.
     */
    private int setHardwareEarbackVolume(final int volume) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).setHardwareEarbackVolume(volume);
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::init HardwareEarbackManager setHardwareEarbackVolume error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Turns earback off and back on, but only if the flag says it is enabled when the runnable
     * runs; otherwise it does nothing.
     */
    private int resetHardwareEarback() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (enableHardwareEarback) {
                        HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).enableHardwareEarback(false);
                        HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).enableHardwareEarback(true);
                    }
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::init HardwareEarbackManager resetHardwareEarback error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Posted, so it runs after any tasks already queued, such as the stopMonitor task that dispose
     * posts just before calling this.
     */
    private void destroyHardwareEarback() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HardwareEarbackManager.getInstance(ContextUtils.getApplicationContext()).destroy();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "init HardwareEarbackManager Destroy error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The volume adjustment runs later on the main thread, so the "end" log is written before it
     * happens; exceptions from it are silently discarded.
     */
    public void setMinVolumeThreshold(final int value) {
        AlivcLog.i(TAG, "[audio]::setMinVolumeThreshold start, value " + value);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InternalSetMinVolumeThreshold(value);
                } catch (Exception e) {
                }
            }
        });

        AlivcLog.i(TAG, "[audio]::setMinVolumeThreshold end");
    }

    /**
     * Only raises the stream volume, never lowers it. Example: value 5 gives a threshold of 0.5;
     * with a maximum of 15 the target is (int) 7.5 = 7, applied only if the current volume is
     * below 7. The threshold is stored even when audioManager is null.
     */
    private void InternalSetMinVolumeThreshold(final int value) {

        AlivcLog.i(TAG, "[audio]::InternalSetMinVolumeThreshold start, value " + value);

        min_volume_threshold = (float) (value * 0.1);

        if (audioManager == null) {
            return;
        }

        // MODE_NORMAL adjusts the music stream; any other mode adjusts the voice-call stream.
        if (audioManager.getMode() == AudioManager.MODE_NORMAL ) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int volume = (int) (maxVolume * min_volume_threshold);
            AlivcLog.i(TAG, "[audio]::STREAM_MUSIC, maxVolume = " + maxVolume
                    + ", currentVolume = " + currentVolume + "，setVolume = " + volume);
            if (currentVolume < volume) {
                // Flags 0 means no volume UI or sound appears while the volume is changed.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        } else {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int volume = (int) (maxVolume * min_volume_threshold);
            AlivcLog.i(TAG, "::audio::STREAM_VOICE_CALL,  maxVolume = " + maxVolume
                    + ", currentVolume = " + currentVolume + ", setVolume = " + volume);
            if (currentVolume < volume) {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
            }
        }

        AlivcLog.i(TAG, "[audio]::InternalSetMinVolumeThreshold end");
    }

    /**
     * Passes the requested mode to AliRtcAudioManager as its target mode.
     */
    public int setAudioMode(int mode) {
        AlivcLog.i(TAG, "[audio]::setMode start, mode " + mode);
        if (this.aliRtcAudioManager != null) {
            this.aliRtcAudioManager.setTargetAudioMode(mode);
        }
        return -1;
    }

    /**
     * Registration happens later on the main thread, so 0 is returned before focus is requested; a
     * failure is only logged.
     */
    public int RequestAudioFocus() {
        AlivcLog.i(TAG, "[audio]::RequestAudioFocus, AlivcBusiness=" + alivcBusiness.ordinal());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.registerAudioFocusChangeListener();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "registerAudioFocusChangeListener error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Counterpart of RequestAudioFocus: posts unregistration to the main thread and returns 0 at
     * once.
     */
    public int AbandonAudioFocus() {
        AlivcLog.i(TAG, "[audio]::AbandonAudioFocus , AlivcBusiness=" + alivcBusiness.ordinal());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.unRegisterAudioFocusChangeListener();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "unRegisterAudioFocusChangeListener error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Reads the speakerphone state on the main thread and sets it again as the default device,
     * passing true as the second argument.
     */
    private void resetSpeakerphone() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
                if (isSpeakerPhoneOn) {
                    aliRtcAudioManager.setDefaultAudioDevice(AudioDevice.SPEAKER_PHONE, true);
                } else {
                    aliRtcAudioManager.setDefaultAudioDevice(AudioDevice.EARPIECE, true);
                }
            }
        });
    }

    /**
     * AEC is probed only when it is requested and the brand is not "alps"; AGC is always reported
     * as false. NS, low latency and pro audio are probed only for other brands and stay false for
     * "alps". All six flags are then stored in native code.
     */
    private void updateAudioParameters(boolean enableAEC, boolean enableNS) {
        String brand = Build.BRAND;
        if (enableAEC && !brand.equals("alps")) {
            hardwareAEC = isAcousticEchoCancelerSupported();
        } else {
            hardwareAEC = false;
        }
        hardwareAGC = false;
        hardwareNS = false;
        lowLatencyOutput = false;
        lowLatencyInput = false;
        proAudio = false;
        if (!brand.equals("alps")) {
            hardwareNS = isNoiseSuppressorSupported();
            lowLatencyOutput = isLowLatencyOutputSupported();
            lowLatencyInput = isLowLatencyInputSupported();
            proAudio = isProAudioSupported();
        }
        nativeCacheAudioFeatures(
                hardwareAEC, hardwareAGC, hardwareNS, lowLatencyOutput, lowLatencyInput, proAudio, nativeAudioManager);
    }

    /**
     * Sets the default device with the second argument false, while enableSpeakerphone selects a
     * device with true; both run on the main thread.
     */
    private void setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeakerphone) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aliRtcAudioManager != null) {
                    if (defaultToSpeakerphone) {
                        aliRtcAudioManager.setDefaultAudioDevice(AudioDevice.SPEAKER_PHONE, false);
                    }
                    else {
                        aliRtcAudioManager.setDefaultAudioDevice(AudioDevice.EARPIECE, false);
                    }
                }
            }
        });
    }

    /**
     * True selects the speakerphone and false selects the earpiece; the switch is posted to the
     * main thread.
     */
    private void enableSpeakerphone(boolean enable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aliRtcAudioManager != null) {
                    if (enable) {
                        aliRtcAudioManager.selectAudioDevice(AudioDevice.SPEAKER_PHONE, true);
                    }
                    else {
                        aliRtcAudioManager.selectAudioDevice(AudioDevice.EARPIECE, true);
                    }
                }
            }
        });
    }

    /**
     * The same runnable serves both paths, so the SCO change and its log happen either right away
     * on the caller's thread or later on the main thread.
     */
    private void enableBluetoothSCOMode(final boolean enable) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (aliRtcAudioManager != null) {
                    AlivcLog.i(TAG, "[audio]::enableBluetoothSCOMode " + enable);
                    aliRtcAudioManager.enableBluetoothSCO(enable);
                }
                else {
                    AlivcLog.e(TAG, "[audio]::enableBluetoothSCOMode failed. enable: " + enable);
                }
            }
        };

        if (!delayStartBluetooth) {
            r.run();
        }
        else {
            mHandler.post(r);
        }
    }

    /**
     * Monitoring starts on the main thread after this returns 0.
     */
    private int startAudioRouter() {
        AlivcLog.i(TAG, "[audio]::startAudioRouter" + WebRtcAudioUtils.getThreadInfo());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.startMonitor();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::startAudioRouter error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Restores the saved audio state before it stops monitoring, both inside one posted task, so a
     * failure in restoreState skips stopMonitor.
     */
    private int stopAudioRouter() {
        AlivcLog.i(TAG, "[audio]::stopAudioRouter" + WebRtcAudioUtils.getThreadInfo());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.restoreState();
                    aliRtcAudioManager.stopMonitor();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::stopAudioRouter error: " + e.getMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Idempotent: later calls return true without doing anything. The first call only logs the
     * current audio mode and sets the flag.
     */
    private boolean init() {
        AlivcLog.i(TAG, "[audio]::init" + WebRtcAudioUtils.getThreadInfo() + ", AlivcBusiness=" + alivcBusiness.ordinal());

        if (initialized) {
            return true;
        }

        int audioMode = audioManager.getMode();
        AlivcLog.i(TAG, "[audio]::audio mode is: " + audioModeToString(audioMode));

        initialized = true;

        return true;
    }

    /**
     * Does nothing unless init has run. The listener is detached first so no more events reach
     * native code; restoreState then runs on the calling thread, while stopMonitor and the earback
     * teardown are posted.
     */
    private void dispose() {
        AlivcLog.i(TAG, "[audio]::dispose" + WebRtcAudioUtils.getThreadInfo() + ", AlivcBusiness=" + alivcBusiness.ordinal());
        if (!initialized) {
            return;
        }

        initialized = false;

        aliRtcAudioManager.setAudioDeviceEventListener(null);
        aliRtcAudioManager.restoreState();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    aliRtcAudioManager.stopMonitor();
                } catch (Exception e) {
                    AlivcLog.e(TAG, "[audio]::stopAudioRouter error: " + e.getMessage());
                }
            }
        });

        destroyHardwareEarback();
    }

    /**
     * Checks the RECORD_AUDIO permission against the application context.
     */
    private boolean hasAudioRecordPermission() {
        return WebRtcAudioUtils.hasPermission(
                ContextUtils.getApplicationContext(), android.Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Chooses the record rate in stages: a caller rate that AudioRecord accepts; otherwise the
     * native output rate; then, if the buffer is still not positive, the first of
     * 48000/44100/16000/8000 that works; finally DEFAULT_MIN_BUFFER_SIZE. Example: a rate of 0
     * with low-latency input off takes the native rate, say 48000, with AudioRecord's minimum
     * frame count.
     */
    private void getAudioRecordParameters(boolean enableAEC, int channels, int sampleRate) {
        if (!initialized) {
            AlivcLog.w(TAG, "[audio]::getAudioRecordParameters virtualAudioRecord ,without init");
        }

        inputChannels = channels;

        //if channels specified and sample rate, check is valid
        if (sampleRate > 0) {
            // AudioRecord.getMinBufferSize returns a negative error code for unsupported settings;
            // after division this becomes zero or negative (for example -2 / 4 = 0), which marks
            // the rate as invalid.
            inputBufferSize = getMinInputFrameSize(sampleRate, inputChannels);
            if (inputBufferSize <= 0) {
                sampleRate = 0;
            }
        }

        //valid sample rate not specified
        if (sampleRate <= 0) {
            sampleRate = getNativeOutputSampleRate();
        }

        // Stored in the shared field, which getAudioPlayoutParameters overwrites later with the
        // native output rate.
        WebRtcAudioManager.this.sampleRate = sampleRate;

        //low latency ? get the fixed size buffer:minimum size buffer
        inputBufferSize =
                !lowLatencyInput ? getMinInputFrameSize(this.sampleRate, inputChannels) : getLowLatencyInputFramesPerBuffer();
        //buffer check
        if (inputBufferSize <= 0 || WebRtcAudioManager.this.sampleRate <= 0) {
            //iterator most common sample rate
            for (int rate : new int[]{48000, 44100, 16000, 8000}) {
                // The first candidate rate with a positive minimum frame count replaces the
                // current rate.
                inputBufferSize = getMinInputFrameSize(rate, inputChannels);
                if (inputBufferSize > 0) {
                    WebRtcAudioManager.this.sampleRate = rate;
                    break;
                }
            }
        }

        //fix buffer size
        if (inputBufferSize <= 0) {
            inputBufferSize = DEFAULT_MIN_BUFFER_SIZE;
        }

        //cache into native
        nativeCacheAudioRecordParameters(
                WebRtcAudioManager.this.sampleRate,
                WebRtcAudioManager.this.inputChannels,
                inputBufferSize,
                nativeAudioManager);
    }

    /**
     * The rate is always the native output rate. With virtualAudioPlay, the buffer is the
     * low-latency frame count or AudioTrack's minimum; without it, the native frames per buffer
     * with the 10 ms minimum.
     */
    private void getAudioPlayoutParameters(boolean virtualAudioPlay, int channels) {

        if (!initialized) {
            AlivcLog.w(TAG, "[audio]::getAudioPlayoutParameters virtualAudioPlay ,without init");
        }

        outputChannels = channels;

        //get sample rate
        sampleRate = getNativeOutputSampleRate();

        if (virtualAudioPlay) {
            //low latency ? get the fixed size buffer:minimum buffer
            outputBufferSize =
                    lowLatencyOutput ? getLowLatencyOutputFramesPerBuffer() : getMinOutputFrameSize(sampleRate, outputChannels);
        } else {
            //set output fixed buffer
            outputBufferSize = getMinNativeOutputFramesPerBuffer(sampleRate);
        }
        //cache into native
        nativeCacheAudioPlayoutParameters(
                sampleRate, outputChannels, outputBufferSize, nativeAudioManager);
    }

    private boolean isLowLatencyOutputSupported() {
        return ContextUtils.getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    /**
     * Low-latency input requires Lollipop or higher together with the low-latency output feature.
     */
    public boolean isLowLatencyInputSupported() {
        return WebRtcAudioUtils.runningOnLollipopOrHigher() && isLowLatencyOutputSupported();
    }

    /**
     * Pro audio counts only on Marshmallow or higher when the device declares FEATURE_AUDIO_PRO.
     */
    private boolean isProAudioSupported() {
        return WebRtcAudioUtils.runningOnMarshmallowOrHigher()
                && ContextUtils.getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_AUDIO_PRO);
    }

    /**
     * An overridden default rate wins; before JELLY_BEAN_MR1 the default rate is used; otherwise
     * the platform's reported output rate.
     */
    private int getNativeOutputSampleRate() {
        if (WebRtcAudioUtils.isDefaultSampleRateOverridden()) {
            AlivcLog.i(TAG,
                    "[audio]::Default sample rate is overriden to " + WebRtcAudioUtils.getDefaultSampleRateHz() + " Hz");
            return WebRtcAudioUtils.getDefaultSampleRateHz();
        }
        int sampleRateHz;
        if (WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
            sampleRateHz = getSampleRateOnJellyBeanMR1OrHigher();
        } else {
            sampleRateHz = WebRtcAudioUtils.getDefaultSampleRateHz();
        }
        AlivcLog.i(TAG, "[audio]::Sample rate is set to " + sampleRateHz + " Hz");
        return sampleRateHz;
    }

    /**
     * Integer.parseInt throws NumberFormatException if the reported property is not numeric.
     */
    private int getNativeOutputFramesPerBuffer() {
        if (!WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
            return DEFAULT_FRAME_PER_BUFFER;
        }
        String framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (framesPerBuffer == null) {
            return DEFAULT_FRAME_PER_BUFFER;
        }
        return Integer.parseInt(framesPerBuffer);
    }

    /**
     * Example: 64 frames at 48000 Hz is about 1.33 ms, below 10 ms, so 10 * 48000 / 1000 = 480
     * frames is returned; 960 frames (20 ms) is kept as is.
     */
    private int getMinNativeOutputFramesPerBuffer(int sampleRate) {
        WebRtcAudioUtils.assertTrue(sampleRate > 0);
        int nativeOutputFramesPerBuffer = getNativeOutputFramesPerBuffer();
        float bufferSizeInMilliSeconds = nativeOutputFramesPerBuffer * 1000.0f / sampleRate;
        if (bufferSizeInMilliSeconds < MIN_NATIVE_OUTPUT_BUFFER_IN_MS) {
            nativeOutputFramesPerBuffer =
                    (MIN_NATIVE_OUTPUT_BUFFER_IN_MS * sampleRate) / 1000;
        }
        return nativeOutputFramesPerBuffer;
    }

    /**
     * Falls back to the default rate when the platform reports no output sample rate.
     */
    private int getSampleRateOnJellyBeanMR1OrHigher() {
        String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        return (sampleRateString == null) ? WebRtcAudioUtils.getDefaultSampleRateHz()
                : Integer.parseInt(sampleRateString);
    }

    /**
     * Asserts that low latency is supported, then reads the same property as
     * getNativeOutputFramesPerBuffer, with the same default.
     */
    private int getLowLatencyOutputFramesPerBuffer() {
        WebRtcAudioUtils.assertTrue(isLowLatencyOutputSupported());
        if (!WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
            return DEFAULT_FRAME_PER_BUFFER;
        }
        String framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        return framesPerBuffer == null ? DEFAULT_FRAME_PER_BUFFER : Integer.parseInt(framesPerBuffer);
    }

    private static boolean isAcousticEchoCancelerSupported() {
        return WebRtcAudioEffects.canUseAcousticEchoCanceler();
    }

    private static boolean isNoiseSuppressorSupported() {
        return WebRtcAudioEffects.canUseNoiseSuppressor();
    }

    /**
     * Turns AudioTrack's minimum size in bytes into frames. Example: stereo at 48000 Hz has 4
     * bytes per frame, so a 15360-byte minimum gives 3840 frames.
     */
    private static int getMinOutputFrameSize(int sampleRateInHz, int numChannels) {
        final int bytesPerFrame = numChannels * (BITS_PER_SAMPLE / 8);
        final int channelConfig =
                (numChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
        return AudioTrack.getMinBufferSize(
                sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
                / bytesPerFrame;
    }

    /**
     * Input uses the output frames-per-buffer value once low-latency input support is asserted.
     */
    private int getLowLatencyInputFramesPerBuffer() {
        WebRtcAudioUtils.assertTrue(isLowLatencyInputSupported());
        return getLowLatencyOutputFramesPerBuffer();
    }

    /**
     * Record-side counterpart of getMinOutputFrameSize, using AudioRecord and input channel masks;
     * only a channel count of 1 selects mono.
     */
    private static int getMinInputFrameSize(int sampleRateInHz, int numChannels) {
        final int bytesPerFrame = numChannels * (BITS_PER_SAMPLE / 8);
        final int channelConfig =
                (numChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        return AudioRecord.getMinBufferSize(
                sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
                / bytesPerFrame;
    }


    // called by aliRtcAudioManager when the route ,sco state is changed
    @Override
    public void onAudioRouteChanged(int audioRoute) {
        // Each callback first checks initialized and then mUiCallbackEnable, and returns early if
        // either is false.
        if (!initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioRouteChanged failed ,without init");
            return;
        }
        if (!mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioRouteChanged failed ,can not callback native");
            return;
        }
        AlivcLog.i(TAG, "[audio]::onAudioRouteChanged, audioDeviceType: " + audioRoute);
        nativeOnAudioRouteChanged(audioRoute, nativeAudioManager);
        // After native code is told of route 1, earback is enabled again if it is currently on.
        if (1 == audioRoute && enableHardwareEarback) {
            enableHardwareEarback(enableHardwareEarback);
        }
    }

    @Override
    public void onAudioInterrupted(boolean interrupted) {
        if (!initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioInterrupted failed ,without init");
            return;
        }
        if (!mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioInterrupted failed ,can not callback native");
            return;
        }
        AlivcLog.i(TAG, "[audio]::onAudioInterrupted, Interrupted: " + interrupted);
        nativeOnAudioInterrupted(interrupted, nativeAudioManager);
    }

    @Override
    public void onAudioFocusChanged(int audioFocusChanged) {
        if (!initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioFocusChanged failed ,without init");
            return;
        }
        if (!mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioFocusChanged failed ,can not callback native");
            return;
        }
        AlivcLog.i(TAG, "[audio]::onAudioFocusChanged, audioFocusChanged: " + audioFocusChanged);
        nativeOnAudioFocusChanged(audioFocusChanged, nativeAudioManager);
    }

    @Override
    public void onAudioVolumeChanged(int audioVolume, int voiceVolume) {
        if (!initialized) {
            AlivcLog.e(TAG, "[audio]::onAudioVolumeChanged failed ,without init");
            return;
        }
        if (!mUiCallbackEnable) {
            AlivcLog.e(TAG, "[audio]::onAudioVolumeChanged failed ,can not callback native");
            return;
        }
        AlivcLog.i(TAG, "[audio]::onAudioVolumeChanged, mediaVolume: " + audioVolume + " voiceVolume: " + voiceVolume);
        nativeOnAudioVolumeChanged(audioVolume, voiceVolume, nativeAudioManager);
    }

    /**
     * Stores the probed feature flags in the native object named by the handle.
     */
    private native void nativeCacheAudioFeatures(boolean hardwareAEC, boolean hardwareAGC,
                                                 boolean hardwareNS, boolean lowLatencyOutput, boolean lowLatencyInput, boolean proAudio,
                                                 long nativeAudioManager);

    private native void nativeCacheAudioPlayoutParameters(
            int sampleRateHz, int channels, int outputBufferSize, long nativeAudioManager);

    private native void nativeCacheAudioRecordParameters(
            int sampleRateHz, int channels, int inputBufferSize, long nativeAudioManager);

    private native void nativeOnAudioRouteChanged(int audioRoute, long nativeAudioManager);

    private native void nativeOnAudioInterrupted(boolean interrupted, long nativeAudioManager);

    private native void nativeOnAudioFocusChanged(int audioFocusChanged, long nativeAudioManager);

    private native void nativeOnAudioVolumeChanged(int audioVolume, int voiceVolume, long nativeAudioManager);
}
