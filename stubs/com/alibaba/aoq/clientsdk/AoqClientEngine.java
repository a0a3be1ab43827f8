/*
 * Stand-in for the AOQ client SDK (com.alibaba.aoq.clientsdk), a closed vendor SDK that no
 * registry serves: a small working replacement with only the members that AoqAivoiceEngine calls.
 * It connects to a relay over TCP (relay.RelayProtocol), sends and receives data messages and
 * audio, records the microphone with AudioRecord, reports the local audio level, and drives
 * WebRtcAudioManager as the SDK's native engine does; reflection stands in for JNI, and
 * ShadowWebRtcAudioManager for the native methods.
 */
package com.alibaba.aoq.clientsdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.voiceengine.WebRtcAudioManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import relay.RelayProtocol;

public class AoqClientEngine {
    private static final String TAG = "AoqClientEngine";
    public static final int ERR_NOT_CONNECTED = -1;
    public static final int ERR_CONNECT_FAILED = -10;
    public static final int ERR_NO_RECORD_PERMISSION = -20;
    public static final int ERR_AUDIO_RECORD = -21;
    /** The level (RMS of full scale) from which the local audio counts as speech. */
    static final double SPEECH_LEVEL = 0.02;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static AoqClientEngine instance;

    public enum AoqConnectionStatus {
        AoqConnectionStatusDisconnected,
        AoqConnectionStatusConnecting,
        AoqConnectionStatusConnected,
        AoqConnectionStatusFailed,
    }

    public enum AoqTrackType { AoqTrackTypeAudio, AoqTrackTypeData }

    public enum AoqEncoderType { AoqEncoderTypeAudioPCM }

    public enum AoqAudioObserverMode { AoqAudioObserverModeReadWrite }

    public enum AoqAudioSource { AoqAudioSourcePlayback }

    public static class AoqCreateConfig {
        public String workDir;
        public boolean isBTScoMode;
        public boolean enableDumpAudio;
        public String extras;
    }

    public static class AoqAudioCodecConfig {
        public AoqTrackType trackType;
        public AoqEncoderType codecType;
        public int sampleRate;
        public int channel;
    }

    public static class AoqRelayEndpoint {
        public int routeIndex;
        public String endpoint = "";
        public int port;
    }

    public static class AoqTrackParam {
        public AoqTrackType trackType;
    }

    public static class AoqConnectConfig {
        public String token;
        public String sid;
        public String certFingerprint;
        public String workspaceIdHash;
        public List<AoqRelayEndpoint> relayEndpoints = new ArrayList<>();
        public List<AoqTrackParam> publishTracks = new ArrayList<>();
        public List<AoqTrackParam> subscribeTracks = new ArrayList<>();
    }

    public static class AoqAudioCaptureConfig {
        public boolean isExternal;
        public boolean isVoipMode;
        public int channel = 1;
    }

    public static class AoqAudioPlaybackConfig {
        public boolean isExternal;
        public boolean isVoipMode;
        public boolean isDefaultSpeaker;
        public int channel = 1;
    }

    public static class AoqAudioObserverConfig {
        public int sampleRate;
        public int channels;
        public AoqAudioObserverMode mode;
    }

    public static class AoqAudioVolumeIndicationConfig {
        public boolean reportSpeech;
        public int interval;
        public int smooth;
    }

    public static class AoqDataMsg {
        public byte[] data;
    }

    public static class AoqAudioVolume {
        public double volume;
        public boolean isSpeech;
    }

    public static class AoqAudioFrameData {
        public byte[] dataPtr;
        public int dataSize;
        public int samplesPerSec;
        public int numOfChannels;
        public int bytesPerSample;
    }

    private final long handle = NEXT_HANDLE.getAndIncrement();
    private final NativeAudioManager nativeSide = NativeAudioManager.of(handle);
    private final AoqClientListener listener;
    private final WebRtcAudioManager audioManager;

    private volatile AoqAudioCodecConfig encoderConfig = new AoqAudioCodecConfig();
    private volatile AoqAudioCodecConfig decoderConfig = new AoqAudioCodecConfig();
    private volatile boolean sendAudio;
    private volatile boolean muted;
    private volatile boolean playbackObserved;
    private volatile boolean playerStarted;
    private volatile AoqClientListener.AoqAudioFrameListener frameListener;
    private volatile AoqAudioVolumeIndicationConfig indication;
    private Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean capturing;
    private Thread captureThread;

    private AoqClientEngine(AoqCreateConfig config, AoqClientListener listener) throws ReflectiveOperationException {
        this.listener = listener;
        nativeSide.listener = listener;
        Constructor<WebRtcAudioManager> ctor = WebRtcAudioManager.class.getDeclaredConstructor(
                long.class, int.class, boolean.class, boolean.class, boolean.class, int.class);
        ctor.setAccessible(true);
        audioManager = ctor.newInstance(handle, 0, true, false, false, config.isBTScoMode ? 1 : 0);
        callAudioManager("init");
        callAudioManager("updateAudioParameters", true, true);
        callAudioManager("enableBluetoothSCOMode", config.isBTScoMode);
    }

