/*
 * Stand-in for the eye tracker device that ETUDGazeSource reads (a device, not rebuilt here).
 * It reads gaze events from a stream, one a line, in screen pixels:
 *   sample X Y | fixation X Y DURATION_MS | blink LENGTH_MS
 * and reports them only while started, at most one every 20 ms like a 50 Hz tracker. A malformed
 * line is reported on standard error and skipped; the end of the input ends its events.
 */
package ETUD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EyeTracker {

    public static final String SAMPLE = "sample";
    public static final String FIXATION = "fixation";
    public static final String BLINK = "blink";

    /** One reported event; x and y are 0 for a blink, duration is a blink's length. */
    public static class Event {
        public final String kind;
        public final long timeMillis;
        public final int x, y, duration;

        Event(String kind, long timeMillis, int x, int y, int duration) {
            this.kind = kind;
            this.timeMillis = timeMillis;
            this.x = x;
            this.y = y;
            this.duration = duration;
        }
    }

    private final BufferedReader mInput;
    private volatile boolean mStarted;
    private long mLastReport;

    public EyeTracker(InputStream input) {
        mInput = new BufferedReader(new InputStreamReader(input));
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    /**
     * Blocks until the next event is reported; null at the end of the input. Events read while
     * stopped are dropped.
     */
    public Event next() throws IOException, InterruptedException {
        for (String line; (line = mInput.readLine()) != null; ) {
            String[] f = line.trim().split("\\s+");
            int[] v = new int[3];
            int count = f[0].equals(SAMPLE) ? 2 : f[0].equals(FIXATION) ? 3 : f[0].equals(BLINK) ? 1 : -1;
            try {
                if (count != f.length - 1) {
                    throw new NumberFormatException("expected " + count + " numbers");
                }
                for (int i = 0; i < count; i++) {
                    v[i] = Integer.parseInt(f[i + 1]);
                }
            } catch (NumberFormatException e) {
                System.err.println("Eye tracker: malformed line skipped: " + line);
                continue;
            }
            long wait = mLastReport + 20 - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
            if (mStarted) {
                mLastReport = System.currentTimeMillis();
                return f[0].equals(BLINK) ? new Event(BLINK, mLastReport, 0, 0, v[0])
                        : new Event(f[0], mLastReport, v[0], v[1], v[2]);
            }
        }
        return null;
    }
}
