/*
 * Holds a rate category's id and name, read from JSON or from a Parcel. The Parcel layout is type,
 * category id, then name, with no record id, because the class extends the resource base rather
 * than the record base.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RateCategory
    extends BaseResourceResponse
    implements Parcelable
{
	String categoryId;
	String name;

	/**
	 * This package-private constructor sets only the type, leaving categoryId and name null.
	 */
	RateCategory(String type)
	{
		super(type);
	}

	public String getCategoryId()
	{
		return categoryId;
	}

	public String getName()
	{
		return name;
	}

	public RateCategory(JSONObject object)
		throws JSONException
	{
		super(object);
		try
		{
			// Both keys are required. A missing "categoryID" skips reading name and marks the
			// category invalid.
			categoryId = object.getString("categoryID");
			name = object.getString("name");
		}
		catch (JSONException e)
		{
			Log.w("TouchQP", "Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	public static final Parcelable.Creator<RateCategory> CREATOR = new Parcelable.Creator<RateCategory>() 
	{
		@Override
		public RateCategory createFromParcel(Parcel in) 
		{
			return new RateCategory(in);
		}

		@Override
		public RateCategory[] newArray(int size) 
		{
			return new RateCategory[size];
		}
	};

	private RateCategory(Parcel in)
	{
		// The type is read first to match the first write in writeToParcel.
		super(in.readString());
		categoryId = in.readString();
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
		out.writeString(getType());
		out.writeString(getCategoryId());
		out.writeString(getName());
	}
	
	@Override
	public String toString()
	{
		// Returns null when name was never set, for example after a failed parse.
		return name;
	}
}
