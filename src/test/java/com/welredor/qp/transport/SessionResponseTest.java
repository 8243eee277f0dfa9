/*
 * Builds sessions, lots, gates and rates from JSON in the shape the server sends, and checks how
 * the transport classes read them. The checks cover ISO 6709 geo points, ISO 8601 durations and
 * UTC timestamps, and that all fields survive a trip through a Parcel. A session's state and
 * seconds left are checked against times set relative to the current clock. Records that cannot be
 * read, such as a bad geo point or a session without a vehicle, are marked invalid, and lists
 * leave them out.
 */
package com.welredor.qp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sessions, lots and rates as the server sends them, read by the transport classes. */
@RunWith(RobolectricTestRunner.class)
public class SessionResponseTest {
    /**
     * The geo point has the form latitude, longitude, slash, so it reads as 40.7484 and -73.9857.
     * Gate g2 is flagged as both the exit and the current gate.
     */
    private static final String LOT = "{type:'location',recordID:'101',name:'Main Street Garage',"
            + "geoPoint:'+40.7484-073.9857/',geoRadius:200,city:'New York',state:'NY',"
            + "provider:{type:'provider',recordID:'p1',name:'City Parking'},gates:["
            + "{type:'gate',recordID:'g1',name:'Entry A',isExit:'false',isCurrent:'false'},"
            + "{type:'gate',recordID:'g2',name:'Exit A',isExit:'true',isCurrent:'true'}]}";
    /**
     * P1DT2H30M is 86400 + 7200 + 1800 = 95400 seconds. PT1H is 3600 seconds and PT30M is 1800.
     */
    private static final String RATE = "{type:'rate',recordID:'r1',isManual:'false',duration:'P1DT2H30M',"
            + "initialCost:'5.00',initialDuration:'PT1H',incrementalDuration:'PT30M'}";

