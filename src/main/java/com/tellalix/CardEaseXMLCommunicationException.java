package com.tellalix;

/**
 * Indicates a problem with the communication between the client and the Tellalix server.
 *
 */
public class CardEaseXMLCommunicationException extends CardEaseXMLException {
	
	/**
	 * Fixed serialization id, so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -4701574141443522389L;
	
	/**
	 * Initialises the exception without providing a message.
	 */
	public CardEaseXMLCommunicationException() {
		super();
	}
	
	/**
	 * Initialises the exception with a message.
	 */
	public CardEaseXMLCommunicationException(String message) {
		super(message);
	}
	
	/**
	 * Initialises the exception with a message and sets the cause of the exception.
	 */
	public CardEaseXMLCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Initialises the exception with just a cause. The message of this exception
	 * will be initialised from <code>cause</code>.
	 */
	public CardEaseXMLCommunicationException(Throwable cause) {
		// Passing only a cause makes the message the cause's toString(), or null when the cause is
		// null.
		super(cause);
	}

}
