/*
 * Exposes the canvas's own identity, rates and tracking control, its gaze map producer, and the
 * map of other viewers keyed by id, which GazeOptionsDialog locks while reading.
 */
package GD.GUI;

import GD.Connection.IGazeSource;
import GD.Data.IGazeClient;
import GD.Graphics.IGazeMapProducer;

import java.util.HashMap;

/**
 * The canvas as the Gaze Options dialog sees it.
 */
public interface IGazeCanvas {

    IGazeSource GazeSource();

    void StartTracking();

    void StopTracking();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    int getFPS();

    void setFPS(int fps);

    int getMPS();

    void setMPS(int mps);

    IGazeMapProducer MapProducer();

    HashMap<Short, IGazeClient> Clients();
}
