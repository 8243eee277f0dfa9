/*
 * Holds a provider's name on top of the inherited type and record id, and builds it either from
 * JSON or from a Parcel. The Parcel layout is type, record id, then name.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderResponse
    extends BaseRecordResponse
    implements Parcelable
{

	private String name;

	public ProviderResponse(JSONObject object)
		throws JSONException
	{
		super(object);
		try
		{
			// A missing "name" leaves name null and marks the record invalid.
			name = object.getString("name");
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

	public static final Parcelable.Creator<ProviderResponse> CREATOR = new Parcelable.Creator<ProviderResponse>() 
	{
		@Override
		public ProviderResponse createFromParcel(Parcel in) 
		{
			return new ProviderResponse(in);
		}

		@Override
		public ProviderResponse[] newArray(int size) 
		{
			return new ProviderResponse[size];
		}
	};
	
	private ProviderResponse(Parcel in)
	{
		// Arguments are evaluated left to right, so type is read before the record id, matching
		// writeToParcel.
		super(in.readString(), in.readString());
		name = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must stay in step with the Parcel constructor.
		out.writeString(getType());
		out.writeString(getRecordId());
		out.writeString(name);
	}
}
