// Stand-in for a CardEaseXML server (tests and the tellalix example): approves every request it can read.
package cardease;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tellalix.XMLEncoding;
import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plain HTTP on localhost. Answers a posted request with a response of its message type, a fresh
 * reference, result "A" (approved) and the request's ICC tags; a body that isn't a request gets 400.
 */
public class CardEaseXMLServer {

	private HttpServer m_server = null;

	/** Starts listening on port, or on a free port when it is 0
	 */
	public void start(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		m_server.start();
	}

	public int getPort() {
		return (m_server.getAddress().getPort());
	}

	public void stop() {
		m_server.stop(0);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(exchange.getRequestBody()).getDocumentElement();
			NodeList types = request.getElementsByTagName("MessageType");
			if (!request.getTagName().equals("Request") || types.getLength() == 0) {
				throw new IllegalArgumentException("not a CardEaseXML request");
			}
			StringWriter out = new StringWriter();
			XMLWriter xml = new XMLWriter(out, XMLEncoding.UTF_8);
			xml.writeStartDocument();
			xml.writeStartElement("Response");
			xml.writeStartElement("TransactionDetails");
			xml.writeElement("MessageType", types.item(0).getTextContent());
			xml.writeEndElement();
			xml.writeElement("Result", "A");
			xml.writeElement("CardEaseReference", UUID.randomUUID().toString());
			xml.writeStartElement("ICCTags");
			NodeList tags = request.getElementsByTagName("ICCTag");
			for (int i = 0; i < tags.getLength(); i++) {
				Element tag = (Element)tags.item(i);
				xml.writeStartElement("ICCTag");
				xml.writeAttribute("tagid", tag.getAttribute("tagid"));
				xml.writeAttribute("type", tag.hasAttribute("type") ? tag.getAttribute("type") : null);
				xml.writeText(tag.getTextContent());
				xml.writeEndElement();
			}
			xml.writeEndElement();
			xml.writeEndElement();
			body = out.toString();
		}
		catch (Exception e) {
			status = 400;
			body = "Not a CardEaseXML request: " + e.getMessage();
		}
		// The writer leaves only ASCII, so the bytes read the same in any charset.
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

}
