package com.tellalix;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The answer of a CardEaseXML server to a request.
 */
public class Response {

	private RequestType m_messageType = null;
	private String m_result = null;
	private String m_cardEaseReference = null;
	private List<ICCTag> m_iccTags = new ArrayList<ICCTag>();

	/** Constructs an empty instance of Response, filled by parseResponseXML
	 */
	public Response() {
	}

	/** Reads the response from the XML the server sent
	 * @param strResponseXML XML of the response
	 * @throws CardEaseXMLResponseException when the text is not a CardEaseXML response
	 */
	public void parseResponseXML(String strResponseXML) throws CardEaseXMLResponseException {
		Element elResponse;
		try {
			// Any parse failure is wrapped as a response exception. This includes null or empty
			// text.
			elResponse = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(strResponseXML))).getDocumentElement();
		}
		catch (Exception exParse) {
			throw new CardEaseXMLResponseException("Unable to parse response XML", exParse);
		}
		// getElementsByTagName searches all descendants, so the first MessageType or Result
		// anywhere in the document counts, not only a direct child.
		String strMessageType = getText(elResponse, "MessageType");
		m_result = getText(elResponse, "Result");
		// m_result is already set when this throws.
		if (!elResponse.getTagName().equals("Response") || strMessageType == null || m_result == null) {
			throw new CardEaseXMLResponseException("Not a CardEaseXML response");
		}
		m_cardEaseReference = getText(elResponse, "CardEaseReference");
		try {
			m_messageType = RequestType.parse(strMessageType);
			// Tags are appended, so parsing twice into one Response keeps the earlier tags as
			// well.
			NodeList nlTags = elResponse.getElementsByTagName("ICCTag");
			for (int i = 0; i < nlTags.getLength(); i++) {
				Element elTag = (Element)nlTags.item(i);
				// The type must match a constant name exactly, e.g. "AsciiHex"; any other text
				// throws IllegalArgumentException. A missing tagid attribute gives an empty ID.
				ICCTagValueType valType = elTag.hasAttribute("type") ? ICCTagValueType.valueOf(elTag.getAttribute("type")) : null;
				m_iccTags.add(new ICCTag(elTag.getAttribute("tagid"), valType, elTag.getTextContent()));
			}
		}
		catch (IllegalArgumentException exValue) {
			// An unknown message type or ICC tag value type.
			throw new CardEaseXMLResponseException("Unexpected value in response", exValue);
		}
	}

	/** @return the type of transaction answered
	 */
	public RequestType getMessageType() {
		return (m_messageType);
	}

	/** @return the result of the transaction, e.g. "A" for approved
	 */
	public String getResult() {
		return (m_result);
	}

	/** @return the reference the server gave the transaction
	 */
	public String getCardEaseReference() {
		return (m_cardEaseReference);
	}

	/** @return the ICC tags the server sent back
	 */
	public List<ICCTag> getICCTags() {
		// This is the live list, so changes by the caller show in this response.
		return (m_iccTags);
	}

	/**
	 * @return the text of the first element named strName under elParent; null when there is none
	 */
	private static String getText(Element elParent, String strName) {
		NodeList nlFound = elParent.getElementsByTagName(strName);
		return (nlFound.getLength() == 0 ? null : nlFound.item(0).getTextContent());
	}

}