    /**
     * Formats the current time plus the given minutes as a UTC timestamp with a literal Z.
     * minutesFromNow is a long, so the product in milliseconds cannot overflow an int.
     */
    private static String iso(long minutesFromNow) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + minutesFromNow * 60000));
    }

    /**
     * An empty stop string stands for a session that has not ended, which getStopDate reads back
     * as null.
     */
    private static SessionResponse session(String start, String stop) throws Exception {
        return new SessionResponse(new JSONObject("{type:'session',recordID:'s1',startDate:'" + start
                + "',stopDate:'" + stop + "',needsCheckout:'true',currentCharge:'12.50',"
                + "vehicle:{type:'vehicle',description:'Red sedan',plate:'ABC123'},"
                + "locationInfo:{type:'locationInfo',location:" + LOT + "},messages:['Welcome'],"
                + "attendantCode:{type:'attendantCode',code:'4711'},effectiveRate:" + RATE + "}"));
    }

    private static void assertDemoSession(SessionResponse s) {
        assertTrue(s.isValid());
        assertEquals("s1", s.getRecordId());
        assertTrue(s.needsCheckout());
        assertEquals("ABC123", s.getVehicle().getPlate());
        assertEquals("4711", s.getAttendantCode().getCode());
        assertEquals("Welcome", s.getMessages().get(0));
        LocationResponse lot = s.getLocationInfo().getLocation();
        assertEquals("Main Street Garage", lot.getName());
        assertEquals(40.7484, lot.getLatitude(), 1e-9);
        assertEquals(-73.9857, lot.getLongitude(), 1e-9);
        assertEquals("City Parking", lot.getProviderName());
        assertEquals(2, lot.getGates().size());
        assertFalse(lot.getGates().get(0).isGateExit());
        assertEquals("Exit A", lot.getCurrentGate().getName());
        assertTrue(lot.getCurrentGate().isGateExit());
        // The effective rate's duration P1DT2H30M gives 95400 seconds.
        assertEquals(95400, s.getEffectiveRate().getDurationSeconds());
    }

    @Test
    public void sessionFromJsonSurvivesAParcel() throws Exception {
        SessionResponse original = session(iso(-90), "");
        assertDemoSession(original);
        assertNull(original.getStopDate());

        Parcel parcel = Parcel.obtain();
        parcel.writeValue(original);
        parcel.setDataPosition(0);
        // readValue needs the class loader that can resolve SessionResponse's creator. The copy
        // must pass the same checks as the original.
        SessionResponse copy = (SessionResponse) parcel.readValue(SessionResponse.class.getClassLoader());
        parcel.recycle();

        assertDemoSession(copy);
        assertEquals(original.getStartDate(), copy.getStartDate());
        assertNull(copy.getStopDate());

        // a lot with an empty gate list, and what follows it in the parcel
        LocationResponse lot = new LocationResponse(new JSONObject(LOT).put("gates", new org.json.JSONArray())
                .put("onGeofenceEnter", "showScanInterface"));
        parcel = Parcel.obtain();
        parcel.writeValue(lot);
        // A string written after the lot shows that reading the lot consumes exactly the bytes it
        // wrote, even when the gate list is empty.
        parcel.writeString("next");
        parcel.setDataPosition(0);
        LocationResponse lotCopy = (LocationResponse) parcel.readValue(LocationResponse.class.getClassLoader());
        // An onGeofenceEnter value of showScanInterface maps to OnGeofenceEnterShowScan, and it
        // survives the parcel.
        assertEquals(LocationResponse.GeofenceEnterMode.OnGeofenceEnterShowScan, lotCopy.getGeofenceEnterMode());
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }

    @Test
    public void stateAndSecondsLeftFollowTheClock() throws Exception {
        SessionResponse future = session(iso(60), iso(120));
        assertEquals(SessionResponse.SessionState.STATE_FUTURE, future.getSessionState());
        // The session starts in 60 minutes and ends in 120, and 3600 seconds are expected.
        assertEquals(3600, future.getSecondsLeft());

        // an offset written as +00:00 reads as UTC too
        SessionResponse running = session(iso(-10).replace("Z", "+00:00"), iso(50));
        assertEquals(SessionResponse.SessionState.STATE_PRESENT, running.getSessionState());
        // The stop time is 50 minutes ahead, so about 3000 seconds are left. The tolerance of 2
        // seconds allows for the clock moving between building the session and reading it.
        assertEquals(3000, running.getSecondsLeft(), 2);

        SessionResponse ended = session(iso(-120), iso(-60));
        assertEquals(SessionResponse.SessionState.STATE_PAST, ended.getSessionState());
        assertEquals(0, ended.getSecondsLeft());

        SessionResponse open = session(iso(-90), "");
        assertEquals(SessionResponse.SessionState.STATE_PRESENT, open.getSessionState());
        // A running session with no stop time reports -1 seconds left.
        assertEquals(-1, open.getSecondsLeft());
    }

    @Test
    public void malformedRecordsAreMarkedInvalid() throws Exception {
        JSONObject badLot = new JSONObject(LOT).put("recordID", "102").put("geoPoint", "40.7 N 73.9 W");
        assertFalse(new LocationResponse(badLot).isValid());
        // A latitude of 95 lies outside the range of -90 to 90, so the lot is invalid even though
        // the format is right.
        assertFalse(new LocationResponse(new JSONObject(LOT).put("geoPoint", "+95.0000-073.9857/")).isValid());

        JSONObject list = new JSONObject().put("type", "locationList")
                .put("locations", new org.json.JSONArray().put(new JSONObject(LOT)).put(badLot));
        // Of the one good lot and one bad lot, the list keeps only the valid one.
        assertEquals(1, new LocationList(list).getLocations().size());

        JSONObject noVehicle = new JSONObject("{type:'session',recordID:'s9',startDate:'" + iso(-5) + "'}");
        assertFalse(new SessionResponse(noVehicle).isValid());
    }

    @Test
    public void rateDurationsInSeconds() throws Exception {
        RateResponse rate = new RateResponse(new JSONObject(RATE));
        assertEquals(3600, rate.getInitialDurationSeconds());
        assertEquals(1800, rate.getIncrementalDurationSeconds());
        assertEquals(86400, new RateResponse(new JSONObject(RATE).put("duration", "P1D")).getDurationSeconds());
        // an unparsable duration counts as none
        assertEquals(0, new RateResponse(new JSONObject(RATE).put("duration", "90 minutes")).getDurationSeconds());
        try {
            // The getter throws IllegalArgumentException for PT, which has no time parts. The
            // constructor does not throw for it.
            new RateResponse(new JSONObject(RATE).put("initialDuration", "PT")).getInitialDuration();
            throw new AssertionError("PT is no duration");
        } catch (IllegalArgumentException expected) {
        }
    }
}
