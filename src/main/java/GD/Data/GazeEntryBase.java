package GD.Data;

import java.awt.Point;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A gaze entry with its time, in seconds and microseconds.
 */
public abstract class GazeEntryBase {

    protected final int mSec;
    protected final int mUsec;
    protected final Point mPosition;

    /**
     * The position is null for blinks; every other subclass passes a point.
     */
    protected GazeEntryBase(int sec, int usec, Point position) {
        mSec = sec;
        mUsec = usec;
        mPosition = position;
    }

    public abstract EEntryType Type();

    /**
     * The position in framebuffer pixels, or null for an entry that has none.
     */
    public Point Position() {
        return mPosition;
    }

    /**
     * The record as it is sent: every field little-endian.
     */
    public abstract byte[] MessageStruct();

    public abstract String ToLogString();

    /**
     * A little-endian buffer of the given size that starts with sec and usec.
     */
    protected ByteBuffer Struct(int size) {
        // These 8 bytes start every record. Subclasses append the rest, and writing past size
        // throws BufferOverflowException.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(mSec).putInt(mUsec);
    }

    protected String LogPrefix() {
        // For example, "ET_FIXATION sec=7 usec=8". The tests compare these strings to check a
        // round trip.
        return Type() + " sec=" + mSec + " usec=" + mUsec;
    }
}
