/*
 * Holds one vehicle's description and plate. It is read from and written to the server's JSON form
 * and passed between Android components as a Parcelable.
 */
package com.welredor.qp.vehicle;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's vehicle, {"type": "vehicle", "description": ..., "plate": ...}.
 */
public class Vehicle implements Parcelable {
	private String description;
	private String plate;

	public Vehicle(String description, String plate) {
		this.description = description;
		this.plate = plate;
	}

	public Vehicle(JSONObject object) throws JSONException {
		description = object.optString("description");
		// The plate is required and a missing one throws JSONException, while a missing
		// description becomes "" through optString.
		plate = object.getString("plate");
	}

	public JSONObject toJSON() {
		JSONObject object = new JSONObject();
		try {
			object.put("type", "vehicle");
			// org.json's put with a null value removes the key, so a null description is left out
			// of the JSON.
			object.put("description", description);
			object.put("plate", plate);
		} catch (JSONException e) {
			// put only throws for non-finite numbers, never for strings
			Log.w("TouchQP", "Vehicle.toJSON " + e.getMessage());
		}
		return object;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(description);
		out.writeString(plate);
	}

	public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
		public Vehicle createFromParcel(Parcel in) {
			// Arguments are read left to right, so the description comes first, matching the order
			// in writeToParcel.
			return new Vehicle(in.readString(), in.readString());
		}

		public Vehicle[] newArray(int size) {
			return new Vehicle[size];
		}
	};
}
