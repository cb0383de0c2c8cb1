package GD.Data;

import java.util.EnumMap;
import java.util.Vector;

/**
 * One queue per entry type. It is thread-safe by synchronizing on itself; who drains a queue got
 * from Get holds the container's monitor meanwhile.
 */
public class GazeContainer implements IGazeContainer {

    /**
     * Every type gets its queue at construction, so Get never returns null for a valid type.
     */
    private final EnumMap<EEntryType, Queue<GazeEntryBase>> mQueues = new EnumMap<>(EEntryType.class);

    public GazeContainer() {
        for (EEntryType type : EEntryType.values()) {
            mQueues.put(type, new Queue<>());
        }
    }

    @Override
    public synchronized <T extends GazeEntryBase> void Add(T gazeEntry) {
        mQueues.get(gazeEntry.Type()).add(gazeEntry);
    }

    @Override
    public synchronized <T extends GazeEntryBase> void Add(Vector<T> gazeEntry) {
        // The whole vector goes in under one lock, so a reader never sees only part of it. The
        // nested Add re-enters the same monitor.
        for (T entry : gazeEntry) {
            Add(entry);
        }
    }

    /**
     * The queue itself, not a copy: extracting from it removes the entries from the container.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends GazeEntryBase> Queue<T> Get(EEntryType type) {
        // The lock covers only the lookup. Whoever uses the queue must hold this container's
        // monitor for as long as it does.
        return (Queue<T>) mQueues.get(type);
    }
}
