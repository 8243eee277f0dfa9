package com.tellalix;

import com.tellalix.internal.ByteList;
import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** This class communicates with a CardEaseXML server. An instance of this class
 * can be used to send requests to the Tellalix servers and receive a response
 * back from those servers. Multiple servers can be specified in order to provide
 * backup support during any periods of downtime. Two means of sending a request
 * to the CardEaseXML server are provided; the first is to set the
 * <code>Request</code> on this instance and call <code>processRequest()</code>
 * and the second is to pass the <code>Request</code> directly to
 * <code>processRequest(Request)</code>.
 */
public class Client {

	private static String SDK_NAME = "CardEaseXMLClient-Java-1.5";
	private static String SDK_VERSION = "1.3.5";

	/**
	 * Starts empty; setServerURLs may replace it with null, which the add methods and
	 * processRequest both handle.
	 */
	private List<ServerURL> m_serverURLs = new ArrayList<ServerURL>();
	private Request m_request = new Request();
	private Response m_response = null;
	private XMLEncoding m_xmlEncoding = XMLEncoding.UTF_8;

	/** @return the name of this SDK
	 */
	public static String getCardEaseXMLSDKName() {
		return SDK_NAME;
	}

	/** @return the version of this SDK
	 */
	public static String getCardEaseXMLSDKVersion() {
		return SDK_VERSION;
	}
	
	/** Constructs an instance of Client
	 */
	public Client() {
	}

	/** Adds a ServerURL to the list of URLs used by this instance
	 * @param newServerURL ServerURL to add to the list
	 */
	public void addServerURL(ServerURL newServerURL) {
		// Guards against a null list left by setServerURLs(null).
		if (m_serverURLs == null) {
			m_serverURLs = new ArrayList<ServerURL>();
		}
		m_serverURLs.add(newServerURL);
	}

	/** Adds a URL to the list of URLs used by this instance
	 * @param strServerURL String representation of URL to add to the list
	 * @param intTimeout Timeout in milliseconds
	 */
	public void addServerURL(String strServerURL, int intTimeout) throws CardEaseXMLCommunicationException {
		if (m_serverURLs == null) {
			m_serverURLs = new ArrayList<ServerURL>();
		}
		// The ServerURL constructor may throw on a bad address, in which case nothing is added.
		m_serverURLs.add(new ServerURL(strServerURL, intTimeout));
	}

	/** Adds a URL to the list of URLs used by this instance
	 * @param urlServerURL URL to add to the list
	 * @param intTimeout Timeout in milliseconds
	 */
	public void addServerURL(URL urlServerURL, int intTimeout) throws CardEaseXMLCommunicationException {
		if (m_serverURLs == null) {
			m_serverURLs = new ArrayList<ServerURL>();
		}
		m_serverURLs.add(new ServerURL(urlServerURL, intTimeout));
	}

	/** @return a list of server URLs
	 */
	public List<ServerURL> getServerURLs() {
		// Returns the live list, so changes made by the caller affect which servers are tried.
		return (m_serverURLs);
	}

	/** @return the request currently set in this client
	 */
	public Request getRequest() {
		return (m_request);
	}

	/** @return the response from the server; <code>null</code> if none received
	 */
	public Response getResponse() {
		return (m_response);
	}

	/** @return the encoding of the XML request
	 */
	public XMLEncoding getXMLEncoding() {
		return m_xmlEncoding;
	}

	/** Processes the current request, trying each server in turn.
	 * @return Response from server
	 */
	public Response processRequest() throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
		CardEaseXMLCommunicationException exError = null;
		// Cleared first so a failed call never leaves the previous call's response visible through
		// getResponse.
		m_response = null;

		// Check request:
		if (m_request == null) {
			throw new CardEaseXMLRequestException("No request to process");
		}
		// Validation happens before any server is contacted, so request errors are never retried
		// on another server.
		m_request.validate();

		// Ensure we have servers to contact:
		if (m_serverURLs == null || m_serverURLs.size() == 0) {
			throw new CardEaseXMLCommunicationException("No servers to contact");
		}

