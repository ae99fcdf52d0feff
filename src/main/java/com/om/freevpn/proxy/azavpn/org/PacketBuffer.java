/*
 * Fixed-size byte array with separate write and read cursors, used to build and parse 4-byte
 * big-endian integers and length-prefixed byte runs. The array never grows, so writing past its
 * end throws ArrayIndexOutOfBoundsException.
 */
package com.om.freevpn.proxy.azavpn.org;

public class PacketBuffer {
    public int writePos;
    int readPos;
    public byte[] data;
    final byte[] scratch = new byte[4];

    public PacketBuffer() {
        this(32 * 1024);
    }

    public PacketBuffer(int len) {
        data = new byte[len];
        writePos = 0;
        readPos = 0;
    }

    public void reset() {
        writePos = 0;
        readPos = 0;
    }

    /**
     * Big-endian: 0x01020304 is stored as bytes 01 02 03 04 starting at writePos.
     */
    public void writeInt(int n) {
        scratch[0] = (byte)(n >>> 24);
        scratch[1] = (byte)(n >>> 16);
        scratch[2] = (byte)(n >>> 8);
        scratch[3] = (byte)n;
        System.arraycopy(scratch,0 ,data, writePos, 4);
        writePos += 4;
    }

    public void writeLengthPrefixed(byte[] xs, int off, int len) {
        writeInt(len);
        writeBytes(xs, off, len);
    }

    public void writeByte(byte b) {
        data[writePos++] = b;
    }

    public void writeBytes(byte[] xs, int off, int len) {
        System.arraycopy(xs, off, data, writePos, len);
        writePos += len;
    }

    /**
     * Unlike the three-argument overload, this writes a 4-byte length before the bytes.
     */
    public void writeBytes(byte[] xs) {
        writeLengthPrefixed(xs, 0, xs.length);
    }

    public void writeString(String s) {
        // String.getBytes() uses the platform default charset.
        writeBytes(s.getBytes()); // fixme: encoding
    }

    public int readUnsignedByte() {
        return 0xFF & data[readPos++];
    }

    public int readUnsignedShort() {
        int b0 = 0xFF & readUnsignedByte();
        int b1 = 0xFF & readUnsignedByte();
        return 0xFFFF & (b0 << 8 | b1);
    }

    /**
     * Bytes 01 02 03 04 give 0x01020304; a first byte of 0x80 or more gives a negative value.
     */
    public int readInt() {
        int n0 = 0xFFFF & readUnsignedShort();
        int n1 = 0xFFFF & readUnsignedShort();
        return n0 << 16 | n1;
    }

    /**
     * Moves the write cursor and leaves the skipped bytes as they were.
     */
    public void skip(int h) {
        writePos += h;
    }

    /**
     * Returns where the read cursor was, then advances it by n without a bounds check.
     */
    public int reserve(int n) {
        int pos = readPos;
        readPos += n;
        return pos;
    }

    /**
     * Reads absolute index 5, whatever readPos is.
     */
    public byte getHeaderType() {
        return data[5];
    }

    // Reads a length, skips over that many bytes and reports their offset and length in the backing array.
    public byte[] readLengthPrefixed(int[] offset, int[] len) {
        int n = readInt();
        // The length is checked against the array space left after readPos, not against writePos;
        // the caller gets the backing array itself, with the payload at offset[0] for len[0]
        // bytes.
        if (n < 0 || n > data.length - readPos) {
            throw new IndexOutOfBoundsException("length " + n + " at position " + readPos);
        }
        offset[0] = reserve(n);
        len[0] = n;
        return data;
    }

    public void readBytes(byte[] xs, int off, int n) {
        System.arraycopy(data, readPos, xs, off, n);
        readPos += n;
    }

    public byte[] readLengthPrefixedBytes() {
        int n = readInt();
        // Bad lengths are clamped, not rejected: 300000 or -1 both read 262144 bytes, and
        // readBytes fails if fewer remain.
        if (n < 0 || n > 256*1024) {
            n = 256 * 1024;
        }
        byte[] xs = new byte[n];
        readBytes(xs, 0, n);
        return xs;
    }
}
