package GD.Data;

import java.awt.Point;

/**
 * A gaze sample: where the eyes looked at one moment.
 */
public class GazeEntrySample extends GazeEntryBase {

    /**
     * The duration appears in the log string but not in the sent record.
     */
    protected final int mDuration;
    protected final short mStatus;
    protected final int mZdist;

    public GazeEntrySample(int sec, int usec, int duration, short status, int zdist, Point position) {
        super(sec, usec, position);
        mDuration = duration;
        mStatus = status;
        mZdist = zdist;
    }

    @Override
    public EEntryType Type() {
        return EEntryType.ET_SAMPLE;
    }

    /**
     * sec, usec, status u16, reserved u16, x, y, zdist: 24 bytes.
     */
    @Override
    public byte[] MessageStruct() {
        // The record is 8 + 2 + 2 + 4 + 4 + 4 = 24 bytes. The duration is not part of it, so a
        // receiver cannot get it from the record.
        return Struct(24).putShort(mStatus).putShort((short) 0).putInt(mPosition.x).putInt(mPosition.y)
                .putInt(mZdist).array();
    }

    @Override
    public String ToLogString() {
        return LogPrefix() + " duration=" + mDuration + " status=" + mStatus + " x=" + mPosition.x
                + " y=" + mPosition.y + " zdist=" + mZdist;
    }
}
