/*
 * Shows a remote VNC desktop with live gaze marks from several eye-tracking participants drawn
 * over it, and sends this viewer's own gaze data to the server. A local ETUD gaze source fills
 * mGazeContainer, and a send timer writes its samples, fixations and blinks through the viewer's
 * gaze protocol. The RFB dispatch loop in processNormalProtocol also reads gaze, control and text
 * messages, keeping the short-id keyed mClients map and each client's container current. A draw
 * timer has the map producer render all clients into mGazeMap and requests a repaint, and paint
 * layers memImage and mGazeMap into mOutputImage. paint locks mOutputImage and mGazeMap, so
 * updateFramebufferSize must have created both images before the first paint.
 */
package DraroNo;

import GD.Connection.ETUD.ETUDGazeSinkThread;
import GD.Connection.ETUD.ETUDGazeSource;
import GD.Connection.IGazeSource;
import GD.Data.Converter;
import GD.Data.EEntryType;
import GD.Data.GazeClient;
import GD.Data.GazeContainer;
import GD.Data.GazeEntryBlink;
import GD.Data.GazeEntryFixation;
import GD.Data.GazeEntrySample;
import GD.Data.ICoordinateConverter;
import GD.Data.IGazeClient;
import GD.Data.IGazeContainer;
import GD.GUI.IGazeCanvas;
import GD.Graphics.GazeMarkFactory;
import GD.Graphics.IGazeMapProducer;
import GD.Graphics.LastGazeMapProducer;

import TightVnc.VncCanvas;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DraroNoCanvas class.
 *
 * Extends VncCanvas class to include gaze mapping functionality.
 */
public class DraroNoCanvas extends VncCanvas implements ICoordinateConverter, IGazeCanvas {

    static public String DEFAULT_NAME = "<none>";
    static public String DEFAULT_DESCRIPTION = "<none>";
    static public short SELF_ID = 0;
    /**
     * Frame rate for the gaze-map draw timer; setFPS falls back to this for any value outside
     * 5..60.
     */
    static public int DEFAULT_FPS = 25;
    /**
     * Messages per second for the gaze send timer; setMPS falls back to this for any value outside
     * 5..60.
     */
    static public int DEFAULT_MPS = 25;
    protected DraroNoViewer mViewer;
    /**
     * Keyed by the protocol's short client id: an entry is added on a register message and removed
     * on an unregister message. The draw task reads it under a lock on this map, so every change
     * made elsewhere must hold the same lock.
     */
    final protected HashMap<Short, IGazeClient> mClients;
    /**
     * One factor used for both axes: XScale and YScale return it unchanged.
     */
    protected float mScale;
    protected String mName;
    protected String mDescription;
    protected IGazeMapProducer mGazeMapProducer;
    protected int mFPS;
    protected int mGazeMapRefreshPeriod;
    /**
     * A java.util.Timer runs its tasks on one background thread, so map rebuilds never overlap
     * each other.
     */
    protected Timer mGazeMapDrawTimer;
    protected GazeMapRefreshTask mGazeDrawTask;
    /**
     * Transparent-capable overlay kept at framebuffer size; the draw task renders into it and
     * paint layers it over the desktop.
     */
    protected BufferedImage mGazeMap;
    /**
     * Composite of desktop and gaze map, built anew on each paint and then copied or scaled to the
     * screen.
     */
    protected BufferedImage mOutputImage;
    protected Graphics mOutputImageGraphics;
    protected boolean mGazeMapDrawTimerOn;
    /**
     * Filled with local eye-tracker entries by the gaze source and read by the send task under a
     * lock on the container itself.
     */
    protected IGazeContainer mGazeContainer;
    protected IGazeSource mGazeSource;
    protected ETUDGazeSinkThread mGazeSourceThread;
    protected GazeDataSendTask mGazeSendTask;
    protected int mMPS;
    protected int mGazeDataSendPeriod;
    protected Timer mGazeDataSendTimer;
    protected boolean mGazeDataSendTimerOn;

