package com.welredor.qp.transport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Base of every server object: keeps its "type" and whether it parsed; subclasses clear isValid on
 * malformed JSON.
 */
public class BaseResourceResponse
{
	/**
	 * Starts true; only a subclass constructor that catches malformed JSON sets it false.
	 */
	protected boolean isValid = true;
	private String type;

	public BaseResourceResponse(JSONObject object)
	{
		// A missing "type" gives an empty string rather than an exception.
		type = object.optString("type");
	}

	public BaseResourceResponse(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public boolean isValid()
	{
		return isValid;
	}

	/**
	 * The server sends booleans as the strings "true"/"false"; anything else is false.
	 */
	public static boolean parseBoolean(String value)
	{
		return "true".equalsIgnoreCase(value);
	}

	/**
	 * Parses an ISO-8601 date such as "2013-05-01T10:00:00Z" (or with an offset "+00:00" /
	 * "+0000"); an empty string gives null.
	 */
	protected static Date parseDate(String value)
		throws ParseException
	{
		if (value == null || value.length() == 0)
		{
			return null;
		}
		String text = value;
		int length = text.length();
		if (text.endsWith("Z"))
		{
			// "Z" becomes "+0000", e.g. "2013-05-01T10:00:00Z" turns into
			// "2013-05-01T10:00:00+0000".
			text = text.substring(0, length - 1) + "+0000";
		}
		else if (length > 6 && text.charAt(length - 3) == ':' && (text.charAt(length - 6) == '+' || text.charAt(length - 6) == '-'))
		{
			// "+hh:mm" becomes "+hhmm", which SimpleDateFormat's Z reads
			text = text.substring(0, length - 3) + text.substring(length - 2);
		}
		// A new format on every call because SimpleDateFormat is not thread-safe; Locale.US keeps
		// the parsing independent of the device locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		return format.parse(text);
	}
}
