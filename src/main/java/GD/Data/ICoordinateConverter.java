package GD.Data;

/**
 * Where the framebuffer is shown on the screen and at what scale, in percent.
 */
public interface ICoordinateConverter {

    int XOffset();

    /**
     * In percent: 100 means one framebuffer pixel per screen pixel.
     */
    double XScale();

    int YOffset();

    double YScale();

    int Width();

    int Height();
}
