package com.solsatra.android.GAND.GloftGATP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the binary stream of an upload. Each value or structure starts with a one-byte header:
 * the type in the low five bits and, in the top three, the width of the fixed part that follows
 * (0 none, 1, 2, 3, 4 for 1, 2, 4, 8 bytes). Fixed-width numbers are in network byte order;
 * counts, lengths and map keys of the stream header are bare unsigned LEB128 varints.
 * <pre>
 *  1 int               header, zigzag varint
 *  2 element           one element of a list (an event), its map follows
 *  3 string            header, varint byte count, UTF-8 bytes
 *  5 float             header 0x65, 4 bytes IEEE 754
 * 16 double            header 0x90, 8 bytes IEEE 754
 * 17 encrypted string  header 0x71, 4-byte byte count, the bytes
 * 18 map or list       header, varint count, the entries (a map's as key then value)
 * 19 payload           header before the payload's map
 * 20 stream header     header before the stream header's map
 * </pre>
 * The static members write to output, the stream of the writer built last.
 */
final class StreamWriter
{
    static final int TYPE_INT = 1;
    static final int TYPE_STRING = 3;

    static OutputStream output;
    private final ByteArrayOutputStream out;

    StreamWriter(ByteArrayOutputStream out)
    {
        this.out = out;
        output = out;
    }

    void writeTag(int type)
    {
        out.write(type);
    }

    /** bare: an unsigned varint alone; otherwise an int value: its header and its zigzag varint. */
    void writeVarInt(int value, boolean bare)
    {
        if(!bare)
        {
            out.write(TYPE_INT);
            value = (value << 1) ^ (value >> 31);
        }
        long rest = value & 0xFFFFFFFFL;
        while(rest >= 0x80)
        {
            out.write((int)(rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        out.write((int)rest);
    }

    void writeString(String s)
    {
        byte[] bytes = s.getBytes(Charset.forName("UTF-8"));
        out.write(TYPE_STRING);
        writeVarInt(bytes.length, true);
        out.write(bytes, 0, bytes.length);
    }

    static int encodeHeader(FieldHeader header)
    {
        int width = header.size == 0 ? 0 : Integer.numberOfTrailingZeros(header.size) + 1;
        return width << 5 | header.type;
    }

    static void writeHeader(int header)
    {
        write(output, new byte[] { (byte)header });
    }

    static void writeInt(int value, OutputStream os)
    {
        write(os, new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value });
    }

    static void writeFloat(float value, OutputStream os)
    {
        writeInt(Float.floatToIntBits(value), os);
    }

    static void writeDouble(double value, OutputStream os)
    {
        long bits = Double.doubleToLongBits(value);
        writeInt((int)(bits >>> 32), os);
        writeInt((int)bits, os);
    }

    private static void write(OutputStream os, byte[] bytes)
    {
        try
        {
            os.write(bytes);
        }
        catch(IOException e)
        {
            Utils.logException(e);
        }
    }
}
