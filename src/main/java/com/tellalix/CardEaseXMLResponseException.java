package com.tellalix;

/**
 * Indicates a server answer that is not a CardEaseXML response.
 */
public class CardEaseXMLResponseException extends CardEaseXMLException {
	
	/**
	 * A fixed value keeps serialized instances readable when the class changes.
	 */
	private static final long serialVersionUID = -3150947428715190823L;
	
	/**
	 * Initialises the exception with a message.
	 */
	public CardEaseXMLResponseException(String message) {
		super(message);
	}
	
	/**
	 * Initialises the exception with a message and sets the cause of the exception.
	 */
	public CardEaseXMLResponseException(String message, Throwable cause) {
		// The cause keeps the underlying parser or value error for the caller.
		super(message, cause);
	}

}
