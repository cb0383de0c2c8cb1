package GD.Graphics;

import GD.Data.EEntryType;
import GD.Data.IGazeClient;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * Draws the clients' gaze into a transparent map laid over the framebuffer.
 */
public interface IGazeMapProducer {

    void setDrawLabels(boolean drawLabels);

    void setDrawShapes(boolean drawShapes);

    /**
     * Which entries are drawn: ET_SAMPLE or ET_FIXATION.
     */
    void setDrawMode(EEntryType mode);

    /**
     * Updates the map and returns the region of it that changed.
     */
    Rectangle2D BuildMap(HashMap<Short, IGazeClient> clients, BufferedImage map);
}
