/*
 * Builds the list of lots from the server's "locations" array, keeping only entries whose
 * LocationResponse reports valid. The empty constructor gives an empty, valid list with type
 * "locationList".
 */
package com.welredor.qp.transport;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lots the server knows, {"type": "locationList", "locations": [...]}; invalid locations are
 * left out.
 */
public class LocationList
    extends BaseResourceResponse
{
	private ArrayList<LocationResponse> locations = new ArrayList<LocationResponse>();

	public LocationList()
	{
		super("locationList");
	}

	public LocationList(JSONObject object)
		throws JSONException
	{
		super(object);
		try
		{
			// A missing array or a non-object entry throws; entries added before that point stay
			// in the list while the whole list is marked invalid.
			JSONArray array = object.getJSONArray("locations");
			for (int i = 0; i < array.length(); i++)
			{
				LocationResponse location = new LocationResponse(array.getJSONObject(i));
				if (location.isValid())
				{
					locations.add(location);
				}
			}
		}
		catch (JSONException e)
		{
			Log.w("TouchQP", "Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	public ArrayList<LocationResponse> getLocations()
	{
		return locations;
	}
}
