/*
 * Runs the main map screen: a SupportMapFragment is placed inside this view, and one marker per
 * lot from qpApp.getLocations() is added, with mMarkerLots mapping each marker back to its lot for
 * callouts, analytics and centring. A lot can be chosen by an NFC tag (from arguments or
 * handleNfcLocation), by a QR scan result, or by a geofence check on resume. showParsedLocation
 * centres it and, given a matching exit gate and the user's session at that lot, starts
 * ConfirmPaymentActivity. Two one-shot flags suppress the geofence launch and the sessions panel
 * for the next onResume only. The notification line follows the lot list and login state and is
 * refreshed after each web-services result.
 */
package com.welredor.qp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.facility.Debug;
import com.welredor.facility.MixpanelHelper;
import com.welredor.facility.OpenQRScanner;
import com.welredor.helpers.ParsedLocation;
import com.welredor.qp.remote.WebServices;
import com.welredor.qp.service.SessionsService;
import com.welredor.qp.transport.GateResponse;
import com.welredor.qp.transport.LocationResponse;
import com.welredor.qp.transport.SessionResponse;
import com.welredor.ui.LotMapInfoWindow;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: title bar, a line saying why nothing can be paid yet, and the map of lots.
 */
public class PayMapFragment extends Fragment implements WebServices.WebServicesTaskHandler {

    interface Callbacks extends MainCallbacks {
    }

    /**
     * Request codes are local to this fragment's startActivityForResult calls; MainActivity's own
     * codes are used for checkout.
     */
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_MAP_PREFERENCES = 2;
    /**
     * Camera zoom level used when a lot is centred.
     */
    private static final float LOT_ZOOM = 16;

