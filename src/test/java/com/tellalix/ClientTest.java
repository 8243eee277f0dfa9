/*
 * Tests Client's failover over its list of server URLs, using a local CardEaseXMLServer and small
 * HttpServers that give a fixed status and body. Each test gets a fresh CardEaseXMLServer on a
 * free port. Every answering server is collected in m_servers so that tearDown stops it, and
 * m_hits counts the requests those servers receive.
 */
package com.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import cardease.CardEaseXMLServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientTest {

	private CardEaseXMLServer m_cardEase;
	private List<HttpServer> m_servers = new ArrayList<HttpServer>();
	/**
	 * Incremented by the answering servers' handlers; the CardEaseXMLServer is not counted.
	 */
	private int m_hits;

	@Before
	public void setUp() throws IOException {
		m_cardEase = new CardEaseXMLServer();
		// Port 0 lets the server take any free port, which the tests read back through getPort.
		m_cardEase.start(0);
	}

	@After
	public void tearDown() {
		m_cardEase.stop();
		for (HttpServer server : m_servers) {
			server.stop(0);
		}
	}

	@Test
	public void failsOverToTheNextServer() throws Exception {
		Client client = new Client();
		client.addServerURL(closedUrl(), 5000);
		client.addServerURL(url(m_cardEase.getPort()), 5000);
		// The first URL refuses the connection, so an Auth result "A" with a reference can only
		// have come from the second server.
		Response response = client.processRequest(authRequest(new ICCTag("9F02", "000000001000")));
		assertEquals(RequestType.Auth, response.getMessageType());
		assertEquals("A", response.getResult());
		assertNotNull(response.getCardEaseReference());
	}

	@Test
	public void iccTagsSurviveTheRoundTrip() throws Exception {
		Client client = new Client();
		client.addServerURL(url(m_cardEase.getPort()), 5000);
		Response response = client.processRequest(authRequest(new ICCTag("9F02", "000000001000"),
				new ICCTag("5F2A", null, "<\"&\u00e9\u20ac>")));
		// Tags print as id:format:value. The second tag has a null middle field and a value with
		// XML special and non-ASCII characters, and that value must come back unchanged.
		assertEquals("[9F02:AsciiHex:000000001000, 5F2A:null:<\"&\u00e9\u20ac>]", response.getICCTags().toString());
	}

	@Test
	public void everyServerDownGivesTheLastError() throws Exception {
		Client client = new Client();
		client.addServerURL(closedUrl(), 5000);
		// Both servers fail, the first by refused connection and the second with 503, and the
		// exception carries the message of the last failure.
		client.addServerURL(url(answering(503, "down")), 5000);
		try {
			client.processRequest(authRequest());
			fail("no error");
		}
		catch (CardEaseXMLCommunicationException expected) {
			assertEquals("Unexpected HTTP response: 503", expected.getMessage());
		}
	}

	@Test
	public void invalidRequestFailsBeforeAnyServerIsContacted() throws Exception {
		Client client = new Client();
		client.addServerURL(url(answering(200, "")), 5000);
		// One request has no type set and the other has an empty tag id; each must be refused with
		// CardEaseXMLRequestException.
		Request[] invalid = { new Request(), authRequest(new ICCTag("", "0826")) };
		for (Request request : invalid) {
			try {
				client.processRequest(request);
				fail("no error");
			}
			catch (CardEaseXMLRequestException expected) {
			}
		}
		// No hits shows that both requests were refused before any HTTP call was made.
		assertEquals(0, m_hits);
	}

	@Test
	public void malformedResponseFails() throws Exception {
		Client client = new Client();
		// The first server answers 200 with XML that is never closed, which must surface as
		// CardEaseXMLResponseException.
		client.addServerURL(url(answering(200, "<Response>junk")), 5000);
		client.addServerURL(url(m_cardEase.getPort()), 5000);
		try {
			client.processRequest(authRequest());
			fail("no error");
		}
		catch (CardEaseXMLResponseException expected) {
			// A bad answer is not a communication failure: the second server is not tried.
		}
	}

	private static Request authRequest(ICCTag... tags) {
		Request request = new Request();
		request.setRequestType(RequestType.Auth);
		for (ICCTag tag : tags) {
			request.addICCTag(tag);
		}
		return request;
	}

	private static String url(int port) {
		return "http://127.0.0.1:" + port + "/";
	}

	/** A URL where nothing listens. */
	private static String closedUrl() throws IOException {
		// Binding to port 0 takes a free port, and closing the socket leaves nothing listening
		// there, so connecting is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// getLocalPort still reports the bound port after close.
		return url(socket.getLocalPort());
	}

	/** Starts a server answering every request with status and body; returns its port. */
	private int answering(final int status, final String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				m_hits++;
				byte[] bytes = body.getBytes("UTF-8");
				// A length of -1 tells HttpServer there is no body, which is used for an empty
				// body; otherwise the exact byte length is sent.
				exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		// Kept so that tearDown can stop it with no delay.
		m_servers.add(server);
		return server.getAddress().getPort();
	}

}
