/*
 * Sends app analytics to Mixpanel through static methods, and holds no Mixpanel state of its own.
 * Two methods, setConstantProperties and geoCoordChanged, register super properties, which
 * Mixpanel attaches to every event tracked after them. The postEvent methods build a JSONObject
 * keyed by the PARAM constants and pass it to track under one of the EVENT names, or pass null
 * when the event carries no properties. Two of them also update the Mixpanel People profile,
 * identifying it by an email or user name before setting fields. getLastKnownLocation works apart
 * from Mixpanel and turns Android's cached location into a "lat,lng" string.
 */
package com.welredor.facility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelHelper {
	/**
	 * Values passed to postEventMapTrackingMode, where the constant's name, such as
	 * TRACKING_FOLLOW, becomes the mode property; renaming a constant changes the value recorded.
	 */
	public enum MapTrackingMode {
		TRACKING_NONE,
		TRACKING_FOLLOW,
		TRACKING_FOLLOW_WITH_HEADING,
	}
	
	/**
	 * Event names given as the first argument of track. Editing a string value changes the name
	 * Mixpanel records for every later occurrence of that event, while the Java constant names are
	 * only local labels.
	 */
	private static final String EVENT_INIT = "startup";
	private static final String EVENT_REGISTER_START = "registration_start";
	private static final String EVENT_REGISTER_COMPLETE = "registration_complete";
	private static final String EVENT_LOGIN = "login";
	private static final String EVENT_LOGOUT = "logout";
	private static final String EVENT_CREDENTIALS_STORED = "credentials_stored";
	private static final String EVENT_CREDENTIALS_REMOVED = "credentials_removed";
	private static final String EVENT_SCAN_MODE = "scan_mode";
	private static final String EVENT_MAP_FLAG_SELECTED = "map_selection";
	private static final String EVENT_SCANNED = "scanned";
	private static final String EVENT_SCAN_GATE_ENTRY = "scan_gate_entry";
	private static final String EVENT_SCAN_GATE_EXIT = "scan_gate_exit";
	private static final String EVENT_LOC_INFO_SCAN = "loc_info_scan";
	private static final String EVENT_SCAN_GEO = "scan_geo";
	private static final String EVENT_LOC_INFO = "loc_info";
	private static final String EVENT_SESSION_START = "session_start";
	private static final String EVENT_CHANGE_VEHICLE = "change_vehicle";
	private static final String EVENT_LOC_CANCEL = "loc_info_cancel";
	private static final String EVENT_GEO_LOC_DETAILS = "loc_info_geo";
	private static final String EVENT_PIN_LOC_DETAILS = "loc_info_pin";
	private static final String EVENT_NFC_LOC_DETAILS = "loc_info_nfc";
	private static final String EVENT_EXTEND_SELECTED = "session_extend_button";
	private static final String EVENT_EXTEND_SESSION = "session_extend";
	private static final String EVENT_EXTEND_CANCEL = "loc_info_cancel_extend";
	private static final String EVENT_CHECKOUT_BUTTON = "session_checkout_button";
	private static final String EVENT_PAY_AND_EXIT = "session_checkout";
	private static final String EVENT_CHECKOUT_CANCEL = "checkout_cancel";
	private static final String EVENT_SUMMON = "summon";
	private static final String EVENT_MANUAL_CHECKOUT = "manual_checkout";
	private static final String EVENT_API_ERROR = "api_error";
	private static final String EVENT_CHECKOUT = "checkout";
	private static final String EVENT_MAP_TRACKING_MODE = "user_tracking_mode";
	private static final String EVENT_API_CALL = "api_call";
	private static final String EVENT_SHOW_RECEIPT = "show_receipt";
	
	/**
	 * Property keys used in event payloads and super properties. Many events share the same
	 * location and operator keys, so one key names the same field across all of them.
	 */
	private static final String PARAM_APP_NAME = "appName";
	private static final String PARAM_TENANT = "apiKey";
	private static final String PARAM_BASE_URL = "baseURL";
	private static final String PARAM_GEO_COORD = "geo_coord";
	private static final String PARAM_LOCATION_NAME = "loc_name";
	private static final String PARAM_LOCATION_ID = "loc_rec_id";
	private static final String PARAM_BASE_CHARGE = "base_charge";
	private static final String PARAM_CONV_CHARGE = "conv_charge";
	private static final String PARAM_QR_CODE = "content_string";
	private static final String PARAM_AMOUNT_BASE = "amount_base";
	private static final String PARAM_TOTAL_CHARGE = "total_charge";
	private static final String PARAM_CITY = "loc_city";
	private static final String PARAM_STATE = "loc_state";
	private static final String PARAM_OPERATOR_ID = "operator_rec_id";
	private static final String PARAM_OPERATOR_NAME = "operator_name";
	private static final String PARAM_WORKER = "worker";
	private static final String PARAM_DOMAIN = "domain";
	private static final String PARAM_ERROR_CODE = "code";
	private static final String PARAM_TRACKING_MODE = "mode";
	private static final String PARAM_URL = "url";
	
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
	
	/**
	 * Registers tenant, base URL and app name as super properties, so Mixpanel adds them to every
	 * event tracked afterwards; call it before the first postEvent method if startup events should
	 * carry them.
	 */
	public static void setConstantProperties(final MixpanelAPI mp,
			final String tenant, final String baseUrl, final String appName) {
		final JSONObject args = new JSONObject();
		
		// The register call sits inside the try, so if any put fails nothing is registered at all.
		// JSONObject.put with a String value throws only for a null key, and these keys are
		// constants.
		try {
			args.put(PARAM_TENANT, tenant);
			args.put(PARAM_BASE_URL, baseUrl);
			args.put(PARAM_APP_NAME, appName);
			mp.registerSuperProperties(args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Events without properties pass null to track instead of an empty JSONObject.
	 */
	public static void postEventInit(final MixpanelAPI mp) {
		mp.track(EVENT_INIT, null);
	}
	
	public static void postEventRegisterStart(final MixpanelAPI mp) {
		mp.track(EVENT_REGISTER_START, null);
	}
	
	/**
	 * Ties the People profile to the email, fills the reserved fields $email, $username, $first,
	 * $last and $created, and only then tracks registration_complete.
	 */
	public static void postEventRegisterComplete(final MixpanelAPI mp,
			final String firstName, final String lastName, final String email) {
		MixpanelAPI.People people = mp.getPeople();
		// identify comes first so that the set calls below update the profile keyed by this email.
		people.identify(email);
		people.set("$email", email);
		people.set("$username", email);
		people.set("$first", firstName);
		people.set("$last", lastName);
		// Built on each call and without a zone suffix, so $created holds device local time to the
		// second; Locale.US keeps the digits ASCII whatever the device locale is.
		final DateFormat MP_PEOPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		people.set("$created", MP_PEOPLE_DATE_FORMAT.format(new Date()));
		mp.track(EVENT_REGISTER_COMPLETE, null);
	}
	
	/**
	 * Registers geo_coord as a super property, so each event tracked after this call carries the
	 * latest coordinate string until the method is called again with a new value.
	 */
	public static void geoCoordChanged(final MixpanelAPI mp,
			final String geoCoord) {
		final JSONObject args = new JSONObject();

		try {
			args.put(PARAM_GEO_COORD, geoCoord);
			mp.registerSuperProperties(args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void postEventLogin(final MixpanelAPI mp) {
		mp.track(EVENT_LOGIN, null);
	}
	
	public static void postEventLogout(final MixpanelAPI mp) {
		mp.track(EVENT_LOGOUT, null);
	}
	
	public static void postEventCredentialsStored(final MixpanelAPI mp,
			final String userName) {
		// Tracks credentials_stored before touching the profile, then identifies the People
		// profile by userName and writes that same value into both $email and $username.
		mp.track(EVENT_CREDENTIALS_STORED, null);
		MixpanelAPI.People people = mp.getPeople();
		people.identify(userName);
		people.set("$email", userName);
		people.set("$username", userName);
	}
	
	public static void postEventCredentialsRemoved(final MixpanelAPI mp) {
		mp.track(EVENT_CREDENTIALS_REMOVED, null);
	}
	
	public static void postEventScanMode(final MixpanelAPI mp) {
		mp.track(EVENT_SCAN_MODE, null);
	}
	
	/**
	 * Builds the six-key location and operator payload. The scan, loc_info, location, extend,
	 * checkout-button, cancel and summon methods below repeat the same layout, so a new field must
	 * be added to each of them.
	 */
	public static void postEventMapFlagSelected(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// track sits outside the try, so the event is still sent if building args throws, carrying
		// only the keys added before the failure.
		mp.track(EVENT_MAP_FLAG_SELECTED, args);
	}
	
	public static void postEventScanned(final MixpanelAPI mp,
			final String qrCode) {
		final JSONObject args = new JSONObject();
		
		try {
			// The scanned content goes out unchanged under content_string.
			args.put(PARAM_QR_CODE, qrCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_SCANNED, args);
	}
	
	/**
	 * Unlike its siblings, this method puts city, state and the operator fields only when they are
	 * non-null, so an absent value leaves its key out of the payload; the location name is put in
	 * every case.
	 */
	public static void postEventScanGateEntry(final MixpanelAPI mp,
			final String locationName, final String city, final String state,
			final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			if (city != null) {
				args.put(PARAM_CITY, city);
			}
			if (state != null) {
				args.put(PARAM_STATE, state);
			}
			if (operatorId != null) {
				args.put(PARAM_OPERATOR_ID, operatorId);
			}
			if (operatorName != null) {
				args.put(PARAM_OPERATOR_NAME, operatorName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_SCAN_GATE_ENTRY, args);
	}

	/**
	 * The exit scan carries city, state and operator fields but no location name or id.
	 */
	public static void postEventScanGateExit(final MixpanelAPI mp,
			final String city, final String state,
			final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_SCAN_GATE_EXIT, args);
	}

	public static void postEventLocInfoScan(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_LOC_INFO_SCAN, args);
	}
	
	/**
	 * Same six fields as postEventLocInfoScan; the two methods differ only in event name, scan_geo
	 * versus loc_info_scan.
	 */
	public static void postEventScanGeo(final MixpanelAPI mp,
			final String locationName, final String locationId,
			final String city, final String state,
			final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_SCAN_GEO, args);
	}

	/**
	 * Tracks loc_info with the standard six-field payload.
	 */
	public static void postEventLocInfoView(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_LOC_INFO, args);
	}
	
	/**
	 * Null amounts become empty strings before they are put, so base_charge and conv_charge are
	 * present in every payload; the other six fields are put exactly as given.
	 */
	public static void postEventSessionStart(final MixpanelAPI mp,
			final String locationName, final String locationId, String baseAmount,
			String convenienceCharge, final String city, final String state,
			final String operatorId, final String operatorName) {
		// For example, baseAmount null and convenienceCharge "1.50" send base_charge "" and
		// conv_charge "1.50".
		if (baseAmount == null) baseAmount = "";
		if (convenienceCharge == null) convenienceCharge = "";
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_BASE_CHARGE, baseAmount);
			args.put(PARAM_CONV_CHARGE, convenienceCharge);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_SESSION_START, args);
	}
	
	public static void postEventChangeVehicle(final MixpanelAPI mp) {
		mp.track(EVENT_CHANGE_VEHICLE, null);
	}
	
	public static void postEventLocationCancel(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_LOC_CANCEL, args);
	}
	
	/**
	 * Same six fields as the other location events. This method and the two after it differ only
	 * in event name: loc_info_geo, loc_info_pin and loc_info_nfc.
	 */
	public static void postEventLocationByProximity(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_GEO_LOC_DETAILS, args);
	}

	public static void postEventLocationByPin(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_PIN_LOC_DETAILS, args);
	}

	public static void postEventLocationByNfc(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_NFC_LOC_DETAILS, args);
	}
	
	/**
	 * session_extend_button, session_extend and loc_info_cancel_extend all share the six-field
	 * payload and differ only in event name.
	 */
	public static void postEventExtendSelected(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_EXTEND_SELECTED, args);
	}

	public static void postEventExtendSession(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_EXTEND_SESSION, args);
	}

	public static void postEventExtendCancel(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_EXTEND_CANCEL, args);
	}

	/**
	 * The checkout button, checkout cancel and summon methods use the same six-field payload under
	 * their own event names.
	 */
	public static void postEventCheckoutButton(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_CHECKOUT_BUTTON, args);
	}
	
	/**
	 * Reports the base amount under amount_base, not under the base_charge key used by
	 * postEventSessionStart, together with conv_charge and total_charge. All amounts are strings
	 * passed through as given, with no null substitution.
	 */
	public static void postEventSessionCheckout(final MixpanelAPI mp,
			final String locationName, final String locationId,
			final String amountBase, final String convCharges, final String totalCharge,
			final String city, final String state, final String operatorId,
			final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_AMOUNT_BASE, amountBase);
			args.put(PARAM_CONV_CHARGE, convCharges);
			args.put(PARAM_TOTAL_CHARGE, totalCharge);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_PAY_AND_EXIT, args);
	}

	public static void postEventSessionCheckoutCancel(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_CHECKOUT_CANCEL, args);
	}
	
	public static void postEventSessionSummon(final MixpanelAPI mp,
			final String locationName, final String locationId, final String city,
			final String state, final String operatorId, final String operatorName) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_CITY, city);
			args.put(PARAM_STATE, state);
			args.put(PARAM_OPERATOR_ID, operatorId);
			args.put(PARAM_OPERATOR_NAME, operatorName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_SUMMON, args);
	}

	/**
	 * Carries only location and charge fields, with no city, state or operator keys, unlike
	 * postEventSessionCheckout.
	 */
	public static void postEventManualCheckout(final MixpanelAPI mp,
			final String locationName, final String locationId,
			final String amountBase, final String convCharge, final String totalCharge) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
			args.put(PARAM_AMOUNT_BASE, amountBase);
			args.put(PARAM_CONV_CHARGE, convCharge);
			args.put(PARAM_TOTAL_CHARGE, totalCharge);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_MANUAL_CHECKOUT, args);
	}
	
	/**
	 * Records three caller-supplied strings under worker, domain and code, each passed through
	 * unchanged.
	 */
	public static void postEventApiError(final MixpanelAPI mp,
			final String worker, final String domain,
			final String errorCode) {
		final JSONObject args = new JSONObject();
		
		try {
			args.put(PARAM_WORKER, worker);
			args.put(PARAM_DOMAIN, domain);
			args.put(PARAM_ERROR_CODE, errorCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_API_ERROR, args);
	}
	
	public static void postEventMapTrackingMode(final MixpanelAPI mp, MapTrackingMode mode) {
		final JSONObject args = new JSONObject();
		
		try {
			// mode is stored as the enum object; when the payload is serialized it appears as the
			// constant's name string, for example TRACKING_FOLLOW_WITH_HEADING.
			args.put(PARAM_TRACKING_MODE, mode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_MAP_TRACKING_MODE, args);
	}
	
	public static void postEventApiCall(final MixpanelAPI mp,
			final String url) {
		final JSONObject args = new JSONObject();
		
		try {
			// The url string is sent whole, including any query part.
			args.put(PARAM_URL, url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_API_CALL, args);
	}

	public static void postEventShowReceipt(final MixpanelAPI mp,
			final String locationName, final String locationId) {
		final JSONObject args = new JSONObject();
		
		try {
			// Receipt views carry only the location name and id.
			args.put(PARAM_LOCATION_NAME, locationName);
			args.put(PARAM_LOCATION_ID, locationId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mp.track(EVENT_SHOW_RECEIPT, args);
	}

	// Returns "lat,lng" from the last GPS or network fix, or an empty string if none is known
	public static String getLastKnownLocation(Context context) {
		// The empty string is the result when neither provider has a fix, so callers must test for
		// it rather than for null.
		String result = "";
    	LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    	// GPS is asked first, and the network provider is consulted only when GPS has no cached
    	// fix. Both calls read cached fixes and start no new location request. Without location
    	// permission the platform throws SecurityException, which is not caught here.
    	Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	if (location == null) {
    		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	}
		if (location != null) {
			// The doubles are concatenated with Java's default formatting and no rounding, so 51.5
			// and -0.125 give "51.5,-0.125".
			result = location.getLatitude()+","+location.getLongitude();
		}
		return result;
	}
}
