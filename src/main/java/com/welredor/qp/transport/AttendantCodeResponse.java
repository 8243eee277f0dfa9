/*
 * Parses the attendant code out of a server JSON object and carries it between components as a
 * Parcelable holding the type string and the code.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The code a session's driver shows the attendant; the code is required.
 */
public class AttendantCodeResponse
    extends BaseResourceResponse
    implements Parcelable
{
	private String code;

	public AttendantCodeResponse(JSONObject object)
		throws JSONException
	{
		super(object);
		try
		{
			// getString throws when "code" is missing or null; the exception is caught, so the
			// object is still built but marked invalid.
			code = object.getString("code");
		}
		catch (JSONException e)
		{
			Log.w("TouchQP", "Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	public String getCode()
	{
		return code;
	}

	public static final Parcelable.Creator<AttendantCodeResponse> CREATOR = new Parcelable.Creator<AttendantCodeResponse>() 
	{
		@Override
		public AttendantCodeResponse createFromParcel(Parcel in) 
		{
			return new AttendantCodeResponse(in);
		}

		@Override
		public AttendantCodeResponse[] newArray(int size) 
		{
			return new AttendantCodeResponse[size];
		}
	};

	/**
	 * Order must match writeToParcel: type, code.
	 */
	private AttendantCodeResponse(Parcel in)
	{
		super(in.readString());
		code = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Only the type and the code are written; isValid is not part of the parcel.
		out.writeString(getType());
		out.writeString(code);
	}
}
