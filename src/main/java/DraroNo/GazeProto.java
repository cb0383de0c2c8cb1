/*
 * Adds gaze-data framing to the VNC RFB protocol class, covering gaze, control and text messages.
 * Each message has an 8-byte header of type, subtype, a 16-bit client id, two zero bytes and a
 * 16-bit count, followed by count fixed-size gaze records or count text bytes. The Read methods
 * expect the type and subtype bytes to be consumed already, the subtype by
 * readServerMessageSubtype. They then parse the rest of the header and record the sender in
 * srcClientId. The Write methods build the header low byte first, address it to ANY_ID, and write
 * header and body while holding inlock so other writers that lock inlock cannot interleave.
 */
package DraroNo;

import GD.Data.GazeEntryBase;
import GD.Data.GazeEntryBlink;
import GD.Data.GazeEntryFixation;
import GD.Data.GazeEntrySample;
import GD.Data.Queue;

import TightVnc.RfbProto;

import java.awt.Point;
import java.io.IOException;
import java.util.Vector;

public class GazeProto extends RfbProto {
    static final int SERVER_ID = 65000;
    /**
     * The destination id that every public Write method puts in header bytes 2–3.
     */
    static final int ANY_ID = 64000;

    /* protocol message format */
    public static final int gdGazeMsg = 201;
    public static final int gdControlMsg = 202;
    public static final int gdTextMsg = 203;

    /* subtypes for gaze message types */
    public static final int gdGazeSample = 0x01;
    /**
     * Subtype values repeat across message types (1 to 3 for each), so a subtype only has meaning
     * together with the type byte.
     */
    public static final int gdGazeFixation = 0x02;
    public static final int gdGazeBlink = 0x03;

    /* subtypes for control message types */
    public static final int gdPoke = 0x01;
    public static final int gdRegister = 0x02;
    public static final int gdUnregister = 0x03;

    /* subtypes for text message types */
    public static final int gdName = 0x01; // Send client name
    public static final int gdDescription = 0x02; // Send client description
    public static final int gdText = 0x03; // Send client text message

    /* Building Protocol Messages */
    // GazeData: |gdGazeMsg, type, ID, ID, 0, 0, COUNT, 0| ... |type, packet|...
    // Ctrl: |gdControlMsg, type, ID, ID, 0, 0, 0, 0|
    // GazeViewer-Text: |gdTextMsg, type, ID, ID, 0, 0, LENGTH, 0|+|DATA|

    GazeProto(String host, int port, DraroNoViewer viewer) throws IOException {
        super(host, port, viewer);
    }

    // Read message with super class
    // Extension
    public int readServerMessageSubtype() throws IOException {
        // Reads the header's second byte as an unsigned value from 0 to 255, which selects the
        // Read method for the rest of the message. It must come first, because readHeaderMsg
        // starts at the id bytes.
        return readU8();
    }
    /* Receiving new Gaze Data */
    public short srcClientId;

    // -- Read header information
    private int readHeaderMsg() throws IOException {
        // Overwrites the shared srcClientId field with this message's sender, which the control
        // readers then return. Unlike the record fields, it is taken as read, without byte
        // reversal.
        srcClientId = (short) readU16();
        skipBytes(2); // Destination is not needed
        // The count means records for gaze messages and bytes for text messages; the writers here
        // send 0 for control messages.
        return readU16();
    }

    /**
     * Parses one 24-byte sample record: seconds, microseconds, a 16-bit status, two reserved
     * bytes, then x, y and zdist as 32-bit values. Each field has its byte order reversed from
     * what readU32 or readU16 returns.
     */
    private GazeEntrySample readSample() throws IOException {
        int sec = Integer.reverseBytes(readU32());
        int usec = Integer.reverseBytes(readU32());
        short status = Short.reverseBytes((short) readU16());
        skipBytes(2); // Reserved
        int x = Integer.reverseBytes(readU32());
        int y = Integer.reverseBytes(readU32());
        int zdist = Integer.reverseBytes(readU32());
        // The third constructor argument is fixed at 0, and zdist comes after status.
        return new GazeEntrySample(sec, usec, 0, status, zdist, new Point(x, y));
        //reverseBytes <=> ntoh(s)
    }

    /**
     * Parses one 24-byte fixation record: seconds, microseconds, duration, a 16-bit confidence,
     * two reserved bytes, then x and y.
     */
    private GazeEntryFixation readFixation() throws IOException {
        int sec = Integer.reverseBytes(readU32());
        int usec = Integer.reverseBytes(readU32());
        int duration = Integer.reverseBytes(readU32());
        short confidence = Short.reverseBytes((short) readU16());
        readU16(); // Reserved

        int x = Integer.reverseBytes(readU32());
        int y = Integer.reverseBytes(readU32());
        return new GazeEntryFixation(sec, usec, duration, confidence, new Point(x, y));
    }

