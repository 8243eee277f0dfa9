package com.tellalix;

/**
 * The way the value of an ICC tag is written; the constant's name is its wire text.
 */
public enum ICCTagValueType {

	/**
	 * The value is the tag's bytes as hexadecimal digits, e.g. "7200".
	 */
	AsciiHex

}
