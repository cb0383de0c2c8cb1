package GD.Data;

import java.util.Vector;

/**
 * Takes gaze entries in and hands them back by type.
 */
public interface IGazeContainer {

    <T extends GazeEntryBase> void Add(T gazeEntry);

    <T extends GazeEntryBase> void Add(Vector<T> gazeEntry);

    <T extends GazeEntryBase> Queue<T> Get(EEntryType type) throws Exception;
}
