/*
 * A ring buffer of five seconds of samples, each a pair of short codes and a pair of float levels
 * kept in parallel arrays at the same slot. push writes at tail, raises peak if the larger of the
 * two levels exceeds it, and then advances. The level getters read a slot relative to a base index
 * or to head.
 */
package com.bravolix.hub.app.stroke;

public class SampleRingBuffer extends RingBuffer {
		
	public short[] firstCodes;
	public short[] secondCodes;
	public float[] firstLevels;
	public float[] secondLevels;
	
	
	public SampleRingBuffer() {
		super(5);
		
		firstCodes = new short[size];
		secondCodes = new short[size];
		firstLevels = new float[size];
		secondLevels = new float[size];
	}
	
	public void push(short firstCode, short secondCode, float firstLevel, float secondLevel) {
		
		firstCodes[tail] = firstCode;
		secondCodes[tail] = secondCode;
		firstLevels[tail] = firstLevel;
		secondLevels[tail] = secondLevel;
		
		if(firstLevel >= secondLevel) {
			if(peak < firstLevel) {
				peak = firstLevel;
			}
		}
		else if(peak < secondLevel) {
			peak = secondLevel;
		}
		
		advance();
	}
	
	/**
	 * n is a base slot and i a signed offset from it; the Offset variants count from head, so
	 * offset 0 is the oldest sample.
	 */
	public float firstLevelAt(int n, int i) {
		return firstLevels[offset(n, i)];
	}
	
	public float secondLevelAt(int n, int i) {
		return secondLevels[offset(n, i)];
	}
	
	public float firstLevelOffset(int i) {
		return firstLevelAt(head, i);
	}
	
	public float secondLevelOffset(int i) {
		return secondLevelAt(head, i);
	}

}
