package com.tellalix.internal;

import java.util.Arrays;

/** A growable list of bytes, used to collect a response as it is read.
 */
public class ByteList {

	private byte[] m_bytes = new byte[1024];
	private int m_count = 0;

	/** Appends bytes to the list
	 * @param bytes Array holding the bytes
	 * @param intOffset Index of the first byte to add
	 * @param intLength Number of bytes to add
	 */
	public void add(byte[] bytes, int intOffset, int intLength) {
		// Grows by doubling, or to the exact size when that is larger.
		if (m_count + intLength > m_bytes.length) {
			// E.g. capacity 1024 holding 1000: adding 100 grows it to 2048, while adding 5000
			// grows it to 6000.
			m_bytes = Arrays.copyOf(m_bytes, Math.max(m_bytes.length * 2, m_count + intLength));
		}
		System.arraycopy(bytes, intOffset, m_bytes, m_count, intLength);
		m_count += intLength;
	}

	/** @return a new array holding the bytes added so far
	 */
	public byte[] toArray() {
		// This is a copy, so later adds never change an array already returned.
		return (Arrays.copyOf(m_bytes, m_count));
	}

}
