package GD.Graphics;

import GD.Data.EEntryType;
import GD.Data.GazeContainer;
import GD.Data.GazeEntryBase;
import GD.Data.IGazeClient;
import GD.Data.Queue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Draws each client's last gaze entry of the draw mode as a mark, with the client's name beside it.
 */
public class LastGazeMapProducer implements IGazeMapProducer {

    /**
     * Alpha 160 of 255 lets the framebuffer show through the mark.
     */
    private static final Color MARK_COLOR = new Color(255, 0, 0, 160);
    private final Shape mMark;
    private boolean mDrawLabels;
    private boolean mDrawShapes;
    private EEntryType mDrawMode = EEntryType.ET_SAMPLE;
    // A negative size marks a rectangle that holds nothing, so that adding to it gives the other.
    private Rectangle mDrawn = new Rectangle(0, 0, -1, -1);
    /**
     * Starts empty, and every state has at least the three settings, so the first BuildMap always
     * draws.
     */
    private List<Object> mDrawnState = List.of();

    public LastGazeMapProducer(Shape mark) {
        mMark = mark;
    }

    @Override
    public void setDrawLabels(boolean drawLabels) {
        mDrawLabels = drawLabels;
    }

    @Override
    public void setDrawShapes(boolean drawShapes) {
        mDrawShapes = drawShapes;
    }

    @Override
    public void setDrawMode(EEntryType mode) {
        mDrawMode = mode;
    }

    /**
     * Takes the queued entries out of every client's container, keeping the latest of each type,
     * then redraws the map if what it shows changed. Returns the region that was cleared and drawn,
     * or an empty rectangle when nothing changed.
     */
    @Override
    public Rectangle2D BuildMap(HashMap<Short, IGazeClient> clients, BufferedImage map) {
        // The state holds the draw settings, then each client's shown entry and name; any change
        // among them causes a redraw. The entries are compared with equals, and GazeEntryBase does
        // not override it, so a new entry at the same point still redraws.
        List<Object> state = new ArrayList<>(List.of(mDrawLabels, mDrawShapes, mDrawMode));
        for (IGazeClient client : clients.values()) {
            GazeContainer container = client.GazeContainer();
            // Holds the container's monitor while draining, as GazeContainer requires of whoever
            // uses a queue from Get.
            synchronized (container) {
                for (EEntryType type : EEntryType.values()) {
                    Queue<GazeEntryBase> queue = container.Get(type);
                    if (!queue.isEmpty()) {
                        // Only the newest entry of each type is kept, and older ones are dropped
                        // undrawn. Every type is drained, not only the draw mode, so switching
                        // modes shows that type's latest entry at once.
                        client.setLastEntry(queue.getLast());
                        queue.clear();
                    }
                }
            }
            state.add(client.LastEntry(mDrawMode));
            state.add(client.getName());
        }
        if (state.equals(mDrawnState)) {
            return new Rectangle();
        }
        mDrawnState = state;

        Graphics2D g = map.createGraphics();
        // Only the area drawn last time is erased to transparent, not the whole map.
        g.setComposite(AlphaComposite.Clear);
        g.fill(mDrawn);
        g.setComposite(AlphaComposite.SrcOver);
        // The old area is kept, so the returned region covers what was erased as well as what is
        // drawn now.
        Rectangle changed = mDrawn;
        mDrawn = new Rectangle(0, 0, -1, -1);
        for (IGazeClient client : clients.values()) {
            GazeEntryBase entry = client.LastEntry(mDrawMode);
            if (entry == null) {
                continue;
            }
            Point p = entry.Position();
            if (mDrawShapes) {
                // The mark is centred on (0, 0), so translating it to the point centres it there.
                Shape mark = AffineTransform.getTranslateInstance(p.x, p.y).createTransformedShape(mMark);
                g.setColor(MARK_COLOR);
                g.fill(mark);
                mDrawn.add(mark.getBounds());
            }
            if (mDrawLabels) {
                // The label sits 12 pixels right of and above the point, clear of the default
                // mark's radius of 10.
                int x = p.x + 12;
                int y = p.y - 12;
                g.setColor(Color.RED);
                g.drawString(client.getName(), x, y);
                Rectangle label = g.getFontMetrics().getStringBounds(client.getName(), g).getBounds();
                // String bounds are relative to the baseline origin, so moving them by the drawing
                // position gives the area the label covers.
                label.translate(x, y);
                mDrawn.add(label);
            }
        }
        g.dispose();
        changed.add(mDrawn);
        // With nothing erased and nothing drawn, both rectangles have a negative size. The result
        // is then a zero-size rectangle, which callers treat as nothing to repaint.
        return changed.isEmpty() ? new Rectangle() : changed;
    }
}