    /**
     * Parses one 16-byte blink record: seconds, microseconds, length, a 16-bit eye value and two
     * reserved bytes.
     */
    private GazeEntryBlink readBlink() throws IOException {
        int sec = Integer.reverseBytes(readU32());
        int usec = Integer.reverseBytes(readU32());
        int length = Integer.reverseBytes(readU32());
        short eye = Short.reverseBytes((short) readU16());
        skipBytes(2); // Reserved

        return new GazeEntryBlink(sec, usec, length, eye);
    }

    private String readText(int count) throws IOException {
        byte[] data = new byte[count];
        // Blocks until exactly count bytes arrive; a count of 0 yields an empty string. The bytes
        // are decoded with the platform default charset, the same one the writers encode with.
        readFully(data);
        return new String(data);
    }

    // -- Read messages
    public Vector<GazeEntrySample> ReadSamplesMsg() throws IOException {
        // The count is the number of records; 3 samples consume 3 × 24 = 72 body bytes. The
        // post-decrement makes the loop run exactly count times, and a count of 0 returns an empty
        // vector.
        int count = readHeaderMsg();

        Vector<GazeEntrySample> all = new Vector<>();
        while (count-- > 0) {
            all.add(readSample());
        }
        return all;
    }

    public Vector<GazeEntryFixation> ReadFixationsMsg() throws IOException {
        int count = readHeaderMsg();

        Vector<GazeEntryFixation> all = new Vector<>();
        while (count-- > 0) {
            all.add(readFixation());
        }
        return all;
    }

    public Vector<GazeEntryBlink> ReadBlinksMsg() throws IOException {
        // Blink records are 16 bytes, so a count of 3 reads 48 body bytes.
        int count = readHeaderMsg();

        Vector<GazeEntryBlink> all = new Vector<>();
        while (count-- > 0) {
            all.add(readBlink());
        }
        return all;
    }

    // -- Control Messages
    public short ReadRegisterMsg() throws IOException {
        // The count field is read and discarded, since control messages carry no body; the sender
        // id is the only result.
        readHeaderMsg();
        return srcClientId;
    }

    public short ReadUnregisterMsg() throws IOException {
        readHeaderMsg();
        return srcClientId;
    }

    public short ReadPokeMsg() throws IOException {
        readHeaderMsg();
        return srcClientId;
    }

    // -- Text Message
    public String ReadNameMsg() throws IOException {
        // Here the count is a byte length, not a character count.
        int count = readHeaderMsg();
        return readText(count);
    }

    public String ReadDescriptionMsg() throws IOException {
        int count = readHeaderMsg();
        return readText(count);
    }

    public String ReadTextMsg() throws IOException {
        int count = readHeaderMsg();
        return readText(count);
    }

    // -- Header information
    private void writeHeaderMsg(int type, int subtype, int clientDest, int count) throws IOException {
        // Bytes 2–3 and 6–7 are written low byte first. ANY_ID 64000 (0xFA00) gives 0x00 then
        // 0xFA, and a count of 300 (0x012C) gives 0x2C then 0x01. Counts above 65535 keep only
        // their low 16 bits, so 65536 is sent as 0.
        byte[] header = new byte[8];
        header[0] = (byte) type;
        header[1] = (byte) subtype;
        header[2] = (byte) (clientDest & 0xff);
        header[3] = (byte) ((clientDest >> 8) & 0xff);
        header[4] = 0;
        header[5] = 0;
        header[6] = (byte) (count & 0xff);
        header[7] = (byte) ((count >> 8) & 0xff);

        // Send the message header
        writeFully(header);
    }

    private void WriteClientHeaderMsg(int type, int clientId, int count) throws IOException {
        // Same layout as writeHeaderMsg, but the subtype is fixed at 0 and the given id goes into
        // bytes 2–3.
        byte[] header = new byte[8];
        header[0] = (byte) type;
        header[1] = 0;
        header[2] = (byte) (clientId & 0xff);
        header[3] = (byte) ((clientId >> 8) & 0xff);
        header[4] = 0;
        header[5] = 0;
        header[6] = (byte) (count & 0xff);
        header[7] = (byte) ((count >> 8) & 0xff);

        // Send the message header
        writeFully(header);
    }

    // -- Gaze Entries
    private void writeGazeEntry(GazeEntryBase gazeEntry) throws IOException {
        // Sends the entry's serialized bytes unchanged.
        writeFully(gazeEntry.MessageStruct());
    }