    /**
     * Field setup order matters: both timers must exist before setMPS and setFPS schedule on them,
     * and the container must exist before InitGazeSinkSystem hands it to the gaze source.
     */
    public DraroNoCanvas(DraroNoViewer aViewer, int width, int height) throws IOException, Exception {
        super(aViewer, width, height);

        this.mViewer = aViewer;
        mClients = new HashMap<>();
        mGazeContainer = new GazeContainer();

        // The producer draws only each client's latest entries, using the factory's first mark
        // style, with labels and shapes enabled.
        mGazeMapProducer = new LastGazeMapProducer(GazeMarkFactory.Products[0]);
        mGazeMapProducer.setDrawLabels(true);
        mGazeMapProducer.setDrawShapes(true);
        mGazeMapProducer.setDrawMode(EEntryType.ET_SAMPLE); // drawing gaze samples only

        mName = DEFAULT_NAME;
        mDescription = DEFAULT_DESCRIPTION;

        mScale = 100;

        // Initialize coordinate converter
        Converter.initialize(this);


        // Separate timers give sending and drawing their own threads, so a slow network write does
        // not hold up map refreshes.
        mGazeMapDrawTimer = new Timer();
        mGazeDataSendTimer = new Timer();
        mGazeDrawTask = new GazeMapRefreshTask();
        mGazeSendTask = new GazeDataSendTask();

        mGazeDataSendTimerOn = false;
        mGazeMapDrawTimerOn = false;

        // Starts the local tracker's sink thread before the send task begins draining the
        // container.
        InitGazeSinkSystem();

        // Both calls schedule their tasks with zero delay, so sending and drawing begin as soon as
        // the constructor returns.
        setMPS(DEFAULT_MPS);
        setFPS(DEFAULT_FPS);

    }

