/*
 * Reads eye-tracker events from standard input and adds each to the given container as a sample,
 * fixation or blink entry. Screen positions are converted to framebuffer pixels through Converter.
 * SinkNext handles one event per call and returns false once the tracker yields null, which ends
 * ETUDGazeSinkThread's loop.
 */
package GD.Connection.ETUD;

import ETUD.EyeTracker;
import GD.Connection.IGazeSource;
import GD.Data.Converter;
import GD.Data.GazeEntryBlink;
import GD.Data.GazeEntryFixation;
import GD.Data.GazeEntrySample;
import GD.Data.IGazeContainer;

/**
 * Turns the eye tracker's events into gaze entries in framebuffer coordinates.
 */
public class ETUDGazeSource implements IGazeSource {

    protected final IGazeContainer mGazeContainer;
    /**
     * Bound to whatever System.in is when this object is built, which is why the viewer test swaps
     * System.in around viewer start-up.
     */
    protected final EyeTracker mTracker = new EyeTracker(System.in);

    public ETUDGazeSource(IGazeContainer gazeContainer) {
        mGazeContainer = gazeContainer;
    }

    @Override
    public void StartTracking() {
        mTracker.start();
    }

    @Override
    public void StopTracking() {
        mTracker.stop();
    }

    @Override
    public boolean SinkNext() throws Exception {
        EyeTracker.Event event = mTracker.next();
        if (event == null) {
            return false;
        }
        // Splits the millisecond time into whole seconds and the remaining microseconds, e.g.
        // 1234567 ms gives sec 1234 and usec 567000.
        int sec = (int) (event.timeMillis / 1000);
        int usec = (int) (event.timeMillis % 1000 * 1000);
        switch (event.kind) {
            case EyeTracker.SAMPLE:
                // Duration, status and distance are zero; only the time and the position come from
                // the event.
                mGazeContainer.Add(new GazeEntrySample(sec, usec, 0, (short) 0, 0,
                        Converter.ScreenToFramebuffer(event.x, event.y)));
                break;
            case EyeTracker.FIXATION:
                mGazeContainer.Add(new GazeEntryFixation(sec, usec, event.duration, (short) 0,
                        Converter.ScreenToFramebuffer(event.x, event.y)));
                break;
            // Any kind other than sample or fixation becomes a blink, which carries no position.
            default:
                mGazeContainer.Add(new GazeEntryBlink(sec, usec, event.duration, (short) 0));
        }
        return true;
    }
}
