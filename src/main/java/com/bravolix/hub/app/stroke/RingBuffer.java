/*
 * A circular index over arrays of size = capacity + 1 slots, owned by subclasses, holding 100
 * samples per second. head is the oldest sample and tail the next slot to write. advance moves
 * tail after each write and pushes head forward when the buffer is full, which drops the oldest
 * sample. peak holds the largest level stored since the last reset.
 */
package com.bravolix.hub.app.stroke;

public class RingBuffer {

	public int head, tail;
	public int capacity;
	// one slot more than the capacity, so a full buffer differs from an empty one
	public int size;
	public float peak;
	
	public RingBuffer(int seconds) {
		this.capacity = capacityFor(seconds);
		this.size = capacity + 1;
		reset();
	}
	
	public static int capacityFor(int seconds) {
		// Example: 5 seconds gives a capacity of 500, so the arrays hold 501 slots.
		return seconds * 100;
	}

	/**
	 * Example with capacity 500: distance(498, 2) is 500 - (498 - 2 - 1) = 5, the steps 498, 499,
	 * 500, 0, 1, 2.
	 */
	public int distance(int first, int last) {
		if(first <= last)
			return last - first;
		return capacity - ((first - last - 1));
	}
	
	public void reset() {
		head = tail = 0;
		peak = 0;
	}
	
	/**
	 * Copies the slots from `from` up to but not including `to` into dst starting at 0. A wrapped
	 * range copies from `from` to the array end first, then slots 0 to to - 1.
	 */
	public void copyRange(Object src, Object dst, int from, int to) {
		if(from <= to)
			System.arraycopy(src, from, dst, 0, to - from);
		else {
			int nt = size - from;
			System.arraycopy(src, from, dst, 0, nt);		
			System.arraycopy(src, 0, dst, nt, to);
		}
	}
	
	protected int next(int n) {
		return n == capacity ? 0 : n + 1;
	}
	
	/**
	 * Moves n by i slots forward or backward and wraps once around size; the result stays in range
	 * only while the size of i is below size.
	 */
	public int offset(int n, int i) {
		
		if(i >= 0) {
			n += i;
			if(n >= size) {				
				n -= size;
			}
		}
		else {
			n += i;
			if(n < 0) {
				n += size;
			}
		}
		
		return n;
	}
	
	public boolean isEmpty() {
		return head == tail;
	}
	
	public int distanceToTail(int n) {
		return distance(n, tail);
	}
	
	protected void advance() {

		// At the last slot, tail wraps to 0, and head moves off slot 0 when it sits there, since
		// the buffer is then full.
		if(tail == capacity) {
			if(head == 0) {
				++head;
			}
			tail = 0;
		}
		else {
			// When tail is just behind head the buffer is full, so head advances and the oldest
			// sample is dropped.
			if(head == tail + 1) {
				head = next(head);
			}
			++tail;
		}
	}
	
	public int count() {
		return distanceToTail(head);
	}
	
	public int indexAt(int i) {
		return offset(head, i);
	}

}
