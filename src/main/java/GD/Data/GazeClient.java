/*
 * Holds what is known of one other viewer: its fixed id, its name and description, a container for
 * its incoming gaze entries, and the latest entry of each type once taken out of that container.
 * Name and description start as empty strings, not null.
 */
package GD.Data;

/**
 * Another viewer with its received gaze entries.
 */
public class GazeClient implements IGazeClient {

    protected final short mId;
    protected final GazeContainer mGazeContainer = new GazeContainer();
    /**
     * One slot per entry type, indexed by ordinal. Each slot is null until setLastEntry stores an
     * entry of that type.
     */
    protected final GazeEntryBase[] mLastEntries = new GazeEntryBase[EEntryType.values().length];
    protected String mName = "";
    protected String mDescription = "";

    public GazeClient(short id) {
        mId = id;
    }

    @Override
    public short Id() {
        return mId;
    }

    @Override
    public GazeContainer GazeContainer() {
        return mGazeContainer;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public GazeEntryBase LastEntry(EEntryType type) {
        return mLastEntries[type.ordinal()];
    }

    @Override
    public void setLastEntry(GazeEntryBase entry) {
        // The entry's own type picks the slot, so a blink never replaces the last sample.
        mLastEntries[entry.Type().ordinal()] = entry;
    }
}
