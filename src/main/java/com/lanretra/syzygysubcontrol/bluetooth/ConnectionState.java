/*
 * Builds protocol packets from an int, text, a filter or raw bytes, and getBytes turns them into
 * the written byte form. parse reverses that for notifications, and the get methods read the data
 * part back as a number, flag, text or filter. Command and type are fixed; only data can change,
 * and subclasses such as PhaseModule replace it.
 */
package com.lanretra.syzygysubcontrol.bluetooth;

import com.lanretra.syzygysubcontrol.data.local.filter.Filter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * One packet of the subwoofer protocol, as written to the command characteristic and notified
 * back from it:
 * <pre>
 * byte 0-1  command, its 4 hex digits as two bytes, high byte first ("004B" is 0x00 0x4B)
 * byte 2    type: 0 asks for the value, 1 sets or reports it
 * byte 3-   data, one of:
 *           int     4 bytes, high byte first; any data reads as an unsigned number, high byte
 *                   first, so {0x00, x} reads as x
 *           text    UTF-8
 *           filter  index (1 byte), type (1 byte), frequency (2 bytes), quality and gain
 *                   (float, 4 bytes each)
 * </pre>
 */
public class ConnectionState {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String command;
    private final int type;
    protected byte[] data;

    public ConnectionState(String command, int type) {
        this(command, type, new byte[0]);
    }

    public ConnectionState(String command, int type, int value) {
        this(command, type, toBytes(value));
    }

    public ConnectionState(String command, int type, String text) {
        this(command, type, text.getBytes(UTF_8));
    }

    public ConnectionState(String command, int type, Filter filter) {
        // Takes 12 bytes: 1 + 1 + 2 + 4 + 4. Frequency is cast to short, so values above 65535
        // wrap; getFilter reads it back unsigned, from 0 to 65535.
        this(command, type, ByteBuffer.allocate(12)
                .put((byte) filter.getIndex())
                .put((byte) filter.getType())
                .putShort((short) filter.getFrequency())
                .putFloat((float) filter.getQuality())
                .putFloat((float) filter.getGain())
                .array());
    }

    public ConnectionState(String command, int type, byte[] data) {
        this.command = command;
        this.type = type;
        this.data = data;
    }

    /**
     * Reads a packet as the device notifies it.
     */
    public static ConnectionState parse(byte[] packet) {
        // Example: {0x00, 0x4B, 0x01, 0x00, 0x1E} gives command "004B", type 1 and data {0x00,
        // 0x1E}, whose getInt is 30. Fewer than three bytes throw, and the type byte is signed, so
        // values above 127 come out negative.
        String command = String.format("%04X", ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF));
        return new ConnectionState(command, packet[2], Arrays.copyOfRange(packet, 3, packet.length));
    }

    /**
     * The packet as it is written to the device.
     */
    public byte[] getBytes() {
        // command is read as hex and only its low 16 bits are written: "004B" is 75, which gives
        // 0x00 then 0x4B.
        int code = Integer.parseInt(command, 16);
        return ByteBuffer.allocate(3 + data.length)
                .put((byte) (code >> 8))
                .put((byte) code)
                .put((byte) type)
                .put(data)
                .array();
    }

    /**
     * The value's 4 bytes, low byte first: encode(30)[0] is 30.
     */
    public static byte[] encode(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Uses the opposite byte order to encode: toBytes(30) is {0, 0, 0, 30}, which getInt reads
     * back as 30.
     */
    protected static byte[] toBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public String getCommand() {
        return command;
    }

    public int getInt() {
        // Works for any length. Empty data gives 0, and with more than 4 bytes only the last 4
        // remain, because the earlier bytes shift out.
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Gives whole numbers only, because the data is read as an int: 30 gives 30.0.
     */
    public double getDouble() {
        return getInt();
    }

    public String getText() {
        return new String(data, UTF_8);
    }

    public boolean getFlag() {
        return getInt() != 0;
    }

    public Filter getFilter() {
        // Needs at least 12 bytes of data, or the buffer throws. The band's device reference is
        // left null; DeviceEntity.setFilter attaches the uid when it adds a new band.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int index = buffer.get() & 0xFF;
        int filterType = buffer.get() & 0xFF;
        int frequency = buffer.getShort() & 0xFFFF;
        double quality = buffer.getFloat();
        double gain = buffer.getFloat();
        return new Filter(index, filterType, frequency, quality, gain, null);
    }
}
