/*
 * Abstract checked base for the SDK's exceptions; its protected constructors only forward to
 * Exception, so just subclasses such as the communication exception get created.
 */
package com.tellalix;

public abstract class CardEaseXMLException extends Exception {
	
	private static final long serialVersionUID = 4913984036031868669L;
	
	protected CardEaseXMLException() {
		super();
	}
	
	protected CardEaseXMLException(String message) {
		super(message);
	}
	
	protected CardEaseXMLException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Per Throwable, the message becomes cause.toString(), or null when cause is null.
	 */
	protected CardEaseXMLException(Throwable cause) {
		super(cause);
	}

}
