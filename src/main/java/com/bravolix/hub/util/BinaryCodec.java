/*
 * Encodes and decodes values in little-endian byte order against a PacketBuffer. Each Reader or
 * Writer call works at buffer.position and moves it past the bytes it used, so fields must be read
 * back in the order and widths they were written. Reader and Writer mirror each other at 1, 2, 4
 * and 8 bytes. Strings travel as a size byte, the UTF-8 bytes and a 0 terminator. Padding moves
 * the cursor over 8 bytes without touching them, so an absent value still takes its slot. No call
 * checks bounds, and going past the end of data throws an IndexOutOfBoundsException.
 */
package com.bravolix.hub.util;

import android.text.TextUtils;

public class BinaryCodec
{
    public static class Padding
    {
        public static void skip(PacketBuffer buffer)
        {
            // Moves over the width of one written double or long; when writing, those bytes keep
            // whatever the array already held.
            final int WORD_SIZE = 8;
            buffer.position += WORD_SIZE;
        }
    }

    public static class Reader
    {
        /**
         * Reads the layout writeString produces. For "hi" the bytes are 03 'h' 'i' 00: size is 3,
         * readBytes copies the 2 text bytes and moves position by 3, past the terminator. A size
         * of 1 yields null bytes and "", and a size of 0 consumes only the size byte. Because
         * readByte is signed, a size byte of 0x80 or more reads as negative, so nothing more is
         * consumed and "" is returned.
         */
        public static String readString(PacketBuffer buffer)
        {
            String str = "";

            int size = readByte(buffer);
            byte[] bytes = readBytes(buffer, size);

            if (size>0)
            {
                try
                {
                    // If decoding throws, the empty string set above is returned.
                    str = new String(bytes, "UTF-8");
                }
                catch (Exception ex) {}
            }

            return str;
        }

        public static byte readByte(PacketBuffer buffer) { return buffer.data[buffer.position++]; }

        /**
         * Same decoding as readLong but from a raw array at a given index, reading data[position]
         * through data[position + 7] without moving any cursor.
         */
        public static long decodeLong(byte[] data, int position)
        {
            long result;

            int index = position;
            // Each byte is masked to 0..255 and widened to long before shifting, so shifts of 32
            // and more land in the upper half; an int shift by 32 or more would wrap around
            // instead.
            result = (short)(data[index++] & 0xFF);                                     //1
            result += (((long)(short)(data[index++] & 0xFF)) << 8);                   //2
            result += (((long)(short)(data[index++] & 0xFF)) << 16);                  //3
            result += (((long)(short)(data[index++] & 0xFF)) << 24);                  //4
            result += (((long)(short)(data[index++] & 0xFF)) << 32);                  //5
            result += (((long)(short)(data[index++] & 0xFF)) << 40);                  //6
            result += (((long)(short)(data[index++] & 0xFF)) << 48);                  //7
            result += (((long)(short)(data[index] & 0xFF)) << 56);                    //8

            return result;
        }

        /**
         * The count is stored as 2 bytes, so it ranges from 0 to 65535, in the layout
         * Writer.writeShort produces.
         */
        public static int readCount(PacketBuffer buffer)
        {
            return (int)readUnsignedShort(buffer);
        }

        /**
         * count is the on-wire length including the trailing 0 that writeBytes appends: the first
         * count - 1 bytes are copied and position moves by the full count. A count of 1 returns
         * null and skips one byte; a count of 0 or less returns null and leaves position alone.
         */
        public static byte[] readBytes(PacketBuffer buffer, int count)
        {
            byte[] bytes = null;

            if (count > 0)
            {
                int payloadSize = count - 1;

                if (payloadSize > 0)
                {
                    bytes = new byte[payloadSize];
                    System.arraycopy(buffer.data, buffer.position, bytes, 0, payloadSize);
                }

                buffer.position += count;
            }

            return bytes;
        }

        public static boolean readBoolean(PacketBuffer buffer)
        {
            boolean b = false;
            // Any nonzero byte reads as true.
            byte crumb = buffer.data[buffer.position++];

            if (crumb != 0)
            {
                b = true;
            }

            return b;
        }