    public static synchronized AoqClientEngine createEngine(
            Context context, AoqCreateConfig config, AoqClientListener listener) throws ReflectiveOperationException {
        ContextUtils.initialize(context);
        instance = new AoqClientEngine(config, listener);
        return instance;
    }

    public static String getVersion() {
        return "1.0.0-replacement";
    }

    public static synchronized void destroy() {
        AoqClientEngine engine = instance;
        instance = null;
        if (engine == null) {
            return;
        }
        engine.disconnect();
        engine.stopAudioCapture();
        if (engine.playerStarted) {
            engine.stopAudioPlayer();
        }
        engine.callAudioManager("dispose");
        NativeAudioManager.remove(engine.handle);
    }

    /** Calls one of WebRtcAudioManager's methods as the native engine does over JNI. */
    private Object callAudioManager(String name, Object... args) {
        for (Method method : WebRtcAudioManager.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(audioManager, args);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(name + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new NoSuchMethodError(name);
    }

    public int setAudioEncoderConfig(AoqAudioCodecConfig config) {
        encoderConfig = config;
        return 0;
    }

    public int setAudioDecoderConfig(AoqAudioCodecConfig config) {
        decoderConfig = config;
        return 0;
    }

    public int enableSendMediaStream(AoqTrackType trackType, boolean enable) {
        if (trackType == AoqTrackType.AoqTrackTypeAudio) {
            sendAudio = enable;
        }
        return 0;
    }

    /** Tries the relays in routeIndex order; 0 once one accepts the hello. */
    public int connect(AoqConnectConfig config) {
        disconnect();
        listener.onConnectionStatusChange(AoqConnectionStatus.AoqConnectionStatusConnecting);
        List<AoqRelayEndpoint> relays = new ArrayList<>(config.relayEndpoints);
        relays.sort(Comparator.comparingInt(r -> r.routeIndex));
        for (AoqRelayEndpoint relay : relays) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(relay.endpoint, relay.port), CONNECT_TIMEOUT_MS);
                s.setSoTimeout(CONNECT_TIMEOUT_MS);
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream o = new DataOutputStream(s.getOutputStream());
                RelayProtocol.write(o, RelayProtocol.HELLO, RelayProtocol.hello(
                        config.token, config.sid, config.certFingerprint, config.workspaceIdHash));
                RelayProtocol.Frame reply = RelayProtocol.read(in);
                if (reply.type != RelayProtocol.ACCEPT) {
                    throw new IOException("refused: " + new String(reply.payload, "UTF-8"));
                }
                s.setSoTimeout(0);
                synchronized (this) {
                    socket = s;
                    out = o;
                }
                listener.onConnectionStatusChange(AoqConnectionStatus.AoqConnectionStatusConnected);
                Thread reader = new Thread(() -> receive(s, in), "aoq-receive");
                reader.setDaemon(true);
                reader.start();
                return 0;
            } catch (IOException e) {
                listener.onWarning(ERR_CONNECT_FAILED, relay.endpoint + ":" + relay.port + " " + e.getMessage());
                closeQuietly(s);
            }
        }
        listener.onConnectionStatusChange(AoqConnectionStatus.AoqConnectionStatusFailed);
        return ERR_CONNECT_FAILED;
    }

    public int disconnect() {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        if (s != null && close(s)) {
            listener.onConnectionStatusChange(AoqConnectionStatus.AoqConnectionStatusDisconnected);
        }
        return 0;
    }

    /** True for the one caller that closes the current connection. */
    private synchronized boolean close(Socket s) {
        if (socket != s) {
            return false;
        }
        socket = null;
        out = null;
        closeQuietly(s);
        return true;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private void receive(Socket s, DataInputStream in) {
        try {
            while (true) {
                RelayProtocol.Frame frame = RelayProtocol.read(in);
                if (frame.type == RelayProtocol.DATA) {
                    AoqDataMsg msg = new AoqDataMsg();
                    msg.data = frame.payload;
                    listener.onDataMsg(msg);
                } else if (frame.type == RelayProtocol.AUDIO) {
                    playback(frame.payload);
                }
            }
        } catch (IOException e) {
            // The connection ended.
        }
        if (close(s)) {
            listener.onConnectionStatusChange(AoqConnectionStatus.AoqConnectionStatusDisconnected);
        }
    }

    /** Downlink audio goes to the frame listener in the decoder's format while the player runs. */
    private void playback(byte[] pcm) {
        AoqClientListener.AoqAudioFrameListener l = frameListener;
        if (l == null || !playbackObserved || !playerStarted) {
            return;
        }
        AoqAudioFrameData frame = new AoqAudioFrameData();
        frame.dataPtr = pcm;
        frame.dataSize = pcm.length;
        frame.samplesPerSec = decoderConfig.sampleRate;
        frame.numOfChannels = decoderConfig.channel;
        frame.bytesPerSample = 2;
        l.onPlaybackAudioFrame(frame);
    }

    public int sendDataMsg(AoqDataMsg msg) {
        DataOutputStream o = out;
        if (o == null) {
            return ERR_NOT_CONNECTED;
        }
        try {
            RelayProtocol.write(o, RelayProtocol.DATA, msg.data == null ? new byte[0] : msg.data);
            return 0;
        } catch (IOException e) {
            return ERR_NOT_CONNECTED;
        }
    }

    public int setAudioFrameObserver(AoqClientListener.AoqAudioFrameListener listener) {
        frameListener = listener;
        return 0;
    }

    public int enableAudioFrameObserver(boolean enable, AoqAudioSource source, AoqAudioObserverConfig config) {
        if (source == AoqAudioSource.AoqAudioSourcePlayback) {
            playbackObserved = enable;
        }
        return 0;
    }

    /** Records the microphone in the encoder's rate with the parameters WebRtcAudioManager reports. */
    public synchronized int startAudioCapture(AoqAudioCaptureConfig config) {
        if (capturing) {
            return 0;
        }
        if (!(Boolean) callAudioManager("hasAudioRecordPermission")) {
            return ERR_NO_RECORD_PERMISSION;
        }
        callAudioManager("getAudioRecordParameters", true, config.channel, encoderConfig.sampleRate);
        int rate = nativeSide.recordSampleRate;
        int channels = nativeSide.recordChannels;
        int mask = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int bufferBytes = Math.max(nativeSide.recordBufferFrames * 2 * channels,
                AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = new AudioRecord(
                config.isVoipMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                rate, mask, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return ERR_AUDIO_RECORD;
        }
        Log.i(TAG, "capture " + rate + " Hz, " + channels + " ch, " + bufferBytes + " bytes; hardware AEC "
                + nativeSide.hardwareAec + ", NS " + nativeSide.hardwareNs);
        callAudioManager("startAudioRouter");
        record.startRecording();
        capturing = true;
        captureThread = new Thread(() -> capture(record, rate, channels), "aoq-capture");
        captureThread.start();
        return 0;
    }

    private void capture(AudioRecord record, int rate, int channels) {
        byte[] buffer = new byte[rate / 100 * channels * 2];
        ArrayDeque<Double> recent = new ArrayDeque<>();
        double sumSquares = 0;
        long samples = 0;
        long windowStart = System.nanoTime();
        while (capturing) {
            int n = record.read(buffer, 0, buffer.length);
            if (n < 0) {
                listener.onError(ERR_AUDIO_RECORD, "AudioRecord.read " + n);
                break;
            }
            boolean silent = muted;
            DataOutputStream o = out;
            if (!silent && sendAudio && o != null && n > 0) {
                try {
                    RelayProtocol.write(o, RelayProtocol.AUDIO, Arrays.copyOf(buffer, n));
                } catch (IOException e) {
                    // The receiver reports the lost connection.
                }
            }
            for (int i = 0; i + 1 < n; i += 2) {
                int s = silent ? 0 : (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                sumSquares += (double) s * s;
            }
            samples += n / 2;
            AoqAudioVolumeIndicationConfig ind = indication;
            long now = System.nanoTime();
            if (ind != null && now - windowStart >= ind.interval * 1_000_000L) {
                recent.addLast(samples == 0 ? 0 : Math.sqrt(sumSquares / samples) / 32768.0);
                while (recent.size() > Math.max(1, ind.smooth)) {
                    recent.removeFirst();
                }
                AoqAudioVolume volume = new AoqAudioVolume();
                volume.volume = recent.stream().mapToDouble(Double::doubleValue).average().orElse(0);
                volume.isSpeech = ind.reportSpeech && volume.volume >= SPEECH_LEVEL;
                listener.onLocalAudioVolumeIndication(volume);
                sumSquares = 0;
                samples = 0;
                windowStart = now;
            }
        }
        record.stop();
        record.release();
    }

    public synchronized int stopAudioCapture() {
        if (!capturing) {
            return 0;
        }
        capturing = false;
        try {
            captureThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        callAudioManager("stopAudioRouter");
        return 0;
    }

    public int muteAudioCapture(boolean mute) {
        muted = mute;
        return 0;
    }

    public int enableLocalAudioVolumeIndication(AoqAudioVolumeIndicationConfig config) {
        indication = config;
        return 0;
    }

    public int startAudioPlayer(AoqAudioPlaybackConfig config) {
        callAudioManager("getAudioPlayoutParameters", config.isExternal, config.channel);
        Log.i(TAG, "playout " + nativeSide.playoutSampleRate + " Hz, " + nativeSide.playoutChannels + " ch, "
                + nativeSide.playoutBufferFrames + " frames");
        callAudioManager("RequestAudioFocus");
        playerStarted = true;
        return 0;
    }

    public int stopAudioPlayer() {
        playerStarted = false;
        callAudioManager("AbandonAudioFocus");
        return 0;
    }

    /** The resulting route comes back as onAudioDeviceRouteChanged. */
    public int enableSpeakerphone(boolean enable) {
        callAudioManager("enableSpeakerphone", enable);
        return 0;
    }
}
