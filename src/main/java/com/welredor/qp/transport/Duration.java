package com.welredor.qp.transport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO-8601 duration in days, hours, minutes and seconds, such as "PT1H30M", "P1D" or
 * "P1DT2H30M"; the empty constructor gives a zero duration.
 */
public class Duration
{
	/**
	 * Every part is optional, so "" and "P" match too; the constructor rejects those by length.
	 * The lookahead refuses a "T" with no digits after it.
	 */
	private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?=\\d)(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

	private int days;
	private int hours;
	private int minutes;
	private int seconds;

	public Duration()
	{
	}

	/**
	 * Throws IllegalArgumentException for text that is not such a duration (including "" and "P").
	 */
	public Duration(String text)
	{
		Matcher m = DURATION.matcher(text == null ? "" : text);
		// The length check rejects "" and "P", which the pattern alone accepts.
		if (!m.matches() || text.length() < 2)
		{
			throw new IllegalArgumentException("Not an ISO-8601 duration: " + text);
		}
		days = value(m.group(1));
		hours = value(m.group(2));
		minutes = value(m.group(3));
		seconds = value(m.group(4));
	}

	private static int value(String digits)
	{
		// A part absent from the text counts as zero; a number beyond int range throws
		// NumberFormatException, itself an IllegalArgumentException.
		return digits == null ? 0 : Integer.parseInt(digits);
	}

	public int getDays()
	{
		return days;
	}

	public int getHours()
	{
		return hours;
	}

	public int getMinutes()
	{
		return minutes;
	}

	public int getSeconds()
	{
		return seconds;
	}
}
