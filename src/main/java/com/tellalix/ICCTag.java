package com.tellalix;

/** An ICCTag contains information about a single ICC tag and is used for
 * passing ICC information to and from the server.
 * <p>
 * <b>Example:</b>
 * <pre>
 * // Create an ICC tag:
 * ICCTag myICCTag = new ICCTag("9B", "7200");
 * </pre>
 */
public class ICCTag {

	// Members:
	  private String m_id = null;
	  /**
	   * Default type, used when no type is given to the constructor.
	   */
	  private ICCTagValueType m_type = ICCTagValueType.AsciiHex;
	  private String m_value = null;

	/** Constructs an instance of ICCTag
	 */
	public ICCTag(String strID, ICCTagValueType valType, String strValue) {
		// No validation; id, type and value may be null.
		m_id = strID;
		m_type = valType;
		m_value = strValue;
	}

	/** Constructs an instance of ICCTag
	 */
	public ICCTag(String strID, String strValue) {
		// Defaults the value type to AsciiHex.
		this(strID, ICCTagValueType.AsciiHex, strValue);
	}

	/** Return ID of ICC tag
	 * @return Tag ID
	 */
	public String getID() {
		return (m_id);
	}

	/** Returns type of ICC tag
	 * @return Tag type
	 */
	public ICCTagValueType getType() {
		return (m_type);
	}

	/** Returns value of ICC tag
	 * @return Tag value
	 */
	public String getValue() {
		return (m_value);
	}

	/** Sets ID of ICC tag
	 * @param strID Tag ID
	 */
	public void setID(String strID) {
		m_id = strID;
	}

	/** Sets type of ICC tag
	 * @param valType Tag type
	 */
	public void setType(ICCTagValueType valType) {
		m_type = valType;
	}

	/** Sets value of ICC tag
	 * @param strValue Tag value
	 */
	public void setValue(String strValue) {
		m_value = strValue;
	}
	
	@Override
	public String toString() {
		// Null fields print as "null"; the form is id:type:value, e.g. "9B:AsciiHex:7200" when
		// AsciiHex prints its own name.
		return m_id + ":" + m_type + ":" + m_value;
	}

}
