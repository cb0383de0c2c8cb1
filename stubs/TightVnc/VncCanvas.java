/*
 * Stand-in for the TightVNC viewer's framebuffer canvas (outside code, not served by any registry).
 * It decodes the Raw and CopyRect encodings into memImage; the other encodings and cursor shapes are
 * never announced to the server, and their handlers only report that they are not supported.
 */
package TightVnc;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Abstract here, so a subclass must supply processNormalProtocol; TightVNC's VncCanvas implements
 * that loop itself.
 */
public abstract class VncCanvas extends Canvas {

    protected VncViewer viewer;
    protected RfbProto rfb;
    public BufferedImage memImage;
    protected int scaledWidth, scaledHeight;
    protected int bytesPixel;

    protected boolean showSoftCursor;
    protected int cursorX, cursorY, hotX, hotY, cursorWidth, cursorHeight;
    protected Image softCursor;

    protected int statNumUpdates, statNumTotalRects, statNumPixelRects, statNumRectsRaw,
            statNumRectsCopy, statNumRectsHextile, statNumRectsTight, statNumRectsZRLE;
    protected long statNumBytesDecoded, statNumBytesEncoded;

    /** The stand-in never scales, so the maximum size is not used. */
    public VncCanvas(VncViewer v, int maxWidth, int maxHeight) throws IOException {
        viewer = v;
        rfb = v.rfb;
        setPixelFormat();
        updateFramebufferSize();
    }

    public abstract void processNormalProtocol() throws Exception;

    public void resetStats() {
        statNumUpdates = statNumTotalRects = statNumPixelRects = statNumRectsRaw = statNumRectsCopy
                = statNumRectsHextile = statNumRectsTight = statNumRectsZRLE = 0;
        statNumBytesDecoded = statNumBytesEncoded = 0;
    }

    public void setPixelFormat() throws IOException {
        // Always 32 bpp; options.eightBitColors is ignored, whereas TightVNC's canvas switches to
        // an 8-bit format when it is set.
        rfb.writeSetPixelFormat();
        bytesPixel = 4;
    }

    protected void updateFramebufferSize() {
        memImage = new BufferedImage(rfb.framebufferWidth, rfb.framebufferHeight,
                BufferedImage.TYPE_INT_RGB);
        scaledWidth = rfb.framebufferWidth;
        scaledHeight = rfb.framebufferHeight;
        setPreferredSize(new Dimension(scaledWidth, scaledHeight));
        setSize(scaledWidth, scaledHeight);
    }

    public void scheduleRepaint(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }

    /** Paints without clearing first, as the whole canvas is covered. */
    @Override
    public void update(Graphics g) {
        paint(g);
    }

    public void paintScaledFrameBuffer(Graphics g) {
        g.drawImage(memImage, 0, 0, scaledWidth, scaledHeight, null);
    }

    public void softCursorMove(int x, int y) {
        // Only records the position; TightVNC's canvas also repaints the soft cursor at its old
        // and new places.
        cursorX = x;
        cursorY = y;
    }

    /** Pixels come as 32-bit little-endian values with red, green and blue at shifts 16, 8, 0. */
    protected void handleRawRect(int x, int y, int w, int h) throws IOException {
        byte[] buf = new byte[w * h * 4];
        rfb.readFully(buf);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (buf[4 * i] & 0xff) | (buf[4 * i + 1] & 0xff) << 8 | (buf[4 * i + 2] & 0xff) << 16;
        }
        synchronized (memImage) {
            memImage.setRGB(x, y, w, h, pixels, 0, w);
        }
        scheduleRepaint(x, y, w, h);
    }

    protected void handleCopyRect(int x, int y, int w, int h) throws IOException {
        int srcX = rfb.readU16();
        int srcY = rfb.readU16();
        synchronized (memImage) {
            memImage.getGraphics().copyArea(srcX, srcY, w, h, x - srcX, y - srcY);
        }
        scheduleRepaint(x, y, w, h);
    }

    private static Exception unsupported(String encoding) {
        return new Exception("The " + encoding + " encoding is not supported");
    }

    protected void handleCursorShapeUpdate(int encoding, int x, int y, int w, int h) throws Exception {
        throw unsupported("cursor shape " + encoding);
    }

    protected void handleRRERect(int x, int y, int w, int h) throws Exception {
        throw unsupported("RRE");
    }

    protected void handleCoRRERect(int x, int y, int w, int h) throws Exception {
        throw unsupported("CoRRE");
    }

    protected void handleHextileRect(int x, int y, int w, int h) throws Exception {
        throw unsupported("Hextile");
    }

    protected void handleZlibRect(int x, int y, int w, int h) throws Exception {
        throw unsupported("Zlib");
    }

    protected void handleTightRect(int x, int y, int w, int h) throws Exception {
        throw unsupported("Tight");
    }

    protected void handleZRLERect(int x, int y, int w, int h) throws Exception {
        throw unsupported("ZRLE");
    }
}
