/*
 * Starts a VNC viewer whose protocol, canvas and button panel come from overridden factory methods
 * that return the gaze versions. The protocol is also kept in mGazeProto, so the options dialog
 * can send through it. The dialog is built on the first request, then refreshed and shown each
 * time.
 */
package DraroNo;

import TightVnc.ButtonPanel;
import TightVnc.RfbProto;
import TightVnc.VncCanvas;
import TightVnc.VncViewer;

import java.io.IOException;

/**
 * The viewer: a VNC viewer whose protocol, canvas and buttons share eye gaze.
 */
public class DraroNoViewer extends VncViewer {

    /** The protocol, the same object as the base's rfb. */
    GazeProto mGazeProto;
    /**
     * Null until ShowGazeOptions first runs; later calls reuse this same dialog.
     */
    GazeOptionsDialog mGazeOptions;

    DraroNoViewer(String host, int port) {
        super(host, port);
    }

    public static void main(String[] args) {
        int port;
        try {
            // Both arguments are required. args[1] is read before args[0], so a missing host or
            // port throws here rather than later.
            port = Integer.parseInt(args[1]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.err.println("Usage: java -jar draro-no.jar HOST PORT");
            System.exit(1);
            // Exit does not return, but Java's definite-assignment rule needs this return so port
            // is known to be set below.
            return;
        }
        new DraroNoViewer(args[0], port).start();
    }

    @Override
    protected RfbProto createRfbProto() throws IOException {
        mGazeProto = new GazeProto(host, port, this);
        return mGazeProto;
    }

    @Override
    protected VncCanvas createVncCanvas(int maxWidth, int maxHeight) throws Exception {
        return new DraroNoCanvas(this, maxWidth, maxHeight);
    }

    @Override
    protected ButtonPanel createButtonPanel() {
        return new GazeButtonPanel(this);
    }

    public void ShowGazeOptions() {
        if (mGazeOptions == null) {
            // The cast relies on vc being the DraroNoCanvas that createVncCanvas returns.
            mGazeOptions = new GazeOptionsDialog(vncFrame, (DraroNoCanvas) vc, mGazeProto);
        }
        // The list is rebuilt on every showing, so viewers that joined or left since the last one
        // appear correctly.
        mGazeOptions.refreshClients();
        mGazeOptions.setVisible(true);
    }
}
