package com.tellalix;

/**
 * Indicates a request that cannot be sent, found before any server is contacted.
 */
public class CardEaseXMLRequestException extends CardEaseXMLException {
	
	/**
	 * A fixed value keeps serialized instances readable when the class changes.
	 */
	private static final long serialVersionUID = 2866391583180045127L;
	
	/**
	 * Initialises the exception with a message.
	 */
	public CardEaseXMLRequestException(String message) {
		super(message);
	}

}
