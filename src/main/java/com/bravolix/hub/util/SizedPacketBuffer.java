/*
 * Adds an int tag to a PacketBuffer that wraps existing bytes.
 */
package com.bravolix.hub.util;

public class SizedPacketBuffer extends PacketBuffer
{
    public int tag;

    public SizedPacketBuffer(int tag, byte[] data)
    {
        super(data);
        this.tag = tag;
    }
}
