/*
 * Exercises the pay map in MainActivity: marker taps opening a lot's callout, the not-logged-in
 * notice, and lots reached through NFC gate URLs and tags. It also covers QR scanning with
 * ScanCodeActivity, map preferences, and the geofence that opens the scanner. start builds the
 * activity and waits for the lots; when logged in it also runs SessionsService by hand with the
 * log-in's sessions. Most tests judge the outcome by the callout title or by the next activity
 * started for result, taken through nextStarted.
 */
package com.welredor.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welredor.helpers.ParsedLocation;
import com.welredor.qp.service.ServiceConfiguration;
import com.welredor.qp.service.SessionsService;
import com.welredor.qp.transport.GateResponse;
import com.welredor.qp.transport.SessionResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayMapFragmentTest {
    /**
     * Base of the lot URLs: a lot id is appended, followed by gate/ and a gate id for a gate.
     */
    private static final String LOT_URL = "https://qp.example.com/lot/";

    /**
     * Set by start; tests use controller to deliver new intents or to pause and resume, and main
     * for its views.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.resetAll();
    }

    @After
    public void tearDown() {
        TestSupport.dropTasks();
    }

    /** Starts the app and waits for the lots (and, logged in, for the log-in and the sessions service). */
    private void start(boolean loggedIn) {
        if (loggedIn) {
            TestSupport.storeDemoCredentials();
        }
        // An explicit empty Intent, so the activity starts with no nfcLocation or other extra.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main = controller.get();
        TestSupport.idleUntil("lots loaded", new Callable<Boolean>() {
            public Boolean call() {
                return qpApp.getLocations().size() > 0;
            }
        });
        if (loggedIn) {
            // Robolectric runs no services: hand the log-in's sessions to SessionsService
            TestSupport.idleUntil("sessions handed to the service", new Callable<Boolean>() {
                public Boolean call() {
                    Intent service;
                    // Every started service intent is taken from the queue, and only those with
                    // ACTION_PUT_SESSIONS are run; the others are dropped, and the wait ends once
                    // SessionsService holds at least one session.
                    while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                        if (ServiceConfiguration.ACTION_PUT_SESSIONS.equals(service.getAction())) {
                            Robolectric.buildService(SessionsService.class, service).create().startCommand(0, 1);
                        }
                    }
                    return SessionsService.getSessions().size() > 0;
                }
            });
        }
    }

    private String calloutTitle() {
        TextView title = (TextView) main.findViewById(R.id.balloon_item_title);
        // The balloon views are found only while a callout is shown, so null means no callout.
        return (title == null) ? null : title.getText().toString();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    private ShadowActivity.IntentForResult nextStarted(Class<?> expected) {
        // The for-result queue is checked because the map starts these screens for a result; the
        // assertion message tells an empty queue apart from a wrong class.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void lotsOnTheMapShowTheirCalloutOnAMarkerTap() {
        start(false);
        // No callout is shown before any tap.
        assertNull(calloutTitle());
        ArrayList<View> labels = new ArrayList<View>();
        // The marker labels are views inside the map fragment's view, found by their text; tapping
        // the first match opens that lot's callout.
        main.findViewById(R.id.paymap_map).findViewsWithText(labels, "Main Street Garage", View.FIND_VIEWS_WITH_TEXT);
        labels.get(0).performClick();
        assertEquals("Main Street Garage", calloutTitle());
        TextView address = (TextView) main.findViewById(R.id.balloon_item_snippet);
        assertEquals("350 Main Street", address.getText().toString());
    }

    @Test
    public void notLoggedInNotificationOpensTheWelcomeScreen() {
        start(false);
        TextView notification = (TextView) main.findViewById(R.id.paymap_notification);
        assertEquals(View.VISIBLE, notification.getVisibility());
        assertEquals(main.getString(R.string.map_not_logged_in), notification.getText().toString());
        notification.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.Screen.SCREEN_WELCOME.toString()));
    }

    @Test
    public void exitGateUrlOpensPayAndExitForTheSessionAtThatLot() {
        start(true);
        // an entry gate: the lot only
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("nfcLocation", new ParsedLocation(LOT_URL + "101/gate/g1")));
        // An entry gate only shows the lot's callout and starts no activity.
        assertEquals("Main Street Garage", calloutTitle());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        controller.newIntent(new Intent(main, MainActivity.class).putExtra("nfcLocation", new ParsedLocation(LOT_URL + "101/gate/g2")));
        // Gate g2 at the same lot, where session s1 is open from the log-in, starts
        // ConfirmPaymentActivity for REQUEST_CHECKOUT with both the session and the gate response
        // as extras.
        ShadowActivity.IntentForResult started = nextStarted(ConfirmPaymentActivity.class);
        assertEquals(MainActivity.REQUEST_CHECKOUT, started.requestCode);
        SessionResponse session = started.intent.getParcelableExtra(ConfirmPaymentActivity.EXTRA_SESSION);
        GateResponse gate = started.intent.getParcelableExtra(ConfirmPaymentActivity.EXTRA_GATE_RESPONSE);
        assertEquals("s1", session.getRecordId());
        assertEquals("g2", gate.getRecordId());
    }

    @Test
    public void nfcTagThroughTheDispatcherShowsTheLot() {
        start(true);
        // The tag carries a single URI record for lot 102, sent under ACTION_NDEF_DISCOVERED, the
        // form in which Android hands an NDEF tag to an activity.
        NdefMessage message = new NdefMessage(NdefRecord.createUri(LOT_URL + "102"));
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
        Activity dispatcher = Robolectric.buildActivity(NfcDispatcherActivity.class, tag).setup().get();
        // The dispatcher finishes at once and forwards by starting an activity; that intent is
        // handed to the running MainActivity as a new intent.
        assertTrue(dispatcher.isFinishing());
        controller.newIntent(shadowOf(dispatcher).getNextStartedActivity());
        assertEquals("Harbor Lot", calloutTitle());
    }

    @Test
    public void scannedQrFrameShowsTheLot() throws Exception {
        start(false);
        tap(R.id.paymap_scan);
        ShadowActivity.IntentForResult scan = nextStarted(ScanCodeActivity.class);
        ActivityController<ScanCodeActivity> scanController = Robolectric.buildActivity(ScanCodeActivity.class, scan.intent).setup();
        ScanCodeActivity scanner = scanController.get();
        // The scanner is built from the intent the map started; its camera's preview size gives
        // the frame dimensions the preview callback expects.
        Camera camera = scanner.mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(qrFrame(null, size.width, size.height));
        // A blank frame holds no code, so the scanner keeps running.
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(qrFrame(LOT_URL + "102", size.width, size.height));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        scanController.pause();
        // Pausing the scanner must release the camera.
        assertTrue(shadowOf(camera).isReleased());

        // The scanner's own result intent is fed back to the map as the answer to its request.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("Harbor Lot", calloutTitle());
    }

    @Test
    public void scannedCodeOfAnUnknownLotIsReported() {
        start(false);
        tap(R.id.paymap_scan);
        ShadowActivity.IntentForResult scan = nextStarted(ScanCodeActivity.class);
        // SCAN_RESULT carries the scanned text; lot 999 is not among the loaded lots.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", LOT_URL + "999"));
        TestSupport.idleUntil("unknown lot reported", new Callable<Boolean>() {
            public Boolean call() {
                // All shown dialogs are searched, not only the latest, for an alert whose message
                // contains the scanned URL.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if ((dialog instanceof AlertDialog)
                            && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(LOT_URL + "999")) {
                        return true;
                    }
                }
                return false;
            }
        });
        // No callout opens for an unknown lot.
        assertNull(calloutTitle());
    }

    @Test
    public void mapPreferencesAreAppliedOnResume() {
        start(false);
        tap(R.id.paymap_preferences);
        ShadowActivity.IntentForResult prefs = nextStarted(MapPreferencesActivity.class);
        // The preferences activity is built so that its static preference fields exist; ticking
        // satellite and traffic sets the values the map reads later.
        Robolectric.buildActivity(MapPreferencesActivity.class, prefs.intent).setup();
        MapPreferencesActivity.mSatPreference.setChecked(true);
        MapPreferencesActivity.mTrafficPreference.setChecked(true);
        // The result is RESULT_CANCELED, so the settings can only reach the map through the pause
        // and resume that follow.
        shadowOf(main).receiveResult(prefs.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.paymap_map)).getMap();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(map.isTrafficEnabled());
    }

    @Test
    public void insideTheGeofenceOfAScanLotTheScannerOpensOnResume() {
        start(false);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7001);
        here.setLongitude(-74.0101);
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A GPS last known location that the test expects to lie inside the geofence of a scan
        // lot; the resume reads it and starts the scanner for a result.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        controller.pause().resume();
        nextStarted(ScanCodeActivity.class);
    }

    /** An NV21 frame, white, with a QR code of the text in the middle (none when text is null). */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // NV21 holds a full-size luma plane followed by interleaved chroma pairs at quarter
        // resolution, so width * height * 3 / 2 bytes; for 640 by 480 that is 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma 255 is white and chroma 128 is the neutral midpoint, so the frame has no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (text != null) {
            // A 200 by 200 matrix, quiet zone included, in which true marks a dark module.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            // The code is centred: for 640 by 480, left is 220 and top is 140. Width and height
            // must be at least 200.
            int left = (width - 200) / 2;
            int top = (height - 200) / 2;
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    if (code.get(x, y)) {
                        // Only luma bytes are written, in row-major order, so the chroma stays
                        // neutral.
                        frame[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }
}
