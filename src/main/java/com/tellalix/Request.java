package com.tellalix;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A request to a CardEaseXML server: the type of transaction and its ICC tags.
 * <p>
 * <b>Example:</b>
 * <pre>
 * Request myRequest = new Request();
 * myRequest.setRequestType(RequestType.Auth);
 * myRequest.addICCTag(new ICCTag("9F02", "000000001000"));
 * </pre>
 */
public class Request {

	/**
	 * Null until setRequestType is called. validate rejects a request that still has none, and
	 * generateRequestXml would fail on it.
	 */
	private RequestType m_requestType = null;
	/**
	 * Tags keep the order they were added in and are written in that order. Duplicates are kept.
	 */
	private List<ICCTag> m_iccTags = new ArrayList<ICCTag>();

	/** Constructs an empty instance of Request
	 */
	public Request() {
	}

	/** Sets the type of transaction
	 * @param requestType Type of transaction
	 */
	public void setRequestType(RequestType requestType) {
		m_requestType = requestType;
	}

	/** Adds an ICC tag to send
	 * @param iccTag ICC tag to add
	 */
	public void addICCTag(ICCTag iccTag) {
		m_iccTags.add(iccTag);
	}

	/** Checks the request can be sent
	 * @throws CardEaseXMLRequestException when there is no request type or an ICC tag has no ID
	 */
	public void validate() throws CardEaseXMLRequestException {
		if (m_requestType == null) {
			throw new CardEaseXMLRequestException("No request type");
		}
		for (ICCTag iccTag : m_iccTags) {
			if (iccTag.getID() == null || iccTag.getID().length() == 0) {
				throw new CardEaseXMLRequestException("ICC tag without ID: " + iccTag);
			}
		}
	}

	/** Writes the request as XML and flushes the writer
	 * @param xmlWriter Writer to write the request to
	 */
	public void generateRequestXml(XMLWriter xmlWriter) throws IOException {
		// Call validate first: a null request type fails at MessageType after part of the document
		// is already written.
		xmlWriter.writeStartDocument();
		xmlWriter.writeStartElement("Request");
		xmlWriter.writeAttribute("type", "CardEaseXML");
		xmlWriter.writeStartElement("ClientDetails");
		xmlWriter.writeElement("SDKName", Client.getCardEaseXMLSDKName());
		xmlWriter.writeElement("SDKVersion", Client.getCardEaseXMLSDKVersion());
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("TransactionDetails");
		xmlWriter.writeElement("MessageType", m_requestType.toString());
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("ICCTags");
		for (ICCTag iccTag : m_iccTags) {
			xmlWriter.writeStartElement("ICCTag");
			// Attributes must come straight after writeStartElement, before writeText closes the
			// start tag. A null ID writes no tagid attribute.
			xmlWriter.writeAttribute("tagid", iccTag.getID());
			// A tag without a type is sent without the attribute.
			xmlWriter.writeAttribute("type", iccTag.getType() == null ? null : iccTag.getType().name());
			xmlWriter.writeText(iccTag.getValue());
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		// Closing Request completes the document. The flush hands all of it to the underlying
		// writer before this returns.
		xmlWriter.flush();
	}

}
