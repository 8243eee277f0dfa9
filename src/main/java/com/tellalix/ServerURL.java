package com.tellalix;

import java.net.MalformedURLException;
import java.net.URL;

/** A CardEaseXML server address with the read timeout to use for it.
 */
public class ServerURL {

	private URL m_url = null;
	private int m_timeout = 0;

	/** Constructs an instance of ServerURL
	 * @param strURL String representation of the URL
	 * @param intTimeout Timeout in milliseconds
	 */
	public ServerURL(String strURL, int intTimeout) throws CardEaseXMLCommunicationException {
		try {
			// Only the URL syntax is checked here; nothing is contacted.
			m_url = new URL(strURL);
		}
		catch (MalformedURLException exURL) {
			throw new CardEaseXMLCommunicationException("Specified URL is malformed: " + strURL, exURL);
		}
		m_timeout = intTimeout;
	}

	/** Constructs an instance of ServerURL
	 * @param urlServer URL of the server
	 * @param intTimeout Timeout in milliseconds
	 */
	public ServerURL(URL urlServer, int intTimeout) {
		// No checks here: a null URL and any timeout value are kept as given.
		m_url = urlServer;
		m_timeout = intTimeout;
	}

	/** @return the URL of the server
	 */
	public URL getURL() {
		return (m_url);
	}

	/** @return the timeout in milliseconds
	 */
	public int getTimeout() {
		return (m_timeout);
	}

}
