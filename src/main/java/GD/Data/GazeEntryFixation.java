package GD.Data;

import java.awt.Point;

/**
 * A fixation: the eyes rested on one position for a duration.
 */
public class GazeEntryFixation extends GazeEntryBase {

    protected final int mDuration;
    /**
     * Sent as a u16 field, but Java's short is signed, so it holds values up to 32767.
     */
    protected final short mConfidence;

    public GazeEntryFixation(int sec, int usec, int duration, short confidence, Point position) {
        super(sec, usec, position);
        mDuration = duration;
        mConfidence = confidence;
    }

    @Override
    public EEntryType Type() {
        return EEntryType.ET_FIXATION;
    }

    /**
     * sec, usec, duration u32, confidence u16, reserved u16, x, y: 24 bytes.
     */
    @Override
    public byte[] MessageStruct() {
        // The record is 8 + 4 + 2 + 2 + 4 + 4 = 24 bytes. The position must not be null.
        return Struct(24).putInt(mDuration).putShort(mConfidence).putShort((short) 0).putInt(mPosition.x)
                .putInt(mPosition.y).array();
    }

    @Override
    public String ToLogString() {
        return LogPrefix() + " duration=" + mDuration + " confidence=" + mConfidence + " x=" + mPosition.x
                + " y=" + mPosition.y;
    }
}
