/*
 * Runs whole viewers against a local GazeVncServer. One test connects two viewers and drives the
 * first through its options dialog, feeding it gaze on standard input. It then checks that the
 * second sees the name, description and converted position, and that the disconnect is handled.
 * The other test checks that a refused connection is reported in the status line. await polls a
 * supplier, and click fires a button's action directly.
 */
package DraroNo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import GD.Data.EEntryType;
import GD.Data.GazeEntryBase;
import GD.Data.IGazeClient;
import GazeServer.GazeVncServer;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

class DraroNoViewerTest {

    /** Waits up to 10 s for a value that is not null. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // 1000 tries with 10 ms sleeps give the 10 s limit. A supplier returns null to mean "not
        // yet", which is why the checks turn false into null.
        for (int i = 0; i < 1000; i++) {
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static void click(java.awt.Button button) {
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    @Test
    void twoViewersShareGazeThroughTheServer() throws Exception {
        GazeVncServer server = GazeRelayTest.startServer();
        InputStream stdin = System.in;
        // An empty stdin gives the second viewer's tracker nothing to read, so only the first
        // viewer produces gaze.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        DraroNoViewer second = new DraroNoViewer("localhost", server.port());
        second.start();
        DraroNoCanvas secondCanvas = await(() -> (DraroNoCanvas) second.vc);

        PipedOutputStream gaze = new PipedOutputStream();
        // The first viewer's tracker reads from this pipe, so later writes to gaze become its
        // events. System.in is restored only once the first canvas exists.
        System.setIn(new PipedInputStream(gaze));
        DraroNoViewer first = new DraroNoViewer("localhost", server.port());
        first.start();
        DraroNoCanvas firstCanvas = await(() -> (DraroNoCanvas) first.vc);
        System.setIn(stdin);

        // the served picture (black, with one pixel set) arrives in the framebuffer
        await(() -> firstCanvas.memImage.getRGB(5, 7) == 0xff123456 ? true : null);
        assertEquals(0xff000000, firstCanvas.memImage.getRGB(6, 7));
        GazeButtonPanel buttons = (GazeButtonPanel) first.buttonPanel;
        // The options button is usable only while connected; it is checked disabled again after
        // the disconnect.
        await(() -> buttons.gazeOptButton.isEnabled() ? true : null);

        click(buttons.gazeOptButton);
        GazeOptionsDialog options = first.mGazeOptions;
        // Holding the second canvas's client map keeps the first viewer's register from being
        // added during the 300 ms wait.
        synchronized (secondCanvas.Clients()) {
            // a register that arrives while the client map is in use waits for it
            click(options.startButton);
            Thread.sleep(300);
            assertTrue(secondCanvas.Clients().isEmpty());
        }
        options.nameField.setText("alice-in-wonderland");
        options.descriptionField.setText("looks at the chart");
        // A non-number FPS is rejected while the MPS is still applied; the canvas keeps 25 for the
        // 90 asked and cuts the name to eight characters.
        options.fpsField.setText("fast");
        options.mpsField.setText("90");
        click(options.applyButton);
        assertEquals("alice-in", firstCanvas.getName());
        assertEquals(25, firstCanvas.getMPS());
        assertTrue(options.status.getText().contains("FPS is not a number"));

        await(() -> firstCanvas.isShowing() ? true : null);
        // Written in screen coordinates shifted by the canvas offsets. It comes back as
        // framebuffer (30, 40) only because (x - offset) * 100 / scale leaves it unchanged at a
        // scale of 100.
        gaze.write(("sample " + (firstCanvas.XOffset() + 30) + " " + (firstCanvas.YOffset() + 40) + "\n").getBytes());
        gaze.flush();
        IGazeClient seen = await(() -> secondCanvas.Clients().values().stream()
                .filter(c -> c.LastEntry(EEntryType.ET_SAMPLE) != null).findFirst().orElse(null));
        assertEquals("alice-in", seen.getName());
        assertEquals("looks at the chart", seen.getDescription());
        GazeEntryBase last = seen.LastEntry(EEntryType.ET_SAMPLE);
        assertEquals(new Point(30, 40), last.Position());

        // Disconnecting must both unregister the first viewer at the second and update the first
        // viewer's own status and button.
        first.disconnect();
        await(() -> secondCanvas.Clients().isEmpty() ? true : null);
        await(() -> first.status.getText().equals("Disconnected") ? true : null);
        assertTrue(!buttons.gazeOptButton.isEnabled());
    }

    @Test
    void aPortWithNoServerIsReported() throws Exception {
        // Binding port 0 and then closing yields a free port that nothing listens on, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        DraroNoViewer viewer = new DraroNoViewer("localhost", closed.getLocalPort());
        viewer.start();
        await(() -> viewer.status.getText().contains("Connection refused") ? true : null);
    }
}
