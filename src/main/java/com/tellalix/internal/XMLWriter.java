package com.tellalix.internal;

import com.tellalix.XMLEncoding;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;

/** Writes an XML document element by element, escaping text and attribute values.
 */
public class XMLWriter {

	private Writer m_writer = null;
	private XMLEncoding m_encoding = null;
	/**
	 * Names of the open elements, innermost first.
	 */
	private LinkedList<String> m_elements = new LinkedList<String>();
	/**
	 * True while the start tag of the innermost element is unfinished, so attributes may follow.
	 */
	private boolean m_startTagOpen = false;

	/** Constructs an instance of XMLWriter
	 * @param writer Writer to write the document to
	 * @param xmlEncoding Encoding named in the XML declaration
	 */
	public XMLWriter(Writer writer, XMLEncoding xmlEncoding) {
		m_writer = writer;
		m_encoding = xmlEncoding;
	}

	/** Writes the XML declaration
	 */
	public void writeStartDocument() throws IOException {
		m_writer.write("<?xml version=\"1.0\" encoding=\"" + m_encoding.getName() + "\"?>");
	}

	/** Opens an element
	 * @param strName Element name
	 */
	public void writeStartElement(String strName) throws IOException {
		finishStartTag();
		m_writer.write("<" + strName);
		m_elements.addFirst(strName);
		m_startTagOpen = true;
	}

	/** Adds an attribute to the element just opened; a null value writes nothing
	 * @param strName Attribute name
	 * @param strValue Attribute value
	 */
	public void writeAttribute(String strName, String strValue) throws IOException {
		// This only works while the start tag is open. Nothing checks that, so a call after text
		// writes into the content.
		if (strValue != null) {
			m_writer.write(" " + strName + "=\"" + escape(strValue) + "\"");
		}
	}

	/** Writes text inside the current element; null writes nothing
	 * @param strText Text to write
	 */
	public void writeText(String strText) throws IOException {
		// The start tag is closed even for null text, so writeElement("a", null) gives "<a></a>"
		// rather than "<a/>".
		finishStartTag();
		if (strText != null) {
			m_writer.write(escape(strText));
		}
	}

	/** Closes the current element
	 */
	public void writeEndElement() throws IOException {
		// Throws NoSuchElementException when no element is open.
		String strName = m_elements.removeFirst();
		// An element with no text or children is written as "<a/>".
		if (m_startTagOpen) {
			m_writer.write("/>");
			m_startTagOpen = false;
		}
		else {
			m_writer.write("</" + strName + ">");
		}
	}

	/** Writes an element holding only text
	 * @param strName Element name
	 * @param strText Text of the element
	 */
	public void writeElement(String strName, String strText) throws IOException {
		writeStartElement(strName);
		writeText(strText);
		writeEndElement();
	}

	/** Flushes the underlying writer
	 */
	public void flush() throws IOException {
		m_writer.flush();
	}

	private void finishStartTag() throws IOException {
		if (m_startTagOpen) {
			m_writer.write(">");
			m_startTagOpen = false;
		}
	}

	private static String escape(String strText) {
		StringBuilder sbEscaped = new StringBuilder();
		// Steps by code point, so a surrogate pair becomes one reference, e.g. U+1F600 becomes
		// "&#128512;".
		for (int i = 0; i < strText.length(); i += Character.charCount(strText.codePointAt(i))) {
			int intChar = strText.codePointAt(i);
			if (intChar == '&') {
				sbEscaped.append("&amp;");
			}
			else if (intChar == '<') {
				sbEscaped.append("&lt;");
			}
			else if (intChar == '>') {
				sbEscaped.append("&gt;");
			}
			else if (intChar == '"') {
				// Apostrophes are left as they are, since attribute values are always written in
				// double quotes.
				sbEscaped.append("&quot;");
			}
			else if (intChar > 0x7E) {
				// Non-ASCII goes as a character reference, so the text survives whatever charset
				// the Writer uses.
				sbEscaped.append("&#").append(intChar).append(';');
			}
			else {
				// Control characters below 0x20 are copied unchanged.
				sbEscaped.appendCodePoint(intChar);
			}
		}
		return (sbEscaped.toString());
	}

}
