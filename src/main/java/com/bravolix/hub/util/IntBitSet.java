/*
 * Stores small non-negative ints as bits packed 32 to an int; both factories size the array for
 * indexes 0 to 127, which is four ints, and the array never grows.
 */
package com.bravolix.hub.util;

public class IntBitSet
{
    private int[] bits;

    private IntBitSet(int size)
    {
        bits = new int[size / 32 + ( size % 32 != 0 ? 1 : 0 )];
    }

    public static IntBitSet createEmpty()
    {
        return new IntBitSet( 128 );
    }
    
    public static IntBitSet of(int... bitIndexes)
    {
        IntBitSet set = new IntBitSet( 128 );
        set.addAll( bitIndexes );
        return set;
    }

    public void add(int bitIndex)
    {
        set( bitIndex );
    }
    
    public void addAll(int... bitIndexes)
    {
        for( int no : bitIndexes )
            set( no );
    }

    public boolean isEmpty()
    {
        for( int i = 0; i < bits.length; i++ )
            if (bits[i] != 0)
                return false;
        return true;
    }

    public boolean contains(int bitIndex)
    {
        return isSet( bitIndex );
    }

    public void set(int bitIndex)
    {
        // Java masks an int shift count to its low five bits, so this sets bit bitIndex % 32 of
        // word bitIndex / 32; for example 70 sets bit 6 of word 2. An index of 128 or more throws
        // ArrayIndexOutOfBoundsException.
        bits[bitIndex / 32] |= ( 1 << bitIndex );
    }

    public boolean containsAny(int... bitIndexes)
    {
        for( int no : bitIndexes )
            if (isSet( no ))
                return true;
        return false;
    }

    public boolean isSet(int bitIndex)
    {
        boolean res = ( bits[bitIndex / 32] & ( 1 << bitIndex ) ) != 0;
        return res;
    }
}