    /**
     * Starts the local tracker first and then announces this viewer to the server. A failed
     * register write is only logged, so tracking stays on even when the server was not told.
     */
    public void StartTracking() {
        mGazeSource.StartTracking();
        try {
            mViewer.mGazeProto.WriteRegisterMsg();
        } catch (IOException ex) {
            Logger.getLogger(DraroNoCanvas.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Mirrors StartTracking: tracking stops even if the unregister message cannot be written.
     */
    public void StopTracking() {
        mGazeSource.StopTracking();
        try {
            mViewer.mGazeProto.WriteUnregisterMsg();
        } catch (IOException ex) {
            Logger.getLogger(DraroNoCanvas.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public int getMPS() {
        return mMPS;
    }

    /**
     * Out-of-range values are replaced by the default rather than pulled to the nearest bound. For
     * example, 100 becomes 25, giving a period of 1000 / 25 = 40 ms. At 60 the integer division
     * gives 16 ms, not 16.7.
     */
    public void setMPS(int mMPS) {
        this.mMPS = mMPS;


        if (this.mMPS < 5 || this.mMPS > 60) {
            this.mMPS = DEFAULT_MPS;
        }

        // A cancelled TimerTask cannot be scheduled again, so the old task is stopped and a fresh
        // one is put on the same timer.
        if (mGazeSendTask != null) {
            mGazeSendTask.cancel();
        }

        mGazeSendTask = new GazeDataSendTask();
        mGazeDataSendTimer.scheduleAtFixedRate(mGazeSendTask, 0, 1000 / this.mMPS);
        mGazeDataSendTimerOn = true;
    }

    public int getFPS() {
        return mFPS;
    }

    /**
     * Same rules as setMPS, applied to the draw timer. For example, 30 gives 1000 / 30 = 33 ms
     * between map rebuilds, and 4 is replaced by 25.
     */
    public void setFPS(int mFPS) {
        this.mFPS = mFPS;

        if (this.mFPS < 5 || this.mFPS > 60) {
            this.mFPS = DEFAULT_FPS;
        }

        if (mGazeDrawTask != null) {
            mGazeDrawTask.cancel();
        }

        mGazeDrawTask = new GazeMapRefreshTask();
        mGazeMapDrawTimer.scheduleAtFixedRate(mGazeDrawTask, 0, 1000 / this.mFPS);
        mGazeMapDrawTimerOn = true;
    }

    /**
     * Creates only the parts still missing and starts the sink thread only when it is not already
     * running. This lets repeated calls leave a working setup in place.
     */
    public void InitGazeSinkSystem() {


        if (mGazeSource == null) {
            mGazeSource = new ETUDGazeSource(mGazeContainer);
        }

        if (mGazeSourceThread == null) {
            if (mGazeSource != null) {
                mGazeSourceThread = new ETUDGazeSinkThread(mGazeSource);
            }
        }

        if (mGazeSourceThread != null) {
            if (!mGazeSourceThread.isAlive()) {
                mGazeSourceThread.start();
            }
        }

    }

    /**
     * Returns the x position of the canvas on the screen
     *
     * @return
     */
    public int XOffset() {
        // getLocationOnScreen requires the canvas to be showing; AWT throws
        // IllegalComponentStateException otherwise.
        return this.getLocationOnScreen().x;
    }

    public double XScale() {
        return mScale;
    }

    /**
     * Returns the y position of the canvas on the screen
     *
     * @return
     */
    public int YOffset() {
        return this.getLocationOnScreen().y;
    }

    public double YScale() {
        return mScale;
    }


    /**
     * Reports the component's current width, which can differ from the framebuffer width when the
     * view is scaled.
     */
    public int Width() {
        return this.getWidth();
    }

    @Override
    public int Height() {
        return this.getHeight();
    }

    /**
     * The key is boxed as Short, so it matches the map's keys; a boxed Integer would never be
     * equal to them. The cast keeps only the low 16 bits, so 65537 looks up client 1. Returns null
     * when no such client is registered.
     */
    public IGazeClient getClient(int id) {
        // Client ids are stored as Short keys
        short key = (short) id;
        if (!mClients.containsKey(key)) {
            return null;
        }
        return mClients.get(key);
    }

    /**
     * Returns the live map rather than a copy; code that iterates over it should lock on it, as
     * the draw task does.
     */
    public HashMap<Short, IGazeClient> Clients() {
        return mClients;
    }

    public IGazeMapProducer MapProducer() {
        return mGazeMapProducer;
    }

    public IGazeContainer GazeContainer() {
        return mGazeContainer;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Cuts the text to 256 characters, stores it, and then sends it to the server. The local value
     * is already updated if the write fails. A null argument throws on length() and is not caught.
     */
    public void setDescription(String mDescription) {


        try {

            if (mDescription.length() > 256) {
                mDescription = mDescription.substring(0, 256);
            }

            this.mDescription = mDescription;
            mViewer.mGazeProto.WriteDescriptionMsg(this.mDescription);

        } catch (IOException ex) {
            Logger.getLogger(DraroNoCanvas.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String mName) {

        try {

            if (mName.length() > 8) {
                mName = mName.substring(0, 8);
            }

            this.mName = mName;
            mViewer.mGazeProto.WriteNameMsg(this.mName);

        } catch (IOException ex) {
            Logger.getLogger(DraroNoCanvas.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public IGazeSource GazeSource() {
        return mGazeSource;
    }

    /**
     * Paint the frame buffer image on the screen.
     */
    @Override
    public void paint(Graphics g) {
        // Builds the frame by clearing the composite, drawing the VNC image, and then drawing the
        // gaze map on top. Each image is locked while it is read, so the decoder and the draw
        // timer cannot change it during the copy.
        synchronized (mOutputImage) {

            mOutputImageGraphics.clearRect(0, 0, mOutputImage.getWidth(), mOutputImage.getHeight());

            // Draw VNC frame grabber
            synchronized (memImage) {
                mOutputImageGraphics.drawImage(memImage, 0, 0, null);
            }

            // Draw gaze map
            synchronized (mGazeMap) {
                mOutputImageGraphics.drawImage(mGazeMap, 0, 0, null);
            }


            // Paint
            if (rfb.framebufferWidth == scaledWidth) {
                g.drawImage(mOutputImage, 0, 0, null);
            } else {
                paintScaledFrameBuffer(g);
            }
        }

        // The soft cursor is drawn after the composite, directly on the screen graphics, and only
        // when its rectangle meets the clip area.
        if (showSoftCursor) {
            int x0 = cursorX - hotX;
            int y0 = cursorY - hotY;

            Rectangle r = new Rectangle(x0, y0, cursorWidth, cursorHeight);

            if (r.intersects(g.getClipBounds())) {
                g.drawImage(softCursor, x0, y0, null);
            }
        }
    }

    /**
     * Paint the output image scaled to the canvas size.
     */
    @Override
    public void paintScaledFrameBuffer(Graphics g) {

        // Stretches the whole composite, gaze overlay included, to the scaled size kept by
        // VncCanvas.
        g.drawImage(mOutputImage, 0, 0, scaledWidth, scaledHeight, null);

    }

    /**
     * Normal RFB processing, extended with the gaze message types.
     */
    @Override
    public void processNormalProtocol() throws Exception {
        // Start/stop session recording if necessary.
        viewer.checkRecordingStatus();

        // Request a full framebuffer update.
        rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, false);

        // Reset statistics at this point.
        resetStats();

        // Main dispatch loop.
        boolean statsExcluded = false;
        // Runs until an exception ends the session. Besides the standard RFB server messages,
        // three gaze message types are read. Each gaze message is read with the protocol's input
        // lock held so that its subtype and body are consumed together.
        while (true) {
            // Read message type from the server.
            int msgType = rfb.readServerMessageType();

            // Process the message depending on its type.
            switch (msgType) {
                case 0: // FramebufferUpdate
                    // Respect the -nostats option
                    if (statNumUpdates == viewer.debugStatsExcludeUpdates && !statsExcluded) {
                        resetStats();
                        statsExcluded = true; // and don't check any more
                    } else if (statNumUpdates == viewer.debugStatsMeasureUpdates && statsExcluded) {
                        viewer.disconnect();
                    }

                    rfb.readFramebufferUpdate();
                    statNumUpdates++;

                    boolean cursorPosReceived = false;

                    for (int i = 0; i < rfb.updateNRects; i++) {
                        rfb.readFramebufferUpdateRectHdr();
                        int rx = rfb.updateRectX, ry = rfb.updateRectY;
                        int rw = rfb.updateRectW, rh = rfb.updateRectH;

                        statNumTotalRects++;
                        // LastRect ends the update early, and no further rectangle headers follow.
                        if (rfb.updateRectEncoding == -224) { // LastRect
                            break;
                        }

                        // A size change resizes the protocol buffers and calls the overridden
                        // updateFramebufferSize, so the gaze overlay and composite are resized
                        // too.
                        if (rfb.updateRectEncoding == -223) { // NewFBSize
                            rfb.setFramebufferSize(rw, rh);
                            updateFramebufferSize();
                            break;
                        }

                        // Cursor shape and pointer position are pseudo-rectangles. They skip the
                        // timing and byte statistics below.
                        if (rfb.updateRectEncoding == -240 // XCursor
                                || rfb.updateRectEncoding == -239) { // RichCursor
                            handleCursorShapeUpdate(rfb.updateRectEncoding, rx, ry, rw, rh);
                            continue;
                        }

                        if (rfb.updateRectEncoding == -232) { // PointerPos
                            softCursorMove(rx, ry);
                            cursorPosReceived = true;
                            continue;
                        }

                        // The byte count before decoding lets the encoded size of this rectangle
                        // be measured afterwards.
                        long numBytesBefore = rfb.getNumBytesRead();
                        rfb.startTiming();

                        switch (rfb.updateRectEncoding) {
                            case 0: // Raw
                                statNumRectsRaw++;
                                handleRawRect(rx, ry, rw, rh);
                                break;
                            case 1: // CopyRect
                                statNumRectsCopy++;
                                handleCopyRect(rx, ry, rw, rh);
                                break;
                            case 2: // RRE
                                handleRRERect(rx, ry, rw, rh);
                                break;
                            case 4: // CoRRE
                                handleCoRRERect(rx, ry, rw, rh);
                                break;
                            case 5: // Hextile
                                statNumRectsHextile++;
                                handleHextileRect(rx, ry, rw, rh);
                                break;
                            case 6: // Zlib
                                handleZlibRect(rx, ry, rw, rh);
                                break;
                            case 7: // Tight
                                statNumRectsTight++;
                                handleTightRect(rx, ry, rw, rh);
                                break;
                            case 16: // ZRLE
                                statNumRectsZRLE++;
                                handleZRLERect(rx, ry, rw, rh);
                                break;
                            default:
                                throw new Exception("Unknown RFB rectangle encoding "
                                        + rfb.updateRectEncoding);
                        }

                        rfb.stopTiming();

                        statNumPixelRects++;

                        // Decoded size counts full pixels; for example, a 100 × 50 rectangle at 4
                        // bytes per pixel adds 20000.
                        statNumBytesDecoded += rw * rh * bytesPixel;
                        statNumBytesEncoded += (int) (rfb.getNumBytesRead() - numBytesBefore);
                    }

                    // The value passed to the request is negated: true here asks for a full,
                    // non-incremental update, needed after recording starts or the pixel format
                    // changes.
                    boolean shouldSendIncrementalRequest = false;
                    if (viewer.checkRecordingStatus()) {
                        shouldSendIncrementalRequest = true;
                    }

                    // Waits on the rfb monitor for up to deferUpdateRequests milliseconds, but
                    // only when no data is pending and no pointer position arrived. This throttles
                    // update requests.
                    if (viewer.deferUpdateRequests > 0 && rfb.available() == 0 && !cursorPosReceived) {
                        synchronized (rfb) {
                            try {
                                rfb.wait(viewer.deferUpdateRequests);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // Check for options that can be set automatically.
                    viewer.autoSelectEncodings();

                    if (viewer.options.eightBitColors != (bytesPixel == 1)) {
                        // Switch between 8-bit and 16-bit colors in online mode.
                        setPixelFormat();
                        shouldSendIncrementalRequest = true;
                    }

                    rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth,
                            rfb.framebufferHeight, !shouldSendIncrementalRequest);

                    break;

                // Colour-map messages are not supported; the exception ends the loop and the
                // session.
                case 1: // SetColourMapEntries
                    throw new Exception("Can't handle SetColourMapEntries message");

                case 2: // Bell
                    Toolkit.getDefaultToolkit().beep();
                    break;

                case 3: // ServerCutText
                    String s = rfb.readServerCutText();
                    viewer.clipboard.setCutText(s);
                    break;
                // The body is read even when the sender is unknown, so the input stream stays
                // aligned with the next message. Only registered clients have their containers
                // filled.
                case GazeProto.gdGazeMsg: // gaze data: samples, fixations, blinks

                    synchronized (mViewer.mGazeProto.inlock) {

                        switch (mViewer.mGazeProto.readServerMessageSubtype()) {

                            case GazeProto.gdGazeSample: // samples

                                Vector<GazeEntrySample> samples = mViewer.mGazeProto.ReadSamplesMsg();

                                // The sender id is read from the protocol after the body has been
                                // read.
                                short clientId = mViewer.mGazeProto.srcClientId;
                                if (mClients.containsKey(clientId)) {
                                    mClients.get(clientId).GazeContainer().Add(samples);
                                }
                                break;

                            case GazeProto.gdGazeFixation: // fixations

                                Vector<GazeEntryFixation> fixationRecs = mViewer.mGazeProto.ReadFixationsMsg();

                                clientId = mViewer.mGazeProto.srcClientId;
                                if (mClients.containsKey(clientId)) {
                                    mClients.get(clientId).GazeContainer().Add(fixationRecs);
                                }
                                break;

                            case GazeProto.gdGazeBlink: // blinks

                                Vector<GazeEntryBlink> blinkRecs = mViewer.mGazeProto.ReadBlinksMsg();

                                clientId = mViewer.mGazeProto.srcClientId;
                                if (mClients.containsKey(clientId)) {
                                    mClients.get(clientId).GazeContainer().Add(blinkRecs);
                                }
                                break;
                        }
                    }
                    break;
                // All three subtypes carry just a client id, read with the same reader.
                case GazeProto.gdControlMsg: // client publishing: poke, register, unregister

                    synchronized (mViewer.mGazeProto.inlock) {
                        short clientId = 0;

                        switch (mViewer.mGazeProto.readServerMessageSubtype()) {
                            case GazeProto.gdPoke: // poke
                                clientId = mViewer.mGazeProto.ReadPokeMsg();
                                if (mClients.containsKey(clientId)) {
                                    System.out.println("Poke client with id " + clientId);
                                }
                                break;

                            case GazeProto.gdRegister: // register
                                clientId = mViewer.mGazeProto.ReadPokeMsg();
                                synchronized (mClients) {
                                    // A repeated register for an id already present is ignored, so
                                    // that client's stored gaze entries and name survive.
                                    if (!mClients.containsKey(clientId)) {
                                        mClients.put(clientId, new GazeClient(clientId));
                                    }
                                }
                                break;

                            case GazeProto.gdUnregister: // unregister
                                clientId = mViewer.mGazeProto.ReadPokeMsg();
                                synchronized (mClients) {
                                    // Removing the client drops its container, so its marks stop
                                    // being drawn from the next map rebuild on.
                                    if (mClients.containsKey(clientId)) {
                                        mClients.remove(clientId);
                                    }
                                }
                                break;
                        }
                    }
                    break;
                // Name and description are stored on a registered client. Plain text messages are
                // only printed, and only when their sender is registered.
                case GazeProto.gdTextMsg: // text: name, description, message


                    synchronized (mViewer.mGazeProto.inlock) {
                        short clientId = 0;
                        String data;
                        switch (mViewer.mGazeProto.readServerMessageSubtype()) {

                            case GazeProto.gdName: // name
                                data = mViewer.mGazeProto.ReadNameMsg();

                                clientId = mViewer.mGazeProto.srcClientId;
                                if (mClients.containsKey(clientId)) {
                                    mClients.get(clientId).setName(data);
                                }

                                break;

                            case GazeProto.gdDescription: // description
                                data = mViewer.mGazeProto.ReadDescriptionMsg();

                                clientId = mViewer.mGazeProto.srcClientId;
                                if (mClients.containsKey(clientId)) {
                                    mClients.get(clientId).setDescription(data);
                                }
                                break;

                            case GazeProto.gdText: // text message
                                data = mViewer.mGazeProto.ReadTextMsg();

                                clientId = mViewer.mGazeProto.srcClientId;
                                if (mClients.containsKey(clientId)) {
                                    System.out.println("Received message from client " + clientId + ". (" + data + ")");
                                }
                                break;

                        }
                    }
                    break;
                default:

                    // Any other type ends the loop, because the unknown message's length cannot be
                    // known and the stream would lose alignment.
                    throw new Exception("Unknown RFB message type " + msgType);
            }
        }
    }

    /**
     * Prepare the gaze map for drawing
     */
    @Override
    protected void updateFramebufferSize() {

        // Both images follow the framebuffer size. When the size is unchanged they are kept, and
        // the gaze map keeps its drawn content. Replaced images start blank.
        int width = rfb.framebufferWidth;
        int height = rfb.framebufferHeight;

        // Recreate the output image if its size changed.
        if (mOutputImage == null) {
            mOutputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            mOutputImageGraphics = mOutputImage.getGraphics();

        } else if (mOutputImage.getWidth(null) != width
                || mOutputImage.getHeight(null) != height) {
            synchronized (mOutputImage) {
                mOutputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                mOutputImageGraphics = mOutputImage.getGraphics();
            }
        }


        if (mGazeMap == null) {
            mGazeMap = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        } else if (mGazeMap.getWidth(null) != width
                || mGazeMap.getHeight(null) != height) {
            synchronized (mGazeMap) {
                mGazeMap = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }
        }

        // Called last, so the base canvas resizes only after the gaze images are ready for the
        // next paint.
        super.updateFramebufferSize();
    }

    /**
     * Sending gaze containers thread class.
     */
    class GazeDataSendTask extends TimerTask {

        /**
         * Each tick writes the local container's samples, fixations and blinks, in that order,
         * while holding the container lock so the source thread cannot add entries in between.
         * Exceptions are logged and swallowed; an uncaught exception would cancel the Timer and
         * stop all later sends.
         */
        @Override
        public void run() {
            if (mGazeContainer != null) {
                synchronized (mGazeContainer) {
                    try {

                        mViewer.mGazeProto.WriteSamplesMsg(mGazeContainer.Get(EEntryType.ET_SAMPLE));
                        mViewer.mGazeProto.WriteFixationsMsg(mGazeContainer.Get(EEntryType.ET_FIXATION));
                        mViewer.mGazeProto.WriteBlinksMsg(mGazeContainer.Get(EEntryType.ET_BLINK));

                    } catch (Exception ex) {
                        Logger.getLogger(DraroNoCanvas.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Last known gaze map update task class
     */
    class GazeMapRefreshTask extends TimerTask {

        /**
         * Area updated on the previous tick; repainting it again erases marks that have moved
         * elsewhere since then.
         */
        Rectangle2D prevRect;

        public GazeMapRefreshTask() {
            // Starts as an empty rectangle at the origin. Because Rectangle2D.add takes plain
            // minima and maxima, the first repaint reaches from (0,0) to the far corner of the
            // first update.
            prevRect = new Rectangle();
        }

        @Override
        public void run() {
            Rectangle2D updateRegion;
            if (mGazeMap != null) {
                // The gaze map is locked before the client map. processNormalProtocol takes only
                // the client lock, so the two never wait on each other in opposite order.
                synchronized (mGazeMap) {
                    synchronized (mClients) {
                        // The producer draws every client into the overlay and returns the area it
                        // touched.
                        updateRegion = mGazeMapProducer.BuildMap(mClients, mGazeMap);
                        // Repaints the union of old and new areas. For example, previous
                        // (10,10,20,20) and current (100,100,20,20) give a repaint of
                        // (10,10,110,110); the casts drop fractional parts.
                        prevRect.add(updateRegion);

                        scheduleRepaint((int) prevRect.getMinX(), (int) prevRect.getMinY(), (int) prevRect.getWidth(), (int) prevRect.getHeight());
                        prevRect.setRect(updateRegion);
                    }

                }
            }
        }
    }
}
