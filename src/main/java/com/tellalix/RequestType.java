package com.tellalix;

/**
 * Contains the type of transaction being processed
 */
public enum RequestType {

	/**
	 * Authorisation transaction requests authorisation of a pre-authorisation transaction.
	 */
	Auth("Auth"),

	/**
	 * Confirmation transactions confirm the credit card is authentic and can be used.
	 */
	Conf("Conf"),

	/**
	 * ICC management requests (download public keys, download AIDs, etc)
	 */
	ICCManagement("ICCManagement"),

	/**
	 * Offline transaction.
	 */
	Offline("Offline"),

	/**
	 * Pre-authorisation transaction reserves funds in a customer's account.
	 */
	PreAuth("PreAuth"),

	/**
	 * Query transaction requests details of a previous request.
	 */
	Query("Query"),

	/**
	 * Recurring transaction.
	 */
	Recurring("Recurring"),

	/**
	 * Refund transaction requests funds to be credited to a customer's account.
	 */
	Refund("Refund"),

	/**
	 * Test transaction
	 */
	Test("Test"),

	/**
	 * Update card details on file with customer profile
	 */
	Update("Update"),

	/**
	 * Voice referral number request
	 */
	VoiceReferralNotification("VoiceReferralNotification"),

	/**
	 * Void transaction cancels a previous transaction.
	 */
	Void("Void");

	/**
	 * Code for the transaction type.
	 */
	private final String m_code;
	
	/**
	 * Returns a RequestType value corresponding to type.
	 * @param code The transaction type code to parse (case-insensitive).
	 * @return The RequestType that corresponds to the input.
	 * @throws IllegalArgumentException if the value is not recognised.
	 */
	protected static RequestType parse(String code) {
		// Linear scan over all constants, comparing codes without regard to case, so "preauth"
		// gives PreAuth.
		for (RequestType rType : RequestType.values()) {
			// A null code throws NullPointerException here, not IllegalArgumentException.
			if (code.equalsIgnoreCase(rType.m_code)) {
				return rType;
			}
		}
		// Unknown codes are rejected, so a code added on the server needs a matching constant
		// here.
		throw new IllegalArgumentException("Unknown code: " + code);
	}
	
	/**
	 * Initialises a new instance of RequestType with its code.
	 * @param code A code to represent the request type.
	 */
	private RequestType(String code) {
		// Each code matches its constant name, but parse and toString use the code, so renaming a
		// constant leaves the wire text unchanged.
		this.m_code = code;
	}
	
	/**
	 * Returns the code of the request type.
	 * @return The code.
	 */
	@Override
	public String toString() {
		// Returns the wire code, so toString output can be fed back to parse.
		return m_code;
	}
	
}
