package GD.Data;

/**
 * The kinds of gaze entries.
 */
public enum EEntryType {
    /**
     * The ordinals index GazeClient's last-entry array, so the order and number of types set its
     * layout.
     */
    ET_SAMPLE, ET_FIXATION, ET_BLINK
}
