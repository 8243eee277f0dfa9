/*
 * Holds a payment card record read from JSON into public fields, with no Parcel support. Only
 * "type" is required, and every other field falls back to an opt default. Card data is not written
 * to the log.
 */
package com.welredor.qp.transport;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodResponse
{
	public String type;
	public String lastFour;
	public String expiration;
	public String cvvCode;
	public String cardHash;
	public String cardReference;
	public String cardScheme;
	public String authTransactionID;
	public String postalCode;
	public String recordID;
	public boolean isExpired;
	public boolean isDefault;

	public PaymentMethodResponse(JSONObject object)
		throws JSONException
	{
		try
		{
			// When "type" is absent nothing below runs, so isExpired keeps Java's false rather
			// than the true default that optBoolean would supply.
			type = object.getString("type");
			lastFour = object.optString("lastFour");
			expiration = object.optString("expiration");
			cvvCode = object.optString("cvvCode");
			cardHash = object.optString("cardHash");
			cardReference = object.optString("cardReference");
			cardScheme = object.optString("scheme");
			authTransactionID = object.optString("authTransactionID");
			postalCode = object.optString("postalCode");
			recordID = object.optString("id");
			// A record without an "expired" key counts as expired, and one without a "default" key
			// counts as not the default.
			isExpired = object.optBoolean("expired", true);
			isDefault = object.optBoolean("default", false);
		}
		catch (JSONException e)
		{
			// the payload holds card data, so it is not logged
			Log.w("TouchQP", "Malformed response");
			e.printStackTrace();
		}
	}
}
