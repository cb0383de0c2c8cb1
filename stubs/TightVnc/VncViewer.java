/*
 * Stand-in for the TightVNC viewer's main class (outside code, not served by any registry).
 * A window with the button panel above the canvas and a status line below; it connects in its own
 * thread, creates the protocol, canvas and button panel through the factory methods that a
 * subclass fills, and runs the canvas' protocol loop. The viewer is view-only and never records.
 */
package TightVnc;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

public abstract class VncViewer implements Runnable {

    public static class Options {
        public boolean eightBitColors;
    }

    public static class Clipboard {
        /** Puts the server's cut text on the system clipboard. */
        public void setCutText(String text) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        }
    }

    public final String host;
    public final int port;
    public RfbProto rfb;
    public VncCanvas vc;
    public ButtonPanel buttonPanel;
    public Frame vncFrame;
    public final Label status = new Label();
    public final Options options = new Options();
    public final Clipboard clipboard = new Clipboard();
    public int debugStatsExcludeUpdates, debugStatsMeasureUpdates, deferUpdateRequests;
    private volatile boolean disconnecting;

    protected VncViewer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    protected abstract RfbProto createRfbProto() throws IOException;

    protected abstract VncCanvas createVncCanvas(int maxWidth, int maxHeight) throws Exception;

    protected abstract ButtonPanel createButtonPanel();

    /** Opens the window and starts connecting. */
    public void start() {
        vncFrame = new Frame(host + ":" + port);
        buttonPanel = createButtonPanel();
        vncFrame.add(buttonPanel, BorderLayout.NORTH);
        vncFrame.add(status, BorderLayout.SOUTH);
        vncFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        status.setText("Connecting to " + host + ":" + port);
        vncFrame.pack();
        vncFrame.setVisible(true);
        new Thread(this, "VNC connection").start();
    }

    @Override
    public void run() {
        try {
            rfb = createRfbProto();
            vc = createVncCanvas(0, 0);
            rfb.writeSetEncodings();
            vncFrame.add(vc, BorderLayout.CENTER);
            vncFrame.setTitle(rfb.desktopName);
            status.setText("Connected to " + host + ":" + port);
            vncFrame.pack();
            buttonPanel.enableButtons();
            vc.processNormalProtocol();
        } catch (Exception e) {
            String reason = disconnecting ? "Disconnected" : "Error: " + e;
            System.err.println(reason);
            buttonPanel.disableButtonsOnDisconnect();
            status.setText(reason);
            vncFrame.pack();
        }
    }

    public boolean checkRecordingStatus() {
        // Always false here; TightVNC's viewer reports whether a session is being recorded.
        return false;
    }

    /** The encodings are fixed to Raw and CopyRect, so there is nothing to select. */
    public void autoSelectEncodings() {
    }

    public void disconnect() {
        disconnecting = true;
        try {
            rfb.close();
        } catch (IOException e) {
            System.err.println(e);
        }
    }
}
