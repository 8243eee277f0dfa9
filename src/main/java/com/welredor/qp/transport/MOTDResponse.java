/*
 * Reads a message record from JSON and copies it through a Parcel. The fields other than type are
 * filled only when type is "motd", and isValid decides whether the record holds usable text.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MOTDResponse implements Parcelable
{
	private String type;
	private String recordId;
	private String myText;
	private String myHref;
	private boolean myEol;
	
	public MOTDResponse(JSONObject object)
		throws JSONException
	{
		type = object.optString("type");
		// For any other type, recordId, text and href stay null and eol stays false.
		if ("motd".equals(type))
		{
			recordId = object.optString("recordID");
			myText = object.optString("text");
			myHref = object.optString("href");
			myEol = BaseResourceResponse.parseBoolean(object.optString("eol"));
		}
	}

	public boolean isValid()
	{
		// "".equals(null) is false, so a null recordId passes its check, and validity then depends
		// on the text. For example, a "motd" object without a "text" key gets "" from optString,
		// so its length is 0 and the record is invalid.
		return (("".equals(type) == false) && ("".equals(recordId) == false) && (getText() != null) && (getText().length()>0));
	}

	public String getRecordId()
	{
		return recordId;
	}

	public String getText()
	{
		return myText;
	}

	public String getHref()
	{
		return myHref;
	}

	public boolean isEol()
	{
		return myEol;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public static final Parcelable.Creator<MOTDResponse> CREATOR = new Parcelable.Creator<MOTDResponse>() 
	{
		@Override
		public MOTDResponse createFromParcel(Parcel in) 
		{
			return new MOTDResponse(in);
		}
		
		@Override
		public MOTDResponse[] newArray(int size) 
		{
			return new MOTDResponse[size];
		}
	};
	
	/**
	 * The fields are read in the same order writeToParcel writes them, and readValue restores
	 * nulls.
	 */
	private MOTDResponse(Parcel in)
	{
		type = (String)in.readValue(String.class.getClassLoader());
		recordId = (String)in.readValue(String.class.getClassLoader());
		myText = (String)in.readValue(String.class.getClassLoader());
		myHref = (String)in.readValue(String.class.getClassLoader());
		myEol = (in.readInt() == 1);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeValue(type);
		out.writeValue(recordId);
		out.writeValue(myText);
		out.writeValue(myHref);
		out.writeInt(myEol ? 1 : 0);
	}
}
