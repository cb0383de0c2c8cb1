package GD.Data;

import java.util.ArrayDeque;

/**
 * A first-in, first-out queue of gaze entries.
 */
public class Queue<T> extends ArrayDeque<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Takes out the oldest entry, or null when the queue is empty.
     */
    public T extract() {
        // Uses poll rather than remove, so an empty queue gives null instead of throwing.
        return poll();
    }
}
