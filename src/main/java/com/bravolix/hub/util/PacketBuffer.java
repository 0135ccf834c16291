/*
 * Pairs a byte array with the cursor that BinaryCodec reads and writes advance; the array
 * constructor wraps the given array instead of copying it.
 */
package com.bravolix.hub.util;

public class PacketBuffer
{
    public byte[] data;
    public int position;
    public int mark;

    public PacketBuffer(int size)
    {
        data = new byte[size];
        position = 0;
        mark = 0;
    }

    public PacketBuffer(byte[] data)
    {
        this.data = data;
        position = 0;
        mark = 0;
    }
}
