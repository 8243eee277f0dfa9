package com.tellalix.example;

import cardease.CardEaseXMLServer;

import com.tellalix.Client;
import com.tellalix.ICCTag;
import com.tellalix.Request;
import com.tellalix.RequestType;
import com.tellalix.Response;

import java.net.ServerSocket;

/** Example of the CardEaseXML client: sends an Auth request to a server that doesn't answer and,
 * failing over, to the CardEaseXML server stand-in, then prints the response.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		CardEaseXMLServer server = new CardEaseXMLServer();
		// Port 0 lets the system pick a free port; getPort reports which one.
		server.start(0);
		try {
			// A port that was free a moment ago: nothing answers there.
			ServerSocket socket = new ServerSocket(0);
			int closedPort = socket.getLocalPort();
			// Closing frees the port, so a connection there is refused and the client has to move
			// on to the second URL.
			socket.close();

			Client client = new Client();
			// The closed port is added first, so a response shows that failover happened.
			client.addServerURL("http://127.0.0.1:" + closedPort + "/", 5000);
			client.addServerURL("http://127.0.0.1:" + server.getPort() + "/", 5000);

			Request request = new Request();
			request.setRequestType(RequestType.Auth);
			request.addICCTag(new ICCTag("9F02", "000000001000")); // amount: 10.00
			request.addICCTag(new ICCTag("5F2A", "0826")); // currency: GBP
			System.out.println("Sending " + RequestType.Auth + " to " + client.getServerURLs().size() + " servers, the first closed");

			Response response = client.processRequest(request);
			System.out.println("Message type: " + response.getMessageType());
			System.out.println("Result: " + response.getResult());
			System.out.println("CardEase reference: " + response.getCardEaseReference());
			for (ICCTag iccTag : response.getICCTags()) {
				System.out.println("ICC tag: " + iccTag);
			}
		}
		finally {
			server.stop();
		}
	}

}
