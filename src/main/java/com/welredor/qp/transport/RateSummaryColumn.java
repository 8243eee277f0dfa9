/*
 * Describes one summary column of a rate: its text, an alignment string and a line count.
 * RateResponse builds it from JSON or copies it through a Parcel. The Parcel layout is type, text,
 * align, then lines.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RateSummaryColumn
    extends BaseResourceResponse
    implements Parcelable
{
	String text;
	String align;
	int lines;

	RateSummaryColumn(String type)
	{
		super(type);
	}

	public String getText()
	{
		return text;
	}

	public String getAlign()
	{
		return align;
	}

	public int getLines()
	{
		return lines;
	}

	public RateSummaryColumn(JSONObject object)
		throws JSONException
	{
		super(object);
		try
		{
			// Only "text" is required. A missing "align" gives "", and a missing "lines" gives 0.
			text = object.getString("text");
			align = object.optString("align");
			lines = object.optInt("lines");
		}
		catch (JSONException e)
		{
			Log.w("TouchQP", "Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	public static final Parcelable.Creator<RateSummaryColumn> CREATOR = new Parcelable.Creator<RateSummaryColumn>() 
	{
		@Override
		public RateSummaryColumn createFromParcel(Parcel in) 
		{
			return new RateSummaryColumn(in);
		}

		@Override
		public RateSummaryColumn[] newArray(int size) 
		{
			return new RateSummaryColumn[size];
		}
	};

	private RateSummaryColumn(Parcel in)
	{
		// Reads in the order writeToParcel writes: type, text, align, lines.
		super(in.readString());
		text = in.readString();
		align = in.readString();
		lines = in.readInt();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(getType());
		// writeString accepts null, so a column whose text was never set round-trips as null.
		out.writeString(getText());
		out.writeString(getAlign());
		out.writeInt(getLines());
	}
}
