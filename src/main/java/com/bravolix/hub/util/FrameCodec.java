/*
 * Builds a 9-byte frame from seven input bytes and a 16-bit big-endian offset of the frame number,
 * then returns the low byte of the inherited compute over it.
 */
package com.bravolix.hub.util;

public class FrameCodec extends CrcCalculator
{
    byte[] sendBuffer;
    byte[] frameBuffer;
    
    public FrameCodec()
    {
        sendBuffer = new byte[9];
        frameBuffer = new byte[9];
    }

    public byte encodeFrame(int frameNo, byte[] sendBase16 )
    {
        System.arraycopy( sendBase16, 0, frameBuffer, 0, 7 );
        int byteCount = frameNo - 25000000;
        frameBuffer[8] = (byte)byteCount;
        frameBuffer[7] = (byte)(byteCount >>> 8); // HI byte
        return (byte)compute( frameBuffer, 0, 9 );
    }
}
