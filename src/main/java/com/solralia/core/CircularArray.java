package com.solralia.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A ring buffer of a fixed number of slots. Element 0 is the oldest one held; when every slot is
 * taken, addElement overwrites that oldest element<br/>
 */
public class CircularArray implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] slots;
	/** Slot of the oldest element */
	private int head = 0;
	private int numElements = 0;

	/**
	 * @param numSlots the capacity, at least 1
	 */
	public CircularArray(int numSlots) {
		if (numSlots < 1) {
			throw new IllegalArgumentException("A circular array needs at least one slot, not " + numSlots);
		}
		slots = new Object[numSlots];
	}

	public int getNumSlots() {
		return slots.length;
	}

	/**
	 * @return the number of elements held, from 0 up to getNumSlots()
	 */
	public int getNumElements() {
		return numElements;
	}

	/**
	 * @param i 0 for the oldest element up to getNumElements()-1 for the newest
	 */
	public Object getElement(int i) {
		if ((i < 0) || (i >= numElements)) {
			throw new IndexOutOfBoundsException("Element " + i + " of " + numElements);
		}
		return slots[(head + i) % slots.length];
	}

	/**
	 * Adds the element as the newest one; when full, the oldest element is dropped
	 */
	public void addElement(Object o) {
		if (numElements < slots.length) {
			slots[(head + numElements) % slots.length] = o;
			numElements++;
		} else {
			slots[head] = o;
			head = (head + 1) % slots.length;
		}
	}

	/**
	 * Empties the array; the number of slots stays
	 */
	public void removeAllElements() {
		Arrays.fill(slots, null);
		head = 0;
		numElements = 0;
	}
}
