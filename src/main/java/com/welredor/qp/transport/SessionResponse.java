/*
 * Parses one parking session out of a server JSON object and lets it travel between Android
 * components as a Parcelable. The JSON constructor and the Parcel constructor fill the same
 * fields, and writeToParcel must write them in exactly the order the Parcel constructor reads them
 * back. getSessionState and getSecondsLeft work from the effective start and stop dates, which
 * prefer the session's own dates over the authorised ones, and compare them with the current clock
 * on every call.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.welredor.facility.Debug;
import com.welredor.qp.vehicle.Vehicle;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionResponse extends BaseRecordResponse implements
		android.os.Parcelable {
	private Date startDate;
	private Date stopDate;
	private String passCode;
	private String currentCharge;
	private boolean needsCheckout;
	private Date authStartDate;
	private Date authStopDate;
	private Vehicle vehicle;
	private ArrayList<String> messages;
	private LocationInfoResponse locationInfo;
	private AttendantCodeResponse attendantCode;
	private RateResponse effectiveRate;
	private Date pickupDate;

	/**
	 * Both "startDate" and "vehicle" are read with required getters, so if either is missing a
	 * JSONException is thrown; the catch logs it and sets the inherited isValid to false. Fields
	 * after the failing step keep their defaults (null or false). A ParseException is not caught
	 * here and reaches the caller.
	 */
	public SessionResponse(JSONObject json) throws JSONException, ParseException {
		super(json);

		try {
			startDate = parseDate(json.getString("startDate"));
			stopDate = parseDate(json.optString("stopDate"));
			// optString with a null fallback leaves passCode null when the key is absent, while
			// currentCharge below falls back to an empty string.
			passCode = json.optString("passCode", null);
			authStartDate = json.has("authStartDate") ? parseDate(json
					.getString("authStartDate")) : null;
			authStopDate = json.has("authStopDate") ? parseDate(json
					.getString("authStopDate")) : null;
			needsCheckout = parseBoolean(json.optString("needsCheckout"));
			currentCharge = json.optString("currentCharge");
			vehicle = new Vehicle(json.getJSONObject("vehicle"));
			if (json.has("locationInfo")) {
				locationInfo = new LocationInfoResponse(
						json.getJSONObject("locationInfo"));
			}

			// messages stays null when the key is absent, not an empty list.
			JSONArray messageArray = json.optJSONArray("messages");
			if (messageArray != null) {
				messages = new ArrayList<String>(messageArray.length());
				for (int i = 0; i < messageArray.length(); i++) {
					String message = messageArray.getString(i);
					messages.add(message);
				}
			}

			if (json.has("attendantCode")) {
				attendantCode = new AttendantCodeResponse(
						json.getJSONObject("attendantCode"));
			}

			JSONObject rate = json.optJSONObject("effectiveRate");
			if (rate != null) {
				effectiveRate = new RateResponse(rate);
			}

			pickupDate = json.has("pickupTime") ? parseDate(json
					.getString("pickupTime")) : null;
		} catch (JSONException e) {
			Log.w("TouchQP", "Malformed response: " + json.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	/**
	 * Seconds are worked out by integer division, which truncates toward zero. For example, a stop
	 * date 500 ms ahead gives (500)/1000 = 0, so the session already counts as past. A start 10 s
	 * ahead gives 10 and counts as future.
	 */
	public SessionState getSessionState() {
		Date now = new Date();

		Date effectiveStartDate = getEffectiveStartDate();
		Date effectiveStopDate = getEffectiveStopDate();

		// A null effective start date is not checked for here.
		long secondsUntilStart = (effectiveStartDate.getTime() - now.getTime()) / 1000;

		// If there is no stop date, then consider some time in the future
		long secondsUntilEnd = 1;

		if (effectiveStopDate != null) {
			secondsUntilEnd = (effectiveStopDate.getTime() - now.getTime()) / 1000;
		}

		SessionState state;
		if (secondsUntilStart > 0) {
			Debug.DebugLog("getSessionState: now=" + now.getTime()
					+ " effectiveStartDate=" + effectiveStartDate.getTime()
					+ " secondsUntilStart=" + secondsUntilStart);
			state = SessionState.STATE_FUTURE;
		} else if (secondsUntilEnd <= 0) {
			state = SessionState.STATE_PAST;
		} else {
			state = SessionState.STATE_PRESENT;
		}

		return state;
	}

	/**
	 * Returns -1 when there is no effective stop date. Before the start it returns the whole
	 * length; for example, a start at 10:00, a stop at 11:00 and now 09:00 give 3600. Once
	 * started, it returns the seconds until the stop, and 0 after it.
	 */
	public int getSecondsLeft() {
		int secondsLeft = -1;

		Date now = new Date();

		Date effectiveStartDate = getEffectiveStartDate();
		Date effectiveStopDate = getEffectiveStopDate();

		if (effectiveStopDate != null) {
			secondsLeft = (int) ((effectiveStopDate.getTime() - effectiveStartDate
					.getTime()) / 1000);

			int secondsUntilStart = (int) ((effectiveStartDate.getTime() - now
					.getTime()) / 1000);
			int secondsUntilEnd = (int) ((effectiveStopDate.getTime() - now
					.getTime()) / 1000);
			if (secondsUntilStart <= 0) {
				if (secondsUntilEnd > 0) {
					secondsLeft = secondsUntilEnd;
				} else if (secondsUntilEnd <= 0) {
					secondsLeft = 0;
				}
			}
		}

		return secondsLeft;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getStopDate() {
		return stopDate;
	}

	public String getPassCode() {
		return passCode;
	}

	public Date getAuthStartDate() {
		return authStartDate;
	}

	public Date getAuthStopDate() {
		return authStopDate;
	}

	public Date getPickupDate() {
		return pickupDate;
	}

	/**
	 * An explicit session date wins; the authorised date is used only when it is null.
	 */
	public Date getEffectiveStartDate() {
		return startDate != null ? startDate : authStartDate;
	}

	public Date getEffectiveStopDate() {
		return stopDate != null ? stopDate : authStopDate;
	}

	public boolean needsCheckout() {
		return needsCheckout;
	}

	public String getCurrentCharge() {
		return currentCharge;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public AttendantCodeResponse getAttendantCode() {
		return attendantCode;
	}

	public RateResponse getEffectiveRate() {
		return effectiveRate;
	}

	public LocationInfoResponse getLocationInfo() {
		return locationInfo;
	}

	public ArrayList<String> getMessages() {
		return messages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A stored 0 stands for null, matching writeDateToParcel, so a Date at epoch 0 comes back as
	 * null.
	 */
	private Date readDateFromParcel(android.os.Parcel in) {
		long l = in.readLong();
		return l == 0 ? null : new Date(l);
	}

	private void writeDateToParcel(android.os.Parcel out, Date date) {
		out.writeLong(date == null ? 0 : date.getTime());
	}

	/**
	 * The order of writes here is the contract with the private Parcel constructor. Adding,
	 * removing or reordering a field on only one side shifts every later read.
	 */
	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		out.writeString(getType());
		out.writeString(getRecordId());
		writeDateToParcel(out, startDate);
		writeDateToParcel(out, stopDate);
		out.writeValue(passCode);
		writeDateToParcel(out, authStartDate);
		writeDateToParcel(out, authStopDate);
		out.writeInt(needsCheckout ? 1 : 0);
		out.writeValue(currentCharge);
		out.writeValue(vehicle);
		out.writeValue(attendantCode);
		out.writeValue(locationInfo);
		out.writeValue(effectiveRate);
		out.writeList(messages);
		writeDateToParcel(out, pickupDate);
	}

	public static final Parcelable.Creator<SessionResponse> CREATOR = new Parcelable.Creator<SessionResponse>() {
		public SessionResponse createFromParcel(Parcel in) {
			return new SessionResponse(in);
		}

		public SessionResponse[] newArray(int size) {
			return new SessionResponse[size];
		}
	};

	/**
	 * Reads type and record id first, in the order writeToParcel wrote them, then each field in
	 * turn.
	 */
	private SessionResponse(Parcel in) {
		super(in.readString(), in.readString());
		startDate = readDateFromParcel(in);
		stopDate = readDateFromParcel(in);
		passCode = (String) in.readValue(String.class.getClassLoader());
		authStartDate = readDateFromParcel(in);
		authStopDate = readDateFromParcel(in);
		needsCheckout = in.readInt() == 1;
		currentCharge = (String) in.readValue(String.class.getClassLoader());
		vehicle = (Vehicle) in.readValue(Vehicle.class.getClassLoader());
		attendantCode = (AttendantCodeResponse) in
				.readValue(AttendantCodeResponse.class.getClassLoader());
		locationInfo = (LocationInfoResponse) in
				.readValue(LocationInfoResponse.class.getClassLoader());
		effectiveRate = (RateResponse) in.readValue(RateResponse.class
				.getClassLoader());
		messages = in.readArrayList(String.class.getClassLoader());
		pickupDate = readDateFromParcel(in);
	}

	public enum SessionState {
		STATE_FUTURE(0), STATE_PRESENT(1), STATE_PAST(2);

		/**
		 * Maps 0, 1 and 2 to the states holding those values; any other number throws
		 * IllegalArgumentException.
		 */
		public static SessionState valueOf(int i) {
			SessionState sessionState;
			switch (i) {
			case 0:
				sessionState = STATE_FUTURE;
				break;
			case 1:
				sessionState = STATE_PRESENT;
				break;
			case 2:
				sessionState = STATE_PAST;
				break;
			default:
				throw new IllegalArgumentException();

			}
			return sessionState;
		}

		int value;

		SessionState(int v) {
			value = v;
		}
	}
}
