/*
 * Stand-in for the gaze VNC server (a server that is not to be had here). It serves one picture over
 * RFB 3.8 with security None as Raw 32 bpp rectangles, and relays the viewers' gaze (201), control
 * (202) and text (203) messages to every other connected viewer, with the header turned into
 * [type, subtype, srcHi, srcLo, destHi, destLo, countHi, countLo] and the payload unchanged.
 *
 * Usage: GazeServer.GazeVncServer PORT PICTURE_FILE
 */
package GazeServer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class GazeVncServer {

    private final ServerSocket mSocket;
    private final int mWidth, mHeight;
    private final byte[] mUpdate; // the whole picture as one FramebufferUpdate
    private final List<Viewer> mViewers = new ArrayList<>();
    private int mNextId = 1;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: GazeServer.GazeVncServer PORT PICTURE_FILE");
            System.exit(1);
        }
        BufferedImage picture = ImageIO.read(new File(args[1]));
        if (picture == null) {
            System.err.println("Not a picture: " + args[1]);
            System.exit(1);
        }
        GazeVncServer server = new GazeVncServer(Integer.parseInt(args[0]), picture);
        System.out.println("Serving " + args[1] + " on port " + server.port());
        server.serve();
    }

    public GazeVncServer(int port, BufferedImage picture) throws IOException {
        mSocket = new ServerSocket(port);
        mWidth = picture.getWidth();
        mHeight = picture.getHeight();
        ByteBuffer b = ByteBuffer.allocate(16 + 4 * mWidth * mHeight);
        b.put(new byte[] {0, 0, 0, 1, 0, 0, 0, 0}).putShort((short) mWidth).putShort((short) mHeight).putInt(0);
        b.order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                b.putInt(picture.getRGB(x, y) & 0xffffff);
            }
        }
        mUpdate = b.array();
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    /** Accepts viewers until the socket is closed, each in a thread of its own. */
    public void serve() throws IOException {
        while (true) {
            Socket s = mSocket.accept();
            new Thread(() -> new Viewer().run(s), "gaze viewer").start();
        }
    }

    private class Viewer {
        int id;
        DataOutputStream out;
        boolean registered;
        byte[] name, description; // the last relayed name and description messages

        /** Writes to one viewer hold its stream's lock, so they never interleave. */
        void send(byte[] message) {
            synchronized (out) {
                try {
                    out.write(message);
                    out.flush();
                } catch (IOException e) {
                    // a viewer that went away is dropped by its own thread
                }
            }
        }

        void run(Socket s) {
            try (s) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new DataOutputStream(s.getOutputStream());
                byte[] desktop = "DraroNo gaze server".getBytes(StandardCharsets.US_ASCII);
                send("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
                in.readFully(new byte[12]);
                send(new byte[] {1, 1}); // one security type: None
                in.readUnsignedByte();
                send(new byte[4]); // SecurityResult OK
                in.readUnsignedByte(); // ClientInit
                send(ByteBuffer.allocate(24 + desktop.length).putShort((short) mWidth).putShort((short) mHeight)
                        .put(new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0})
                        .put(new byte[3]).putInt(desktop.length).put(desktop).array());
                synchronized (mViewers) {
                    id = mNextId++;
                    for (Viewer other : mViewers) {
                        if (other.registered) {
                            send(new byte[] {(byte) 202, 2, (byte) (other.id >> 8), (byte) other.id,
                                (byte) (64000 >> 8), (byte) 64000, 0, 0});
                            for (byte[] text : new byte[][] {other.name, other.description}) {
                                if (text != null) {
                                    send(text);
                                }
                            }
                        }
                    }
                    mViewers.add(this);
                }
                while (true) {
                    readMessage(in);
                }
            } catch (IOException e) {
                // the viewer went away
            } finally {
                synchronized (mViewers) {
                    mViewers.remove(this);
                    if (registered) {
                        relay(new byte[] {(byte) 202, 3, 0, 0, (byte) (64000 >> 8), (byte) 64000, 0, 0});
                    }
                }
            }
        }

        void readMessage(DataInputStream in) throws IOException {
            int type = in.readUnsignedByte();
            switch (type) {
                case 0: // SetPixelFormat
                    in.readFully(new byte[19]);
                    break;
                case 2: // SetEncodings
                    in.readUnsignedByte();
                    in.readFully(new byte[4 * in.readUnsignedShort()]);
                    break;
                case 3: // FramebufferUpdateRequest; the picture never changes, so only a full one is answered
                    boolean incremental = in.readUnsignedByte() != 0;
                    in.readFully(new byte[8]);
                    if (!incremental) {
                        send(mUpdate);
                    }
                    break;
                case 4: // KeyEvent
                    in.readFully(new byte[7]);
                    break;
                case 5: // PointerEvent
                    in.readFully(new byte[5]);
                    break;
                case 6: // ClientCutText
                    in.readFully(new byte[3]);
                    in.readFully(new byte[in.readInt()]);
                    break;
                case 201:
                case 202:
                case 203:
                    byte[] h = new byte[8];
                    h[0] = (byte) type;
                    in.readFully(h, 1, 7);
                    int subtype = h[1];
                    int count = (h[6] & 0xff) | (h[7] & 0xff) << 8;
                    int size = type == 202 ? 0 : type == 203 ? count
                            : subtype == 3 ? 16 * count : subtype == 1 || subtype == 2 ? 24 * count : -1;
                    if (size < 0) {
                        throw new IOException("Unknown gaze message subtype " + subtype);
                    }
                    byte[] message = new byte[8 + size];
                    // [type, subtype, destLo, destHi, 0, 0, countLo, countHi] becomes network order
                    message[0] = h[0];
                    message[1] = h[1];
                    message[4] = h[3];
                    message[5] = h[2];
                    message[6] = h[7];
                    message[7] = h[6];
                    in.readFully(message, 8, size);
                    synchronized (mViewers) {
                        if (type == 202 && subtype != 1) {
                            registered = subtype == 2;
                        } else if (type == 203 && subtype == 1) {
                            name = message;
                        } else if (type == 203 && subtype == 2) {
                            description = message;
                        }
                        relay(message);
                    }
                    break;
                default:
                    throw new IOException("Unknown RFB message type " + type);
            }
        }

        /** Sends the message, with this viewer as its source, to every other viewer. */
        void relay(byte[] message) {
            message[2] = (byte) (id >> 8);
            message[3] = (byte) id;
            for (Viewer other : mViewers) {
                if (other != this) {
                    other.send(message);
                }
            }
        }
    }
}
