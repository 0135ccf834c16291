/*
 * Computes a checksum over a byte range with a 16-entry table, taking each byte as two 4-bit
 * steps. compute starts from 0, while update can carry a running value across several chunks.
 */
package com.bravolix.hub.util;

public class CrcCalculator
{
    public CrcCalculator()
    {
        buildTable(244);
    }

    public int update(int crc, byte[] data, int offset, int length)
    {
        int index;
        int untransformedValue;

        for (int i=0; i<length; i++)
        {
            int low4Bits;
            index = i + offset;
            untransformedValue = crc ^ (data[index] & 0xFF);
            low4Bits = untransformedValue & 0b1111;
            // The low 4 bits pick the table entry and the rest shift down by 4; the same step then
            // repeats on the next 4 bits.
            crc = table[low4Bits] ^ (untransformedValue >>> 4);
            untransformedValue = crc;
            low4Bits = untransformedValue & 0b1111;
            crc = table[low4Bits] ^ (untransformedValue >>> 4);
        }

        return crc;
    }

    public int compute(byte[] data, int offset, int length)
    {
        return update(0, data, offset, length);
    }

    /**
     * The table initializer runs before the constructor body, so the array exists here. Each entry
     * is its index after four right shifts, with poly XORed in whenever a 1 bit shifts out.
     */
    protected void buildTable(int poly)
    {
        int value;

        for (int i=0; i<16; i++)
        {
            value = i;

            for (int j=0; j<4; j++)
            {
                if ((value & 1) != 0)
                {
                    //shift right and apply the polynomial when the low bit was set
                    value = poly ^ (value >>> 1);
                }
                else
                {
                    value >>>= 1;
                }
            }

            table[i] = value;
        }
    }

    public int[] table = new int[16];
}