    private Callbacks mCallbacks;
    private MixpanelAPI mMixpanel;
    private GoogleMap mMap;
    /**
     * Rebuilt from scratch by addLotsToMap. showLot scans its entries comparing lots by reference,
     * not by value.
     */
    private final Map<Marker, LocationResponse> mMarkerLots = new HashMap<Marker, LocationResponse>();
    private TextView mNotification;
    // A lot named by an NFC tag, shown once the map and the lots are there
    private ParsedLocation mNfcLocation;
    /**
     * Set by an NFC lot, an activity result or disableAutoLaunchOnNextResume; cleared at the end
     * of each onResume, so it affects a single resume.
     */
    private boolean mDisableAutoLaunch;
    private boolean mDisableShowSessions;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (Callbacks) activity;
        mMixpanel = MixpanelAPI.getInstance(activity, "YOUR_MIXPANEL_TOKEN");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. A fragment re-created from saved state skips the arguments, and
        // with an NFC lot given, the geofence launch is skipped on the first resume so it does not
        // override the tagged lot.
        if ((savedInstanceState == null) && (getArguments() != null)) {
            mNfcLocation = getArguments().getParcelable("nfcLocation");
            mDisableAutoLaunch = (mNfcLocation != null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pay_map, container, false);
        view.findViewById(R.id.paymap_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallbacks.toggleLeftMenu();
            }
        });
        view.findViewById(R.id.paymap_right).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallbacks.toggleRightMenu();
            }
        });
        view.findViewById(R.id.paymap_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openScanner();
            }
        });
        view.findViewById(R.id.paymap_preferences).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallbacks.startingActivityForResult();
                // Started from the fragment so onActivityResult here receives
                // REQUEST_MAP_PREFERENCES, which sets both one-shot flags.
                startActivityForResult(new Intent(getActivity(), MapPreferencesActivity.class), REQUEST_MAP_PREFERENCES);
            }
        });
        mNotification = (TextView) view.findViewById(R.id.paymap_notification);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map fragment lives in the activity's manager, inside this view. One left from an
        // earlier view of this screen (back stack, restored state) is replaced.
        FragmentManager mgr = getFragmentManager();
        FragmentTransaction transaction = mgr.beginTransaction();
        Fragment oldMap = mgr.findFragmentById(R.id.paymap_map);
        if (oldMap != null) {
            transaction.remove(oldMap);
        }
        SupportMapFragment mapFragment = new SupportMapFragment();
        transaction.add(R.id.paymap_map, mapFragment);
        transaction.commitAllowingStateLoss();

        // The listeners below read mMarkerLots at event time, so markers added later by
        // addLotsToMap are covered.
        mMap = mapFragment.getMap();
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            public View getInfoWindow(Marker marker) {
                LocationResponse lot = mMarkerLots.get(marker);
                // Returning null from getInfoWindow makes the map ask getInfoContents, and a null
                // there too gives the map's default window for markers that are not lots.
                return (lot == null) ? null : new LotMapInfoWindow(getActivity(), lot);
            }

            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                LocationResponse lot = mMarkerLots.get(marker);
                if (lot != null) {
                    MixpanelHelper.postEventMapFlagSelected(mMixpanel, lot.getName(), lot.getRecordId(), lot.getCity(), lot.getState(), lot.getProviderRecordId(), lot.getProviderName());
                }
                // the map then shows the callout
                return false;
            }
        });
        // Markers are added now that mMap exists; this also shows any NFC lot waiting from
        // onCreate.
        addLotsToMap();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these null, addLotsToMap, updateNotifications and showNfcLocation do nothing while
        // there is no view.
        mMap = null;
        mNotification = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read on every resume, so changes made in MapPreferencesActivity apply when it returns.
        mMap.setMapType(prefs.getBoolean(MapPreferencesActivity.SATELLITE, false) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
        mMap.setTrafficEnabled(prefs.getBoolean(MapPreferencesActivity.TRAFFIC, false));
        updateNotifications();

        // Only the first lot whose geofence holds the position is used; its enter mode chooses
        // between opening the scanner and centring the lot.
        if (!mDisableAutoLaunch) {
            LocationResponse lot = findGeofenceLot();
            if (lot != null) {
                if (lot.getGeofenceEnterMode() == LocationResponse.GeofenceEnterMode.OnGeofenceEnterShowScan) {
                    MixpanelHelper.postEventScanGeo(mMixpanel, lot.getName(), lot.getRecordId(), lot.getCity(), lot.getState(), lot.getProviderRecordId(), lot.getProviderName());
                    openScanner();
                }
                else {
                    MixpanelHelper.postEventLocationByProximity(mMixpanel, lot.getName(), lot.getRecordId(), lot.getCity(), lot.getState(), lot.getProviderRecordId(), lot.getProviderName());
                    showLot(lot);
                }
            }
        }
        // Opens the sessions panel only when logged in with at least one session and not
        // suppressed.
        if (!mDisableShowSessions && MainActivity.isLoggedIn() && (SessionsService.getSessions().size() > 0)) {
            mCallbacks.showSessions(false);
        }
        // Both flags reset here, so each disable call or activity result suppresses one resume
        // only.
        mDisableAutoLaunch = false;
        mDisableShowSessions = false;
    }

    public void disableAutoLaunchOnNextResume() {
        mDisableAutoLaunch = true;
    }

    public void disableShowSessionsOnNextResume() {
        mDisableShowSessions = true;
    }

    /**
     * A marker per known lot; its callout is the lot's LotMapInfoWindow.
     */
    public void addLotsToMap() {
        // Safe to call before the view exists or after it is destroyed; lots loaded then are added
        // on the next onActivityCreated.
        if (mMap == null) {
            return;
        }
        // Clearing the map and the map-to-lot table together keeps them matched, so no stale
        // marker points to an old lot.
        mMap.clear();
        mMarkerLots.clear();
        for (LocationResponse lot : qpApp.getLocations()) {
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lot.getLatitude(), lot.getLongitude()))
                    .title(lot.getName()));
            mMarkerLots.put(marker, lot);
        }
        updateNotifications();
        // A pending NFC lot is shown once both the map and at least one lot exist.
        showNfcLocation();
    }

    /**
     * Says why nothing can be paid yet: no lots loaded, or not logged in (a tap opens the welcome
     * screen). Hidden otherwise.
     */
    public void updateNotifications() {
        if (mNotification == null) {
            return;
        }
        // Visibility and listener are reset on every call, so a tap listener from an earlier
        // not-logged-in state does not remain once lots are missing or the user has logged in.
        mNotification.setVisibility(View.VISIBLE);
        mNotification.setOnClickListener(null);
        // No lots takes precedence: with zero lots and no login, only map_no_lots is shown and
        // tapping does nothing.
        if (qpApp.getLocations().size() == 0) {
            mNotification.setText(R.string.map_no_lots);
        }
        else if (!MainActivity.isLoggedIn()) {
            mNotification.setText(R.string.map_not_logged_in);
            mNotification.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mCallbacks.setScreen(MainActivity.Screen.SCREEN_WELCOME, true, null);
                }
            });
        }
        else {
            mNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the flag so the next resume does not launch from the geofence over the tagged lot; if
     * the map or the lots are not there yet, the location stays pending until addLotsToMap.
     */
    public void handleNfcLocation(ParsedLocation location) {
        mNfcLocation = location;
        mDisableAutoLaunch = true;
        showNfcLocation();
    }

    public void handleWebServicesTaskResult(WebServices.HttpResult result) {
        // a log-in or a refresh may change what the notification says
        updateNotifications();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Debug.isDebugBuild()) Debug.Logd("PayMapFragment.onActivityResult request=" + requestCode + " result=" + resultCode);
        // back from the scanner or the preferences: don't launch again on this resume
        mDisableAutoLaunch = true;
        mDisableShowSessions = true;
        // A cancelled scan only sets the flags above; a successful one parses the scanned text as
        // a location.
        if ((requestCode == REQUEST_SCAN) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            String code = data.getStringExtra("SCAN_RESULT");
            MixpanelHelper.postEventScanned(mMixpanel, code);
            showParsedLocation(new ParsedLocation(code));
        }
    }

    private void openScanner() {
        MixpanelHelper.postEventScanMode(mMixpanel);
        mCallbacks.startingActivityForResult();
        // Opened for this fragment with REQUEST_SCAN so the result comes back to onActivityResult
        // here.
        OpenQRScanner.openBarcodeScannerIntentForFragment(getActivity(), this, REQUEST_SCAN);
    }

    private void showNfcLocation() {
        // mNfcLocation is cleared before it is shown, so a tag is handled only once, even when its
        // lot turns out to be unknown.
        if ((mNfcLocation != null) && (mMap != null) && (qpApp.getLocations().size() > 0)) {
            ParsedLocation location = mNfcLocation;
            mNfcLocation = null;
            LocationResponse lot = showParsedLocation(location);
            if (lot != null) {
                MixpanelHelper.postEventLocationByNfc(mMixpanel, lot.getName(), lot.getRecordId(), lot.getCity(), lot.getState(), lot.getProviderRecordId(), lot.getProviderName());
            }
        }
    }

    /**
     * Centres the named lot with its callout. A named exit gate of that lot, with the user's
     * session there, opens pay-and-exit. Returns the lot, or null when it is unknown.
     */
    private LocationResponse showParsedLocation(ParsedLocation location) {
        // An unknown lot id shows an error with the scanned or tagged URL and returns null, so no
        // NFC event is posted.
        LocationResponse lot = qpApp.getLocation(location.getLocationId());
        if (lot == null) {
            mCallbacks.postErrorDialogMessage("UnknownLot", getString(R.string.map_unknown_lot, location.getUrl()));
            return null;
        }
        showLot(lot);

        GateResponse exitGate = null;
        // Only exit gates match; if several share the id, the last one in the list wins.
        if ((location.getGateId() != null) && (lot.getGates() != null)) {
            for (GateResponse gate : lot.getGates()) {
                if (gate.isGateExit() && location.getGateId().equals(gate.getRecordId())) {
                    exitGate = gate;
                }
            }
        }
        SessionResponse lotSession = null;
        if (MainActivity.isLoggedIn()) {
            // The last session in the list at this lot wins; when logged out no session is looked
            // for, so no payment is started.
            for (SessionResponse session : SessionsService.getSessions()) {
                if (lot.getRecordId().equals(session.getLocationInfo().getLocation().getRecordId())) {
                    lotSession = session;
                }
            }
        }
        // Both are needed; otherwise the lot is only centred with its callout.
        if ((exitGate != null) && (lotSession != null)) {
            MixpanelHelper.postEventScanGateExit(mMixpanel, lot.getCity(), lot.getState(), lot.getProviderRecordId(), lot.getProviderName());
            Intent intent = new Intent(getActivity(), ConfirmPaymentActivity.class);
            intent.putExtra(ConfirmPaymentActivity.EXTRA_SESSION, lotSession);
            intent.putExtra(ConfirmPaymentActivity.EXTRA_GATE_RESPONSE, exitGate);
            mCallbacks.startingActivityForResult();
            // from the activity, so that MainActivity sees the checkout result
            getActivity().startActivityForResult(intent, MainActivity.REQUEST_CHECKOUT);
        }
        // The lot is returned even when a payment screen was started.
        return lot;
    }

    private void showLot(LocationResponse lot) {
        // Matched by reference, so the lot must be the same object that was used when the markers
        // were built.
        for (Map.Entry<Marker, LocationResponse> entry : mMarkerLots.entrySet()) {
            if (entry.getValue() == lot) {
                // Animates to the marker at zoom 16 and opens its callout.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(entry.getKey().getPosition(), LOT_ZOOM));
                entry.getKey().showInfoWindow();
            }
        }
    }

    /**
     * The lot whose geofence (geo point and radius) holds the last known position, or null.
     */
    private LocationResponse findGeofenceLot() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Uses cached fixes only, no new fix is requested: GPS first, then network, and null when
        // neither has one.
        Location here = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (here == null) {
            here = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (here != null) {
            float[] distance = new float[1];
            // Lots are checked in list order and the first inside its radius wins, even if a later
            // one is nearer. distanceBetween gives metres, so 120 m to a lot with radius 150 is a
            // match.
            for (LocationResponse lot : qpApp.getLocations()) {
                Location.distanceBetween(here.getLatitude(), here.getLongitude(), lot.getLatitude(), lot.getLongitude(), distance);
                if (distance[0] <= lot.getGeoRadius()) {
                    return lot;
                }
            }
        }
        return null;
    }
}
