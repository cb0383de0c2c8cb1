package GD.Data;

import java.awt.Point;

/**
 * Converts screen pixels to framebuffer pixels for the canvas it was initialized with.
 */
public class Converter {

    /**
     * Null until initialize is called; converting before then throws a NullPointerException.
     */
    private static ICoordinateConverter sConverter;

    public static void initialize(ICoordinateConverter converter) {
        sConverter = converter;
    }

    /**
     * (x - XOffset) * 100 / XScale, the same for y; a scale of 100 means 100 %.
     */
    public static Point ScreenToFramebuffer(int x, int y) {
        // Truncated toward zero. With offset 100 and scale 50, screen x 130 gives (30 * 100) / 50
        // = 60.
        return new Point((int) ((x - sConverter.XOffset()) * 100 / sConverter.XScale()),
                (int) ((y - sConverter.YOffset()) * 100 / sConverter.YScale()));
    }
}