        /**
         * Low byte first: bytes 34 12 give 0x1234, and the result is never negative.
         */
        public static int readUnsignedShort(PacketBuffer buffer)
        {
            int value = (short)(buffer.data[buffer.position++] & 0xFF);			//LSB
            value += (((short)(buffer.data[buffer.position++] & 0xFF)) << 8);	//MSB

            return value;
        }

        /**
         * The fourth byte is widened to long before its shift, so 00 00 00 80 gives 2147483648
         * rather than a negative number.
         */
        public static long readUnsignedInt(PacketBuffer buffer)
        {
            long value = (short)(buffer.data[buffer.position++] & 0xFF);			//LSB
            value += (((short)(buffer.data[buffer.position++] & 0xFF)) << 8);		//NSBA
            value += (((short)(buffer.data[buffer.position++] & 0xFF)) << 16);		//NSBB
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 24);	//MSB

            return value;
        }

        public static long readLong(PacketBuffer buffer)
        {
            long value = (short)(buffer.data[buffer.position++] & 0xFF);			//LSB
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 8);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 16);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 24);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 32);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 40);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 48);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 56); //MSB

            return value;
        }

        /**
         * Decodes exactly as readLong does; a top byte of 0x80 or more gives a negative long
         * carrying the same 64 bits.
         */
        public static long readUnsignedLong(PacketBuffer buffer)
        {
            long value = (short)(buffer.data[buffer.position++] & 0xFF);			//LSB
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 8);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 16);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 24);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 32);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 40);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 48);
            value += (((long)(short)(buffer.data[buffer.position++] & 0xFF)) << 56); //MSB

            return value;
        }

        /**
         * Takes the low 32 bits as an int and reinterprets them as an IEEE 754 single, matching
         * the byte layout of writeFloat.
         */
        public static float readFloat(PacketBuffer buffer)
        {
            return Float.intBitsToFloat((int) readUnsignedInt(buffer));
        }

        public static double readDouble(PacketBuffer buffer)
        {
            return Double.longBitsToDouble(readLong(buffer));
        }
    }

    public static class Writer
    {
        /**
         * Writes the 8 bytes low first from position and returns position + 8, which writeLong
         * stores back as the cursor.
         */
        public static int encodeLong(byte[] data, int position, long value)
        {
            int index = position;
            data[index++] = (byte)(value & 0xFF);                                           //1
            data[index++] = (byte)((value >> 8) & 0xFF);                                   //2
            data[index++] = (byte)((value >> 16) & 0xFF);                                  //3
            data[index++] = (byte)((value >> 24) & 0xFF);                                  //4
            data[index++] = (byte)((value >> 32) & 0xFF);                                  //5
            data[index++] = (byte)((value >> 40) & 0xFF);                                  //6
            data[index++] = (byte)((value >> 48) & 0xFF);                                  //7
            data[index++] = (byte)((value >> 56) & 0xFF);                                  //8

            return index;
        }

        /**
         * Counts the bytes writeString will emit: size byte, UTF-8 bytes and terminator. "hi"
         * gives 4; null or "" gives 2, because a null str makes getBytes throw, which is caught.
         */
        public static int utf8Size(String str)
        {
            int result;
            byte[] bytes = new byte[0];

            try { bytes = str.getBytes("UTF-8"); } catch(Exception ex) {}

            result = (TextUtils.isEmpty(str))   ?                                                   2 : //size byte followed by terminator byte
                     (bytes.length + 2);

            return result;
        }

        /**
         * The size byte counts the terminator, so "hi" writes 03 'h' 'i' 00, and a null value is
         * caught like an empty one and writes 01 00. The cast keeps only the low 8 bits of the
         * length.
         */
        public static void writeString(PacketBuffer buffer, String value)
        {
            byte[] bytes = new byte[0];

            try { bytes = value.getBytes("UTF-8"); } catch (Exception ex) {}

            writeByte(buffer, (byte)(bytes.length + 1)); //+1 for null terminator
            writeBytes(buffer, bytes);
        }

        public static void writeDouble(PacketBuffer buffer, double value)
        {
            // Raw bits keep NaN payloads unchanged.
            long longvalue = Double.doubleToRawLongBits(value);

            buffer.data[buffer.position++] = (byte)(longvalue & 0xFF);

            //8 bytes
            buffer.data[buffer.position++] = (byte)((longvalue >> 8) & 0xFF);
            buffer.data[buffer.position++] = (byte)((longvalue >> 16) & 0xFF);
            buffer.data[buffer.position++] = (byte)((longvalue >> 24) & 0xFF);
            buffer.data[buffer.position++] = (byte)((longvalue >> 32) & 0xFF);
            buffer.data[buffer.position++] = (byte)((longvalue >> 40) & 0xFF);
            buffer.data[buffer.position++] = (byte)((longvalue >> 48) & 0xFF);
            buffer.data[buffer.position++] = (byte)((longvalue >> 56) & 0xFF);
        }

        public static void writeFloat(PacketBuffer buffer, float value)
        {
            int intvalue = Float.floatToRawIntBits(value);

            buffer.data[buffer.position++] = (byte)(intvalue & 0xFF);

            //4 bytes
            buffer.data[buffer.position++] = (byte)((intvalue >> 8) & 0xFF);
            buffer.data[buffer.position++] = (byte)((intvalue >> 16) & 0xFF);
            buffer.data[buffer.position++] = (byte)((intvalue >> 24) & 0xFF);
        }

        public static void writeByte(PacketBuffer buffer, byte value)
        {
            buffer.data[buffer.position++] = value;
        }

        public static void writeBoolean(PacketBuffer buffer, boolean value)
        {
            buffer.data[buffer.position++] = (byte)(value ? 1 : 0);
        }

        /**
         * Always appends one 0 byte, even for null or empty data, so it writes data.length + 1
         * bytes, the count readBytes expects.
         */
        public static void writeBytes(PacketBuffer buffer, byte[] data)
        {
            if (data != null && data.length > 0)
            {
                System.arraycopy(data, 0, buffer.data, buffer.position, data.length);
                buffer.position += data.length;
            }

            buffer.data[buffer.position++] = 0; //set null terminator
        }

        /**
         * Keeps only the low 16 bits of v, low byte first.
         */
        public static void writeShort(PacketBuffer b, int v)
        {
            b.data[b.position++] = (byte)(v&0xFF);
            b.data[b.position++] = (byte)((v>>8)&0xFF);
        }

        /**
         * Writes the low 32 bits of value, low byte first; higher bits are dropped.
         */
        public static void writeUnsignedInt(PacketBuffer buffer, long value)
        {
            byte lsb = (byte)(value&0xFF);
            buffer.data[buffer.position++] = lsb;

            buffer.data[buffer.position++] = (byte)((value>>8)&0xFF);
            buffer.data[buffer.position++] = (byte)((value>>16)&0xFF);
            buffer.data[buffer.position++] = (byte)((value>>24)&0xFF);
        }

        public static void writeLong(PacketBuffer buffer, long value)
        {
            buffer.position = encodeLong(buffer.data, buffer.position, value);
        }

        public static void writeUnsignedLong(PacketBuffer buffer, long value)
        {
            buffer.data[buffer.position++] = (byte)(value&0xFF);
            buffer.data[buffer.position++] = (byte)((value>>8)&0xFF);
            buffer.data[buffer.position++] = (byte)((value>>16)&0xFF);
            buffer.data[buffer.position++] = (byte)((value>>24)&0xFF);
            buffer.data[buffer.position++] = (byte)((value>>32)&0xFF);
            buffer.data[buffer.position++] = (byte)((value>>40)&0xFF);
            buffer.data[buffer.position++] = (byte)((value>>48)&0xFF);
            buffer.data[buffer.position++] = (byte)((value>>56)&0xFF);
        }
    }
}
