package GD.Connection.ETUD;

import GD.Connection.IGazeSource;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Feeds the eye tracker's events into the gaze source until the tracker has no more.
 */
public class ETUDGazeSinkThread extends Thread {

    protected final IGazeSource mGazeSource;

    public ETUDGazeSinkThread(IGazeSource gazeSource) {
        super("ETUD gaze sink");
        mGazeSource = gazeSource;
        // A daemon thread, so a tracker blocked on input does not keep the program running.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // The loop has an empty body. SinkNext waits for and adds each event, and the loop
            // ends when it returns false.
            while (mGazeSource.SinkNext()) {
            }
        } catch (Exception ex) {
            // Any exception ends the thread after it is logged; tracking does not resume on its
            // own.
            Logger.getLogger(ETUDGazeSinkThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
