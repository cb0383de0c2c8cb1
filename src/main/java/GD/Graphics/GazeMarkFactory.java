package GD.Graphics;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * The marks a producer can draw, each centred on (0, 0).
 */
public class GazeMarkFactory {

    /**
     * A circle of radius 10. LastGazeMapProducer puts labels 12 pixels off the centre, just
     * outside it.
     */
    public static final Shape[] Products = {new Ellipse2D.Double(-10, -10, 20, 20)};
}
