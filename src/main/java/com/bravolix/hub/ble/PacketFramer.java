/*
 * Splits a payload into 20-byte frames for a Transport and rebuilds a payload from frames fed in
 * order. Byte 2 of each frame is a sequence number, and encode puts 0xf2 at byte 1. Frame 0 adds a
 * little-endian 16-bit length at bytes 3-4, the command at byte 5 and 14 payload bytes; later
 * frames carry up to 17 payload bytes from byte 3. decode keeps its progress in the public fields,
 * reads byte 0 as sourceId, and sets complete once the final chunk is copied.
 */
package com.bravolix.hub.ble;

public class PacketFramer {
    public int lastSequence = -1;
    public int sourceId = 0;
    public byte commandCode = 0;
    public byte[] payload = new byte[0];
    public boolean complete = false;

    public static boolean encode(byte commandCode,byte[] payload,boolean ackRequired, Object token, Transport transport) {
        // Payloads of 18 bytes or fewer are rejected, so at least one frame always follows frame
        // 0.
        if ((payload == null) || (payload.length <= 18)) {
            return false;
        }
        byte[] firstPacket = new byte[20];
        // Example: a 50-byte payload leaves 36 bytes after frame 0's 14, giving tail 2 and
        // fullCount 3. That means two 17-byte middle frames and then a 5-byte tail frame. A
        // 48-byte payload gives tail 0 and a full 20-byte last frame.
        int length = (payload.length - (firstPacket.length - 6));
        int tail = length % (firstPacket.length-3);
        int fullCount = (length / (firstPacket.length-3)) + (tail == 0 ? 0 : 1);
        // Keeps the last sequence number within one unsigned byte; the largest accepted payload is
        // 14 + 255 × 17 = 4349 bytes.
        if (fullCount > 0xff) {
            return false;
        }
        int index = 0;
        byte sequence = 0;

        firstPacket[1] = (byte)0xf2;
        firstPacket[2] = 0;
        firstPacket[3] = (byte)( payload.length & 0x000000ff);
        firstPacket[4] = (byte)((payload.length & 0x0000ff00)>>8);
        firstPacket[5] = commandCode;
        System.arraycopy(payload,0,firstPacket,6,firstPacket.length-6);
        if (!transport.send(firstPacket,false,null))  {
            return false;
        }
        index += (firstPacket.length-6);
        for (int i=0;i<(fullCount-1);i++) {
            byte[] nextPacket = new byte[20];
            nextPacket[1] = (byte)0xf2;
            sequence++;
            nextPacket[2] = sequence;
            System.arraycopy(payload,index,nextPacket,3,nextPacket.length-3);
            index += (nextPacket.length-3);
            if (!transport.send(nextPacket,false,null))  {
                return false;
            }
        }
        byte[] tailPacket = new byte[3 + (tail == 0 ? (20-3) : tail) ];
        tailPacket[1] = (byte)0xf2;
        sequence++;
        tailPacket[2] = sequence;
        System.arraycopy(payload,index,tailPacket,3,tailPacket.length-3);
        // Only the last frame carries ackRequired and token; if a send fails earlier, the method
        // returns false with the preceding frames already sent.
        return transport.send(tailPacket,ackRequired,token);
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean decode(byte[] buffer,int offset) {
        if (buffer.length <= (offset+3)) {
            return false;
        }
        int packetSequence = buffer[offset+2] & 0x000000ff;
        // Frames must arrive in strict order starting at 0, because lastSequence begins at -1;
        // lastSequence is updated before the length checks below.
        if (packetSequence != (lastSequence+1)) {
            return false;
        }
        lastSequence = packetSequence;
        if (lastSequence==0) {
            if (buffer.length <= (offset + 14)) {
                return false;
            }
            sourceId = buffer[offset + 0] & 0x000000ff;
            commandCode = buffer[offset + 5];
            payload = new byte[  (((int)(buffer[offset+4]&0x000000ff))<<8) | (((int)(buffer[offset+3]&0x000000ff))) ];
        }
        if (payload.length <= 0) { // nothing to copy
            return true;
        }
        // Frame n ≥ 1 lands at payload offset 14 + (n-1) × 17, for example 31 for frame 2.
        int payloadOffset = lastSequence == 0 ? 0 : (14 + ((lastSequence -1) * 17));
        int payloadTail = payload.length - payloadOffset;
        if (payloadTail <= 0) {
            return false;
        }
        int payloadChunk = (lastSequence == 0 ? 14 : 17);
        if (payloadTail <= payloadChunk) {
            payloadChunk = payloadTail;
        }
        int copyOffset = offset + (lastSequence == 0 ? 6 : 3);
        if (buffer.length < (copyOffset+payloadChunk)) {
            return false;
        }
        System.arraycopy(buffer,offset + (lastSequence == 0 ? 6 : 3),payload,payloadOffset,payloadChunk);
        if (payloadChunk == payloadTail) {
            complete = true;
        }
        return true;
    }
}