    private void writeText(String text) throws IOException {
        // Encodes with the platform default charset, the same encoding whose length the text
        // writers put in the header.
        writeFully(text.getBytes());
    }

    // Write messages
    // -- Gaze Messages
    public void WriteSamplesMsg(Queue<GazeEntryBase> samples) throws IOException {
        // Holding inlock keeps this header and its records contiguous with respect to other
        // writers that lock inlock.
        synchronized (inlock) {
            // An empty queue sends nothing, not even a header.
            if (samples.isEmpty()) {
                return;
            }
            // The size is read before the loop drains the queue, so the count covers every record
            // that follows.
            writeHeaderMsg(gdGazeMsg, gdGazeSample, ANY_ID, samples.size());

            // Send data
            while (!samples.isEmpty()) {
                // The loop ends only once extract has removed every entry, which leaves the
                // caller's queue empty.
                writeFully(samples.extract().MessageStruct());
            }
        }
    }

    /**
     * Builds the whole message in one array and sends it with a single writeFully. This method
     * locks the GazeProto instance, not inlock, and always writes subtype 0.
     */
    protected synchronized void WriteGazeEntryMsg(Queue<GazeEntryBase> entries, int type, int singlesize, int destClient) throws IOException {
        int count = entries.size();
        // With no entries nothing is written.
        if (count > 0) {

            // Each entry contributes exactly singlesize bytes of its MessageStruct. For example, 3
            // entries of 24 bytes give 8 + 72 = 80 bytes, with records at offsets 8, 32 and 56. A
            // MessageStruct shorter than singlesize makes arraycopy throw
            // IndexOutOfBoundsException.
            byte[] message = new byte[8 + (singlesize * count)];
            message[0] = (byte) type;
            message[1] = 0; // Subtype
            message[2] = (byte) (destClient & 0xff);
            message[3] = (byte) ((destClient >> 8) & 0xff);
            message[4] = 0;
            message[5] = 0;
            message[6] = (byte) (count & 0xff);
            message[7] = (byte) ((count >> 8) & 0xff);

            int iter = 8;
            while (!entries.isEmpty()) {
                System.arraycopy(entries.extract().MessageStruct(), 0, message, iter, singlesize);
                iter += singlesize;
            }
            writeFully(message);
        }
    }

    public void WriteFixationsMsg(Queue<GazeEntryBase> fixations) throws IOException {
        // Same pattern as WriteSamplesMsg, using the fixation subtype.
        synchronized (inlock) {
            if (fixations.isEmpty()) {
                return;
            }
            writeHeaderMsg(gdGazeMsg, gdGazeFixation, ANY_ID, fixations.size());

            // Send data
            while (!fixations.isEmpty()) {
                writeFully(fixations.extract().MessageStruct());
            }
        }
    }

    public void WriteBlinksMsg(Queue<GazeEntryBase> blinks) throws IOException {
        // Same pattern as WriteSamplesMsg, using the blink subtype.
        synchronized (inlock) {
            if (blinks.isEmpty()) {
                return;
            }
            writeHeaderMsg(gdGazeMsg, gdGazeBlink, ANY_ID, blinks.size());

            // Send data
            while (!blinks.isEmpty()) {
                writeFully(blinks.extract().MessageStruct());
            }
        }
    }

    // -- Text Messages
    public void WriteNameMsg(String name) throws IOException {
        synchronized (inlock) {
            // The count is the byte length from getBytes(), which can exceed the character count
            // when the default charset encodes some characters in several bytes.
            writeHeaderMsg(gdTextMsg, gdName, ANY_ID, name.getBytes().length);
            writeText(name);
        }
    }

    public void WriteDescriptionMsg(String desc) throws IOException {
        synchronized (inlock) {
            writeHeaderMsg(gdTextMsg, gdDescription, ANY_ID, desc.getBytes().length);
            writeText(desc);
        }
    }

    public void WriteTextMsg(String text) throws IOException {
        synchronized (inlock) {
            writeHeaderMsg(gdTextMsg, gdText, ANY_ID, text.getBytes().length);
            writeText(text);
        }
    }

    // -- Control Messages
    public void WriteRegisterMsg() throws IOException {
        synchronized (inlock) {
            // A control message is a bare 8-byte header with count 0 and no body.
            writeHeaderMsg(gdControlMsg, gdRegister, ANY_ID, 0);
        }
    }

    public void WriteUnregisterMsg() throws IOException {
        synchronized (inlock) {
            writeHeaderMsg(gdControlMsg, gdUnregister, ANY_ID, 0);
        }
    }

    public void WritePokeMsg() throws IOException {
        synchronized (inlock) {
            writeHeaderMsg(gdControlMsg, gdPoke, ANY_ID, 0);
        }
    }
}
