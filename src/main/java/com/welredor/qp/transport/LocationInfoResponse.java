/*
 * Unwraps the server's "location" object into a LocationResponse and makes the wrapper Parcelable.
 * When "location" is missing or is not an object, the wrapper is marked invalid and location stays
 * null; the wrapper's validity is not taken from the inner location's isValid.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lot a session belongs to, wrapped as {"type": "locationInfo", "location": {...}}.
 */
public class LocationInfoResponse
    extends BaseResourceResponse
    implements Parcelable
{
	private LocationResponse location;

	public LocationInfoResponse(JSONObject object)
		throws JSONException
	{
		super(object);
		try
		{
			// getJSONObject throws for a missing or non-object value, and the catch turns that
			// into isValid false.
			location = new LocationResponse(object.getJSONObject("location"));
		}
		catch (JSONException e)
		{
			Log.w("TouchQP", "Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	public LocationResponse getLocation()
	{
		return location;
	}

	public static final Parcelable.Creator<LocationInfoResponse> CREATOR = new Parcelable.Creator<LocationInfoResponse>() 
	{
		@Override
		public LocationInfoResponse createFromParcel(Parcel in) 
		{
			return new LocationInfoResponse(in);
		}

		@Override
		public LocationInfoResponse[] newArray(int size) 
		{
			return new LocationInfoResponse[size];
		}
	};

	/**
	 * Order must match writeToParcel: type, location.
	 */
	private LocationInfoResponse(Parcel in)
	{
		super(in.readString());
		// readValue needs LocationResponse's class loader to rebuild the nested Parcelable; a null
		// written by writeValue reads back as null.
		location = (LocationResponse)in.readValue(LocationResponse.class.getClassLoader());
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
		out.writeValue(location);
	}
}
