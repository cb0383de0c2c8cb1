/*
 * Stand-in for the TightVNC viewer's RFB protocol class (outside code, not served by any registry).
 * It speaks only the RFB subset that the gaze server stand-in speaks: version 3.8, security None,
 * one 32 bpp true colour pixel format, and the Raw and CopyRect encodings.
 */
package TightVnc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RfbProto {

    /** Every write holds this lock, so messages from different threads never interleave. */
    public final Object inlock = new Object();

    public int framebufferWidth, framebufferHeight;
    public String desktopName;
    public int updateNRects;
    public int updateRectX, updateRectY, updateRectW, updateRectH, updateRectEncoding;

    protected final Socket sock;
    protected final DataInputStream is;
    protected final OutputStream os;

    /**
     * Unlike TightVNC's RfbProto, whose constructor only opens the socket, this one runs the whole
     * handshake up to ServerInit and always answers with version 3.8.
     */
    public RfbProto(String host, int port, VncViewer viewer) throws IOException {
        sock = new Socket(host, port);
        is = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        os = sock.getOutputStream();

        byte[] version = new byte[12];
        readFully(version);
        if (!new String(version, StandardCharsets.US_ASCII).startsWith("RFB ")) {
            throw new IOException("Not an RFB server");
        }
        writeFully("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));

        int nTypes = readU8();
        if (nTypes == 0) {
            throw new IOException(readReason());
        }
        byte[] types = new byte[nTypes];
        readFully(types);
        // Only security type None (1) is accepted; TightVNC's class also supports VNC
        // authentication.
        if (new String(types, StandardCharsets.ISO_8859_1).indexOf(1) < 0) {
            throw new IOException("The server asks for authentication, which is not supported");
        }
        writeFully(new byte[] {1});
        if (readU32() != 0) {
            throw new IOException(readReason());
        }

        writeFully(new byte[] {1}); // ClientInit: shared
        framebufferWidth = readU16();
        framebufferHeight = readU16();
        skipBytes(16); // the server's pixel format; ours is set with writeSetPixelFormat
        byte[] name = new byte[readU32()];
        readFully(name);
        desktopName = new String(name, StandardCharsets.ISO_8859_1);
    }

    private String readReason() throws IOException {
        byte[] reason = new byte[readU32()];
        readFully(reason);
        return new String(reason, StandardCharsets.ISO_8859_1);
    }

    public int readU8() throws IOException {
        return is.readUnsignedByte();
    }

    public int readU16() throws IOException {
        return is.readUnsignedShort();
    }

    public int readU32() throws IOException {
        return is.readInt();
    }

    public void skipBytes(int n) throws IOException {
        is.readFully(new byte[n]);
    }

    public void readFully(byte[] b) throws IOException {
        is.readFully(b);
    }

    public void writeFully(byte[] b) throws IOException {
        synchronized (inlock) {
            os.write(b);
        }
    }

    public int available() throws IOException {
        return is.available();
    }

    /** The stand-in keeps no byte or timing statistics. */
    public long getNumBytesRead() {
        return 0;
    }

    /**
     * Does nothing here, whereas TightVNC's RfbProto starts timing its reads to estimate
     * connection speed.
     */
    public void startTiming() {
    }

    public void stopTiming() {
    }

    public void close() throws IOException {
        sock.close();
    }

    public void setFramebufferSize(int width, int height) {
        framebufferWidth = width;
        framebufferHeight = height;
    }

    /** SetPixelFormat: 32 bpp, depth 24, little-endian true colour, shifts 16/8/0. */
    public void writeSetPixelFormat() throws IOException {
        // Always sends this one format, unlike TightVNC's writeSetPixelFormat, which takes the
        // format fields as arguments.
        writeFully(new byte[] {0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255,
            16, 8, 0, 0, 0, 0});
    }

    /** SetEncodings: Raw (0) and CopyRect (1), the only ones the stand-in decodes. */
    public void writeSetEncodings() throws IOException {
        // Takes no list, unlike TightVNC's writeSetEncodings, which sends the array it is given.
        writeFully(new byte[] {2, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1});
    }

    public void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental)
            throws IOException {
        writeFully(new byte[] {3, (byte) (incremental ? 1 : 0), (byte) (x >> 8), (byte) x,
            (byte) (y >> 8), (byte) y, (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h});
    }

    public int readServerMessageType() throws IOException {
        return readU8();
    }

    public void readFramebufferUpdate() throws IOException {
        skipBytes(1);
        updateNRects = readU16();
    }

    public void readFramebufferUpdateRectHdr() throws IOException {
        updateRectX = readU16();
        updateRectY = readU16();
        updateRectW = readU16();
        updateRectH = readU16();
        updateRectEncoding = readU32();
    }

    public String readServerCutText() throws IOException {
        skipBytes(3);
        byte[] text = new byte[readU32()];
        readFully(text);
        return new String(text, StandardCharsets.ISO_8859_1);
    }
}
