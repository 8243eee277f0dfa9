package com.tellalix;

/**
 * The encodings a request can be written in.
 */
public enum XMLEncoding {

	/**
	 * UTF-8 encoding.
	 */
	UTF_8("UTF-8");

	/**
	 * Name of the encoding, as the XML declaration gives it.
	 */
	private final String m_name;

	/**
	 * The name is written into the XML declaration exactly as it stands.
	 */
	private XMLEncoding(String name) {
		m_name = name;
	}

	/** @return the name of the encoding, e.g. "UTF-8"
	 */
	public String getName() {
		return (m_name);
	}

}
