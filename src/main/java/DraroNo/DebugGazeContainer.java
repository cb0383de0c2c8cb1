/*
 * An IGazeContainer that keeps no entries: the single-entry Add prints the entry's log string to
 * standard output, Get prints the requested type, and the Vector overload of Add throws.
 */
package DraroNo;

import GD.Data.EEntryType;
import GD.Data.GazeEntryBase;
import GD.Data.IGazeContainer;
import GD.Data.Queue;

import java.util.Vector;

public class DebugGazeContainer implements IGazeContainer {

    public <T extends GazeEntryBase> void Add(T gazeEntry) {
        System.out.println(gazeEntry.ToLogString());
    }

    @Override
    public <T extends GazeEntryBase> Queue<T> Get(EEntryType type) throws Exception {
        System.out.println(type.toString());
        // Callers get null here, not an empty queue.
        return null;
    }

    @Override
    public <T extends GazeEntryBase> void Add(Vector<T> gazeEntry) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
