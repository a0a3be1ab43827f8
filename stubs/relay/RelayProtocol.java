/*
 * Part of the stand-in for the voice agent's relay (see RelayServer): the wire that the relay
 * replacement and the AOQ client replacement share. A frame is a type byte, a length and the bytes.
 */
package relay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RelayProtocol {
    public static final byte HELLO = 1;
    public static final byte ACCEPT = 2;
    public static final byte REFUSE = 3;
    public static final byte DATA = 4;
    public static final byte AUDIO = 5;
    private static final int MAX_FRAME = 1 << 20;

    private RelayProtocol() {}

    public static final class Frame {
        public final byte type;
        public final byte[] payload;

        Frame(byte type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    public static void write(DataOutputStream out, byte type, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    public static Frame read(DataInputStream in) throws IOException {
        byte type = in.readByte();
        int length = in.readInt();
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Frame(type, payload);
    }

    /** The hello: token, sid, certFingerprint and workspaceIdHash. */
    public static byte[] hello(String token, String sid, String certFingerprint, String workspaceIdHash)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String field : new String[] {token, sid, certFingerprint, workspaceIdHash}) {
            out.writeUTF(field == null ? "" : field);
        }
        return bytes.toByteArray();
    }

    public static String[] parseHello(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
        String[] fields = new String[4];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = in.readUTF();
        }
        return fields;
    }
}
