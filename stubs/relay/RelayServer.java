/*
 * Stand-in for the voice agent's relay, the server side that the AOQ client connects to: a small
 * loopback server. It accepts a client whose hello holds a non-empty token and sid and refuses the
 * others, sends each data message back, and sends each uplink audio frame (16 kHz mono, 16-bit)
 * back as downlink audio converted to 24 kHz. Run: main(port); tests start it on a free port (0).
 */
package relay;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RelayServer implements Closeable {
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public RelayServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop, "relay-accept");
    }

    public int port() {
        return server.getLocalPort();
    }

    private static void daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                daemon(() -> serve(socket), "relay-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            RelayProtocol.Frame hello = RelayProtocol.read(in);
            String[] fields = hello.type == RelayProtocol.HELLO ? RelayProtocol.parseHello(hello.payload) : null;
            if (fields == null || fields[0].isEmpty() || fields[1].isEmpty()) {
                RelayProtocol.write(out, RelayProtocol.REFUSE,
                        "token and sid are required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            RelayProtocol.write(out, RelayProtocol.ACCEPT, new byte[0]);
            while (true) {
                RelayProtocol.Frame frame = RelayProtocol.read(in);
                if (frame.type == RelayProtocol.DATA) {
                    RelayProtocol.write(out, RelayProtocol.DATA, frame.payload);
                } else if (frame.type == RelayProtocol.AUDIO) {
                    RelayProtocol.write(out, RelayProtocol.AUDIO, upsample16kTo24k(frame.payload));
                }
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            clients.remove(socket);
        }
    }

    /** 16-bit little-endian mono, linearly interpolated from 16 kHz to 24 kHz (3 samples for 2). */
    static byte[] upsample16kTo24k(byte[] pcm) {
        int n = pcm.length / 2;
        byte[] out = new byte[n * 3 / 2 * 2];
        for (int i = 0; i < out.length / 2; i++) {
            int j = i * 2 / 3;
            double frac = i * 2 / 3.0 - j;
            int a = sample(pcm, j);
            int b = sample(pcm, Math.min(j + 1, n - 1));
            int s = (int) Math.round(a + (b - a) * frac);
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    private static int sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : clients) {
            socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        RelayServer relay = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 7788);
        System.out.println("relay listening on 127.0.0.1:" + relay.port());
        Thread.currentThread().join();
    }
}
