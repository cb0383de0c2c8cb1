package GD.Data;

/**
 * A blink of the given length; it has no position.
 */
public class GazeEntryBlink extends GazeEntryBase {

    protected final int mLength;
    protected final short mEye;

    public GazeEntryBlink(int sec, int usec, int length, short eye) {
        // A blink has no position, so Position() returns null for it.
        super(sec, usec, null);
        mLength = length;
        mEye = eye;
    }

    @Override
    public EEntryType Type() {
        return EEntryType.ET_BLINK;
    }

    /**
     * sec, usec, length u32, eye u16, reserved u16: 16 bytes.
     */
    @Override
    public byte[] MessageStruct() {
        // The record is 8 + 4 + 2 + 2 = 16 bytes. The last short is always written as 0.
        return Struct(16).putInt(mLength).putShort(mEye).putShort((short) 0).array();
    }

    @Override
    public String ToLogString() {
        return LogPrefix() + " length=" + mLength + " eye=" + mEye;
    }
}
