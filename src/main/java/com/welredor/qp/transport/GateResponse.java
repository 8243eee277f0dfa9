/*
 * Turns one gate object from the server's JSON into a GateResponse and carries it between Android
 * components as a Parcelable. The JSON constructor fills the name and the two flags. The parcel
 * constructor and writeToParcel must keep the same field order, since a Parcel is read back
 * strictly in the sequence it was written.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gate of a lot; the name is required, isExit and isCurrent arrive as "true"/"false" strings.
 */
public class GateResponse
    extends BaseRecordResponse
    implements Parcelable
{
	private String name;
	private boolean isExit;
	private boolean isCurrent;

	public GateResponse(JSONObject object)
		throws JSONException
	{
		super(object);
		try
		{
			// getString throws when "name" is absent, so a gate without a name ends in the catch
			// with isValid false and both flags still false.
			name = object.getString("name");
			isExit = parseBoolean(object.optString("isExit"));
			isCurrent = parseBoolean(object.optString("isCurrent"));
		}
		catch (JSONException e)
		{
			Log.w("TouchQP", "Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	public String getName()
	{
		return name;
	}

	public boolean isGateExit()
	{
		return isExit;
	}

	public boolean isCurrent()
	{
		return isCurrent;
	}

	public static final Parcelable.Creator<GateResponse> CREATOR = new Parcelable.Creator<GateResponse>() 
	{
		@Override
		public GateResponse createFromParcel(Parcel in) 
		{
			return new GateResponse(in);
		}

		@Override
		public GateResponse[] newArray(int size) 
		{
			return new GateResponse[size];
		}
	};

	/**
	 * Order must match writeToParcel: type, record id, name, isExit, isCurrent.
	 */
	private GateResponse(Parcel in)
	{
		// The two reads feed super(type, recordId) left to right, matching the first two writes in
		// writeToParcel.
		super(in.readString(), in.readString());
		name = in.readString();
		// The flags travel as ints, written as 1 or 0; on reading, only 1 means true.
		isExit = (in.readInt() == 1);
		isCurrent = (in.readInt() == 1);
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
		out.writeString(getRecordId());
		out.writeString(name);
		out.writeInt(isExit ? 1 : 0);
		out.writeInt(isCurrent ? 1 : 0);
	}
}