		// Try each server:
		for (Iterator<ServerURL> i = m_serverURLs.iterator(); i.hasNext(); ) {
			// Get URL to process:
			ServerURL urlServerURL = i.next();
			if (urlServerURL == null) {
				// Null entries are skipped; if every entry is null the loop ends with no error and
				// null is returned.
				continue; // can't contact null URL
			}

			// Begin try-catch, so we know if we failed to process:
			try {
				// Open a URL connection, ensuring we are using HTTP or HTTPS:
				HttpURLConnection connHTTP;
				try {
					URLConnection conURL = urlServerURL.getURL().openConnection();

					// Check it's the right type:
					if (!(conURL instanceof HttpURLConnection)) {
						throw new CardEaseXMLCommunicationException("Specified URL is not a HTTP/HTTPS URL");
					}

					// Return HTTP or HTTPS connection:
					connHTTP = (HttpURLConnection)conURL;
				}
				catch (MalformedURLException exURL) {
					throw new CardEaseXMLCommunicationException("Specified URL is malformed", exURL);
				}
				catch (IOException exURL) {
					throw new CardEaseXMLCommunicationException("Specified URL cannot be opened", exURL);
				}

				// Now in a position to set URL connection to process our request:
				try {
					// Connect timeout is fixed at 10 seconds; only the read timeout comes from the
					// ServerURL.
					connHTTP.setConnectTimeout(10000);
					connHTTP.setReadTimeout(urlServerURL.getTimeout());
					connHTTP.setDoOutput(true);
					connHTTP.setRequestMethod("POST");
					connHTTP.setRequestProperty("CONTENT-TYPE", "text/xml");
				}
				catch (ProtocolException exProtocol) {
					throw new CardEaseXMLCommunicationException("Unable to specify communication protocol", exProtocol);
				}

				// Send the request:
				try {
					// Get reference to client send stream
					OutputStream osRequest = connHTTP.getOutputStream();

					// Send request to server:
					XMLWriter xmlRequest = new XMLWriter(new OutputStreamWriter(osRequest, m_xmlEncoding.getName()), m_xmlEncoding);
					// The writer is expected to flush what it writes; nothing here flushes or
					// closes the stream before the response code is read.
					m_request.generateRequestXml(xmlRequest);
				}
				catch (IOException exRequest) {
					throw new CardEaseXMLCommunicationException("Unable to send request", exRequest);
				}

				// Get the response:
				// Determine if a 200 response was received:
				try {
					// Reading the response code forces the request to complete, so send failures
					// may surface here.
					int intHTTPResponse = connHTTP.getResponseCode();
			
					// Throw exception if not a 200:
					if (intHTTPResponse != HttpURLConnection.HTTP_OK) {
						connHTTP.disconnect();
						throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + intHTTPResponse);
					}
				}
				catch (IOException exHTTPResponse) {
					throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", exHTTPResponse);
				}

				// Retrieve the response XML from the server:
				String strResponseXML = null;
				try {
					// The response is read in 1024-byte chunks until read returns zero or less.
					byte[] bytReceived = new byte[1024];
					ByteList blReceived = new ByteList();
					int intBytesRead = 0;

					// Read in the response:
					InputStream isResponse = connHTTP.getInputStream();
					do {
						intBytesRead = isResponse.read(bytReceived, 0, bytReceived.length);
						if (intBytesRead <= 0)
							break;
						blReceived.add(bytReceived, 0, intBytesRead);
					}
					while(intBytesRead > 0);
					isResponse.close();

					// Store result:
					strResponseXML = new String(blReceived.toArray(), m_xmlEncoding.getName());
					connHTTP.disconnect();
				}
				catch (IOException exRetrieve) {
					connHTTP.disconnect();
					throw new CardEaseXMLCommunicationException("Unable to read HTTP response", exRetrieve);
				}
				// An empty body counts as a communication failure, so the next server is tried.
				if (strResponseXML.length() == 0) {
					throw new CardEaseXMLCommunicationException("Unable to retrieve server response");
				}

				// Convert XML into a Response:
				try {
					// Construct response and parse XML:
					m_response = new Response();
					m_response.parseResponseXML(strResponseXML);
				}
				catch (CardEaseXMLResponseException exResponse) {
					// Forget response object and re-throw exception:
					m_response = null;
					// Response parse errors are not communication errors, so they skip the
					// failover catch and stop at once.
					throw (exResponse);
				}

				// If we process correctly, then return result:
				return (m_response);
			}
			catch (CardEaseXMLCommunicationException exCurrentError) {
				// Remember the most recent error and try the next server.
				exError = exCurrentError;
			}
		}

		// If we wind up here, then we have not managed to process the request:
		if (exError != null) {
			throw (exError);
		}

		// If we manage to get here, then return response:
		return (m_response);
	}

	/** Processes the given request, making it the current request set in this instance.
	 * @param request Request to process (and set in this Client)
	 * @return Response from server
	 */
	public Response processRequest(Request request) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
		// Set request and then process it:
		m_request = request;
		// The request is kept as the current one even if processing then fails.
		return (processRequest());
	}

	/** Sets the list of servers
	 * @param lServerURLs the new list of servers
	 */
	public void setServerURLs(List<ServerURL> lServerURLs) {
		m_serverURLs = lServerURLs;
	}

	/** Sets the current request
	 * @param request The new request
	 */
	public void setRequest(Request request) {
		m_request = request;
	}

	/** Sets the XML encoding.
	 * @param xmlEncoding a valid encoding to use in XMLWriter
	 */
	public void setXMLEncoding(XMLEncoding xmlEncoding) {
		this.m_xmlEncoding = xmlEncoding;
	}
}
