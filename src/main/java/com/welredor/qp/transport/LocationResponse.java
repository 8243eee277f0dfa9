/*
 * Builds a location record from a JSON object and copies it through an Android Parcel. The JSON
 * constructor reads the fields, a nested provider and a list of gates, and sets the inherited
 * isValid flag to false when "name" is missing or geoPoint is empty or unparseable. writeToParcel
 * and the private Parcel constructor must write and read the same fields in the same order, or
 * every later field is decoded wrongly. The getters read stored fields, and a few of them derive
 * values: getShortName can fall back to name, and getCurrentGate scans the gates.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationResponse
    extends BaseRecordResponse
    implements Parcelable
{

	private String name;
	private String shortName;
	private IsoPosition isoPosition;
	private int geoRadius;
	private boolean needsScan;
	private boolean needsSpace;
	private String address;
	private String city;
	private String state;
	private String zip;
	private ProviderResponse provider;
	private String locationCalloutUrl;
	private String locationLogoUrl;
	private String receiptInstructions;
	private ArrayList<GateResponse> gates;
	private GeofenceEnterMode onGeofenceEnter;

	public LocationResponse(JSONObject object)
		throws JSONException
	{
		super(object);
		// The default is set before the try block so the mode is never null after a parse failure;
		// writeToParcel calls onGeofenceEnter.getValue() unconditionally.
		onGeofenceEnter = GeofenceEnterMode.OnGeofenceEnterShowLocationInfo;
		try
		{
			// getString throws when "name" is absent, so control jumps to the catch below and
			// leaves every later field at its Java default.
			name = object.getString("name");
			shortName = object.optString("shortName");
			String strGeoPoint = object.optString("geoPoint");
			// optString returns "" for an absent key, so one check covers both a missing and an
			// empty geoPoint; isoPosition then stays null, and getLatitude and getLongitude
			// dereference it.
			if (TextUtils.isEmpty(strGeoPoint))
			{
				isValid = false;
			}
			else
			{
				try 
				{
					isoPosition = IsoPosition.parse(strGeoPoint);
				}
				catch (IllegalArgumentException e)
				{
					Log.w("TouchQP", "Invalid iso position: " + name + strGeoPoint);
					isValid = false;
				}
			}
			// An absent radius reads as 0.
			geoRadius = object.optInt("geoRadius", 0);
			address = object.optString("address");
			city = object.optString("city");
			state = object.optString("state");
			zip = object.optString("zip");
			// A missing flag reaches parseBoolean as "", because optString returns an empty string
			// rather than null.
			needsScan = parseBoolean(object.optString("needsScan"));
			needsSpace = parseBoolean(object.optString("needsSpace"));
			// The null fallback keeps absent URLs as null instead of "".
			locationCalloutUrl = object.optString("locationCalloutURL", null);
			locationLogoUrl = object.optString("locationLogoURL", null);
			JSONObject prov = object.optJSONObject("provider");
			if (prov != null)
			{
				provider = new ProviderResponse(prov);
			}
			receiptInstructions = object.optString("receiptInstructions", null);
			// gates stays null when the "gates" key is absent.
			gates = getGateArray(object.optJSONArray("gates"));
			// Any value other than "showScanInterface", including an absent key (read as ""),
			// keeps the default mode set before the try block.
			String action = object.optString("onGeofenceEnter");
			
			if (action == null)
			{
				onGeofenceEnter = GeofenceEnterMode.OnGeofenceEnterShowLocationInfo;
			}
			else if ("showScanInterface".equals(action))
			{
				onGeofenceEnter = GeofenceEnterMode.OnGeofenceEnterShowScan;
			}
		}
		catch (JSONException e)
		{
			Log.w("TouchQP", getClass().getSimpleName() + " Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format("%s: %s, %s", name, city, state);
	}

	public String getName()
	{
		return name;
	}
	
	public String getShortName()
	{
		// The fallback to name happens only when shortName is null, for example after a failed
		// parse. An absent JSON key yields "", and that empty string is returned as it is.
		return shortName == null ? name : shortName;
	}

	public int getGeoRadius()
	{
		return geoRadius;
	}

	public boolean needsScan()
	{
		return needsScan;
	}

	public String getAddress()
	{
		return address;
	}

	public String getCity()
	{
		return city;
	}

	public String getState()
	{
		return state;
	}

	public String getZip()
	{
		return zip;
	}

	public ProviderResponse getProvider()
	{
		return provider;
	}

	public String getProviderName()
	{
		// Returns "" rather than null when the JSON had no provider object.
		return provider == null ? "" : provider.getName();
	}

	public String getProviderRecordId()
	{
		return provider == null ? "" : provider.getRecordId();
	}

	public double getLatitude()
	{
		return isoPosition.getLatitude();
	}

	public double getLongitude()
	{
		return isoPosition.getLongitude();
	}

	public boolean getNeedsSpace()
	{
		return needsSpace;
	}
	
	public String getLocationCalloutUrl()
	{
		return locationCalloutUrl;
	}
	
	public String getLocationLogoUrl()
	{
		return locationLogoUrl;
	}
	
	public String getReceiptInstructions()
	{
		return receiptInstructions;
	}
	
	public GeofenceEnterMode getGeofenceEnterMode()
	{
		return onGeofenceEnter;
	}
	
	/**
	 * Returns null for an absent array and otherwise one GateResponse per element. getJSONObject
	 * throws on a non-object element, and the caller's catch then marks the whole location
	 * invalid.
	 */
	private static ArrayList<GateResponse> getGateArray(JSONArray array)
		throws JSONException
	{
		ArrayList<GateResponse> results = null;

		if (array != null) 
		{
			results = new ArrayList<GateResponse>(array.length());

			for (int index = 0; index < array.length(); index++) 
			{
				JSONObject obj = array.getJSONObject(index);
				GateResponse gate = new GateResponse(obj);
				results.add(gate);
			}
		}

		return results;
	}
	
	public ArrayList<GateResponse> getGates()
	{
		return gates;
	}
	
	public GateResponse getCurrentGate()
	{
		// Returns the first gate whose isCurrent is true, or null when there are no gates or none
		// of them is current.
		if (gates != null)
		{
			for (GateResponse gate : gates)
			{
				if (gate.isCurrent())
				{
					return gate;
				}
			}
		}

		return null;
	}
	
	public static final Parcelable.Creator<LocationResponse> CREATOR = new Parcelable.Creator<LocationResponse>() 
	{
		@Override
		public LocationResponse createFromParcel(Parcel in) 
		{
			return new LocationResponse(in);
		}

		@Override
		public LocationResponse[] newArray(int size) 
		{
			return new LocationResponse[size];
		}
	};
	
	private LocationResponse(Parcel in)
	{
		// Java evaluates arguments left to right, so type is read before the record id, matching
		// the first two writes in writeToParcel.
		super(in.readString(), in.readString());
		name = in.readString();
		shortName = (String)in.readValue(String.class.getClassLoader());
		isoPosition = (IsoPosition)in.readValue(IsoPosition.class.getClassLoader());
		geoRadius = in.readInt();
		needsScan = (in.readInt() == 1);
		needsSpace = (in.readInt() == 1);
		address = (String)in.readValue(String.class.getClassLoader());
		city = (String)in.readValue(String.class.getClassLoader());
		state = (String)in.readValue(String.class.getClassLoader());
		zip = (String)in.readValue(String.class.getClassLoader());
		provider = (ProviderResponse)in.readValue(ProviderResponse.class.getClassLoader());
		locationCalloutUrl = (String)in.readValue(String.class.getClassLoader());
		locationLogoUrl = (String)in.readValue(String.class.getClassLoader());
		receiptInstructions  = (String)in.readValue(String.class.getClassLoader());
		
		// The count only signals whether a list follows, because readTypedList reads its own
		// length. A count of 0 leaves gates null, so an empty list comes back as null.
		int count = in.readInt();
		
		if (count > 0)
		{
			gates = new ArrayList<GateResponse>(count);
			in.readTypedList(gates, GateResponse.CREATOR);
		}
		
		// Codes other than 0 and 1 leave onGeofenceEnter null, because this constructor sets no
		// default.
		switch (in.readInt())
		{
			case 0: onGeofenceEnter = GeofenceEnterMode.OnGeofenceEnterShowLocationInfo; break;
			case 1: onGeofenceEnter = GeofenceEnterMode.OnGeofenceEnterShowScan; break;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the Parcel constructor field for field.
		out.writeString(getType());
		out.writeString(getRecordId());
		out.writeString(name);
		out.writeValue(shortName);
		out.writeValue(isoPosition);
		out.writeInt(geoRadius);
		out.writeInt(needsScan ? 1 : 0);
		out.writeInt(needsSpace ? 1 : 0);
		out.writeValue(address);
		out.writeValue(city);
		out.writeValue(state);
		out.writeValue(zip);
		out.writeValue(provider);
		out.writeValue(locationCalloutUrl);
		out.writeValue(locationLogoUrl);
		out.writeValue(receiptInstructions);

		// A null list and an empty list are both written as a single 0.
		if (gates == null || gates.isEmpty())
		{
			out.writeInt(0);
		}
		else
		{
			out.writeInt(gates.size());
			out.writeTypedList(gates);
		}

		// The numeric code written here is decoded by the switch in the Parcel constructor.
		out.writeInt(onGeofenceEnter.getValue());
	}

	/**
	 * The codes 0 and 1 are the Parcel encoding of each mode, so changing them breaks reading
	 * between writer and reader.
	 */
	public enum GeofenceEnterMode
	{
		OnGeofenceEnterShowLocationInfo(0),
		OnGeofenceEnterShowScan(1);
		
		private int mValue;
		
		private GeofenceEnterMode(int value)
		{
			mValue = value;
		}
		
		int getValue()
		{
			return mValue;
		}
	}
}
