package GD.Connection;

/**
 * A source of this viewer's own gaze, from an eye tracker.
 */
public interface IGazeSource {

    /**
     * After this, tracker events reach the container through SinkNext.
     */
    void StartTracking();

    void StopTracking();

    /**
     * Waits for the tracker's next event and adds it as a gaze entry; false when the tracker has no
     * more events.
     */
    boolean SinkNext() throws Exception;
}
