package com.welredor.qp.transport;

import android.util.Log;

import com.welredor.qp.vehicle.Vehicle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's account with its vehicles and cards; the lists are dropped by compact once
 * they have been handed on.
 */
public class AccountInfoResponse
    extends BaseRecordResponse
{
	private String firstName;
	private String lastName;
	private ArrayList<Vehicle> vehicles;
	private ArrayList<PaymentMethodResponse> cards;

	/**
	 * Missing "vehicles" or "cards" give empty lists. The lists are null only after compact.
	 */
	public AccountInfoResponse(JSONObject object)
		throws JSONException
	{
		super(object);
		try
		{
			// A missing name becomes an empty string, not null.
			firstName = object.optString("firstName");
			lastName = object.optString("lastName");
			vehicles = new ArrayList<Vehicle>();
			JSONArray array = object.optJSONArray("vehicles");
			for (int i = 0; array != null && i < array.length(); i++)
			{
				vehicles.add(new Vehicle(array.getJSONObject(i)));
			}
			cards = new ArrayList<PaymentMethodResponse>();
			array = object.optJSONArray("cards");
			for (int i = 0; array != null && i < array.length(); i++)
			{
				cards.add(new PaymentMethodResponse(array.getJSONObject(i)));
			}
		}
		catch (JSONException e)
		{
			// A malformed entry marks the record invalid, and the lists keep the entries read
			// before it.
			Log.w("TouchQP", "Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	/**
	 * Frees the vehicle and card lists, which live on in Vehicles and PaymentMethodManager.
	 */
	public void compact()
	{
		// After this, getVehicles and getCards return null.
		vehicles = null;
		cards = null;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public ArrayList<Vehicle> getVehicles()
	{
		return vehicles;
	}

	public ArrayList<PaymentMethodResponse> getCards()
	{
		return cards;
	}
}
