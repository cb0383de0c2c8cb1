/*
 * Checks the gaze data path in four tests. GazeContainer keeps one queue per entry type, in the
 * order entries were added. LastGazeMapProducer draws only the newest entry of the chosen type
 * onto a transparent map and returns the area it changed. ETUDGazeSource and its sink thread read
 * text events from a pipe installed as standard input, and turn them into converted entries only
 * while tracking. The last test compares what DebugGazeContainer prints with the entry's log
 * string.
 */
package GD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DraroNo.DebugGazeContainer;
import GD.Connection.ETUD.ETUDGazeSinkThread;
import GD.Connection.ETUD.ETUDGazeSource;
import GD.Data.Converter;
import GD.Data.EEntryType;
import GD.Data.GazeClient;
import GD.Data.GazeContainer;
import GD.Data.GazeEntryBase;
import GD.Data.GazeEntryBlink;
import GD.Data.GazeEntryFixation;
import GD.Data.GazeEntrySample;
import GD.Data.ICoordinateConverter;
import GD.Data.IGazeClient;
import GD.Graphics.GazeMarkFactory;
import GD.Graphics.LastGazeMapProducer;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class GazeDataTest {

    @Test
    void containerHandsBackEachTypeInOrder() {
        // Samples 1 and 3 must come back in that order although a blink sits between them, whether
        // they are added singly or as part of a Vector.
        GazeContainer container = new GazeContainer();
        GazeEntryBase first = new GazeEntrySample(1, 0, 0, (short) 0, 0, new Point(1, 1));
        GazeEntryBase blink = new GazeEntryBlink(2, 0, 100, (short) 0);
        GazeEntryBase second = new GazeEntrySample(3, 0, 0, (short) 0, 0, new Point(2, 2));
        GazeEntryBase fixation = new GazeEntryFixation(4, 0, 200, (short) 0, new Point(3, 3));
        container.Add(first);
        container.Add(new Vector<>(List.of(blink, second, fixation)));
        assertEquals(List.of(first, second), List.copyOf(container.Get(EEntryType.ET_SAMPLE)));
        assertEquals(List.of(fixation), List.copyOf(container.Get(EEntryType.ET_FIXATION)));
        // extract removes the entry it returns, so the blink queue is empty afterwards.
        assertSame(blink, container.Get(EEntryType.ET_BLINK).extract());
        assertTrue(container.Get(EEntryType.ET_BLINK).isEmpty());
    }

    /**
     * The unsigned shift yields the alpha byte, 0 to 255. A new TYPE_INT_ARGB image is 0
     * everywhere, so a positive value means something was drawn there.
     */
    static int alpha(BufferedImage map, int x, int y) {
        return map.getRGB(x, y) >>> 24;
    }

    @Test
    void mapDrawsLastSampleAndClearsItWhenTheClientMoves() {
        LastGazeMapProducer producer = new LastGazeMapProducer(GazeMarkFactory.Products[0]);
        producer.setDrawShapes(true);
        producer.setDrawMode(EEntryType.ET_SAMPLE);
        BufferedImage map = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        HashMap<Short, IGazeClient> clients = new HashMap<>();
        GazeClient client = new GazeClient((short) 1);
        clients.put((short) 1, client);

        // Two samples and a fixation are added. Only the later sample at (50, 50) should be drawn,
        // and BuildMap empties the client's sample queue.
        client.GazeContainer().Add(new GazeEntrySample(1, 0, 0, (short) 0, 0, new Point(10, 10)));
        client.GazeContainer().Add(new GazeEntrySample(2, 0, 0, (short) 0, 0, new Point(50, 50)));
        client.GazeContainer().Add(new GazeEntryFixation(2, 0, 100, (short) 0, new Point(150, 30)));
        Rectangle2D region = producer.BuildMap(clients, map);
        assertTrue(alpha(map, 50, 50) > 0);
        assertEquals(0, alpha(map, 10, 10));
        assertEquals(0, alpha(map, 150, 30)); // fixations are not drawn in sample mode
        assertTrue(region.contains(50, 50));
        assertTrue(client.GazeContainer().Get(EEntryType.ET_SAMPLE).isEmpty());

        assertTrue(producer.BuildMap(clients, map).isEmpty()); // nothing changed

        client.GazeContainer().Add(new GazeEntrySample(3, 0, 0, (short) 0, 0, new Point(150, 150)));
        // The returned region must cover both the erased old mark at (50, 50) and the new one at
        // (150, 150).
        region = producer.BuildMap(clients, map);
        assertEquals(0, alpha(map, 50, 50));
        assertTrue(alpha(map, 150, 150) > 0);
        assertTrue(region.contains(50, 50) && region.contains(150, 150));

        // Switching to fixation mode erases the sample mark and draws the fixation added before
        // the first build, which sample mode left undrawn.
        producer.setDrawMode(EEntryType.ET_FIXATION);
        producer.BuildMap(clients, map);
        assertEquals(0, alpha(map, 150, 150));
        assertTrue(alpha(map, 150, 30) > 0);
    }

    @Test
    void eyeTrackerEventsBecomeFramebufferEntriesOnlyWhileTracking() throws Exception {
        // Under these settings the expected points below fit subtracting the offsets and then
        // doubling: (110 − 10, 220 − 20) = (100, 200) becomes (200, 400).
        Converter.initialize(new ICoordinateConverter() {
            public int XOffset() { return 10; }
            public double XScale() { return 50; }
            public int YOffset() { return 20; }
            public double YScale() { return 50; }
            public int Width() { return 400; }
            public int Height() { return 300; }
        });
        PipedOutputStream input = new PipedOutputStream();
        InputStream stdin = System.in;
        // The pipe replaces standard input only while the source is built and is put back at once,
        // so the source must take System.in in its constructor.
        System.setIn(new PipedInputStream(input));
        GazeContainer container = new GazeContainer();
        ETUDGazeSource source = new ETUDGazeSource(container);
        System.setIn(stdin);
        ETUDGazeSinkThread sink = new ETUDGazeSinkThread(source);
        sink.start();

        source.StartTracking();
        input.write("sample 110 220\nfixation 60 x 300\nfixation 60 70 300\nblink 120\n".getBytes());
        input.flush();
        // The blink is the last line written, so once it shows up the earlier entries are in. The
        // 5 s deadline keeps a stuck sink from hanging the test.
        long end = System.currentTimeMillis() + 5000;
        while (container.Get(EEntryType.ET_BLINK).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        GazeEntryBase sample = container.Get(EEntryType.ET_SAMPLE).extract();
        assertEquals(new Point(200, 400), sample.Position());
        assertEquals(new Point(100, 100), container.Get(EEntryType.ET_FIXATION).extract().Position());
        assertTrue(container.Get(EEntryType.ET_FIXATION).isEmpty()); // the malformed line was skipped
        assertTrue(container.Get(EEntryType.ET_BLINK).extract().ToLogString().contains("length=120"));

        // After stopping, the sample written next must not arrive. Closing the pipe ends the input
        // so that the sink thread can finish within the join timeout.
        source.StopTracking();
        input.write("sample 1 1\n".getBytes());
        input.close();
        sink.join(5000);
        assertTrue(!sink.isAlive() && container.Get(EEntryType.ET_SAMPLE).isEmpty());
    }

    @Test
    void debugContainerPrintsTheLogLine() {
        GazeEntryBase blink = new GazeEntryBlink(5, 6, 70, (short) 2);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes println output into the buffer at once. The real stream is restored
        // before the assertion runs.
        System.setOut(new PrintStream(printed, true));
        new DebugGazeContainer().Add(blink);
        System.setOut(stdout);
        assertEquals(blink.ToLogString() + System.lineSeparator(), printed.toString());
    }
}
