/*
 * Speaks the gaze protocol directly through two GazeProto objects, with the test reading every
 * message itself. It checks that the server relays these to a late joiner: registration, name and
 * description, records of all three gaze types field for field, text and pokes. It also checks
 * that the server sends an unregister when one side closes. startServer and picture are shared
 * with the viewer test, which checks the same pixel.
 */
package DraroNo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import GD.Data.GazeEntryBase;
import GD.Data.GazeEntryBlink;
import GD.Data.GazeEntryFixation;
import GD.Data.GazeEntrySample;
import GD.Data.Queue;
import GazeServer.GazeVncServer;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class GazeRelayTest {

    /** Black, with the pixel (5, 7) set to 0x123456. */
    static BufferedImage picture() {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(5, 7, 0x123456);
        return picture;
    }

    static GazeVncServer startServer() throws Exception {
        GazeVncServer server = new GazeVncServer(0, picture());
        // serve blocks, so it runs on a daemon thread that does not keep the JVM alive after the
        // tests, and its exception at shutdown is ignored.
        Thread serving = new Thread(() -> {
            try {
                server.serve();
            } catch (Exception e) {
                // the test is over
            }
        });
        serving.setDaemon(true);
        serving.start();
        return server;
    }

    /**
     * The write methods take a Queue, so a single record is wrapped in one.
     */
    static Queue<GazeEntryBase> queueOf(GazeEntryBase entry) {
        Queue<GazeEntryBase> queue = new Queue<>();
        queue.add(entry);
        return queue;
    }

    /** Reads the next message's type and subtype. */
    static void expect(GazeProto proto, int type, int subtype) throws Exception {
        assertEquals(type, proto.readServerMessageType());
        assertEquals(subtype, proto.readServerMessageSubtype());
    }

    @Test
    void relaysGazeTextAndControlBetweenViewers() throws Exception {
        GazeVncServer server = startServer();
        GazeProto first = new GazeProto("localhost", server.port(), null);
        first.WriteRegisterMsg();
        first.WriteNameMsg("alice");
        first.WriteDescriptionMsg("looks at the chart");

        // a late joiner first learns of the registered viewer, its name and description
        GazeProto second = new GazeProto("localhost", server.port(), null);
        // Each message arrives as a type and then a subtype, and each read must match the next
        // message on the stream, so these checks follow the order the server sends.
        expect(second, GazeProto.gdControlMsg, GazeProto.gdRegister);
        short firstId = second.ReadRegisterMsg();
        expect(second, GazeProto.gdTextMsg, GazeProto.gdName);
        assertEquals("alice", second.ReadNameMsg());
        // srcClientId names the sender of the message just read, here the first viewer's id.
        assertEquals(firstId, second.srcClientId);
        expect(second, GazeProto.gdTextMsg, GazeProto.gdDescription);
        assertEquals("looks at the chart", second.ReadDescriptionMsg());

        // every field of each record survives the viewer's writer, the server and the reader
        GazeEntryBase sample = new GazeEntrySample(1700000000, 999999, 0, (short) -2, 650, new Point(-5, 70000));
        GazeEntryBase fixation = new GazeEntryFixation(7, 8, 300, (short) 90, new Point(12, 34));
        GazeEntryBase blink = new GazeEntryBlink(9, 10, 120, (short) 1);
        first.WriteSamplesMsg(queueOf(sample));
        first.WriteFixationsMsg(queueOf(fixation));
        first.WriteBlinksMsg(queueOf(blink));
        expect(second, GazeProto.gdGazeMsg, GazeProto.gdGazeSample);
        Vector<GazeEntrySample> samples = second.ReadSamplesMsg();
        assertEquals(firstId, second.srcClientId);
        // Samples are compared by log string because their MessageStruct leaves out duration,
        // which the log string includes.
        assertEquals(sample.ToLogString(), samples.get(0).ToLogString());
        expect(second, GazeProto.gdGazeMsg, GazeProto.gdGazeFixation);
        // Fixations and blinks compare their sent bytes, which cover every field they have.
        assertArrayEquals(fixation.MessageStruct(), second.ReadFixationsMsg().get(0).MessageStruct());
        expect(second, GazeProto.gdGazeMsg, GazeProto.gdGazeBlink);
        assertArrayEquals(blink.MessageStruct(), second.ReadBlinksMsg().get(0).MessageStruct());

        first.WriteTextMsg("hello");
        first.WritePokeMsg();
        expect(second, GazeProto.gdTextMsg, GazeProto.gdText);
        assertEquals("hello", second.ReadTextMsg());
        expect(second, GazeProto.gdControlMsg, GazeProto.gdPoke);
        assertEquals(firstId, second.ReadPokeMsg());

        // a viewer that goes away is unregistered for the others
        first.close();
        expect(second, GazeProto.gdControlMsg, GazeProto.gdUnregister);
        assertEquals(firstId, second.ReadUnregisterMsg());
    }
}
