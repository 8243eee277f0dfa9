/*
 * Parses an ISO 6709 text point into latitude and longitude in decimal degrees, refuses values out
 * of range, and passes the pair between Android components as a Parcelable of two doubles.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO 6709 point in decimal degrees, such as "+40.7484-073.9857/" (an altitude, if present, is
 * ignored).
 */
public class IsoPosition
    implements Parcelable
{
	/**
	 * Group 1 is a signed latitude with two integer digits and group 2 a signed longitude with
	 * three. An optional third signed number is matched but not captured, and the closing "/" is
	 * required. Example: "+40.7484-073.9857/" gives 40.7484 and -73.9857.
	 */
	private static final Pattern POSITION = Pattern.compile("([+-]\\d{2}(?:\\.\\d+)?)([+-]\\d{3}(?:\\.\\d+)?)(?:[+-]\\d+(?:\\.\\d+)?)?/");

	private double latitude;
	private double longitude;

	private IsoPosition(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Throws IllegalArgumentException for text that is not an ISO 6709 point or lies out of range.
	 */
	public static IsoPosition parse(String text)
	{
		// A null text is matched as "", so it fails the pattern instead of throwing a
		// NullPointerException here.
		Matcher m = POSITION.matcher(text == null ? "" : text);
		if (!m.matches())
		{
			throw new IllegalArgumentException("Not an ISO 6709 position: " + text);
		}
		double latitude = Double.parseDouble(m.group(1));
		double longitude = Double.parseDouble(m.group(2));
		// The pattern allows up to 99 degrees of latitude and 999 of longitude, so "+95.0+000.0/"
		// matches but is refused here.
		if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
		{
			throw new IllegalArgumentException("ISO 6709 position out of range: " + text);
		}
		return new IsoPosition(latitude, longitude);
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public static final Parcelable.Creator<IsoPosition> CREATOR = new Parcelable.Creator<IsoPosition>() 
	{
		@Override
		public IsoPosition createFromParcel(Parcel in) 
		{
			// Arguments are evaluated left to right, so the first double read is the latitude,
			// which writeToParcel writes first.
			return new IsoPosition(in.readDouble(), in.readDouble());
		}

		@Override
		public IsoPosition[] newArray(int size) 
		{
			return new IsoPosition[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeDouble(latitude);
		out.writeDouble(longitude);
	}
}
