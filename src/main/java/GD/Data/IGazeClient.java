package GD.Data;

/**
 * Another viewer, known from its register message.
 */
public interface IGazeClient {

    short Id();

    GazeContainer GazeContainer();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    /**
     * The latest entry of the type that was taken out of the container, or null.
     */
    GazeEntryBase LastEntry(EEntryType type);

    /**
     * Keeps one entry per type; a later entry of the same type replaces the earlier one.
     */
    void setLastEntry(GazeEntryBase entry);
}
