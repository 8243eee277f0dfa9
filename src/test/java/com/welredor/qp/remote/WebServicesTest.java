/*
 * Runs the static calls and async tasks of WebServices against the seeded test server. It covers
 * login, vehicles, payment cards, ending a session and manual rates. Tasks go through run, which
 * waits on the main looper for the handler to store a result. Synchronous calls need the login
 * session that logIn leaves in HttpHelper. TestSupport.resetAll reseeds the server before each
 * test, so counts such as two vehicles, two cards and two sessions start from the same data.
 */
package com.welredor.qp.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.facility.ProgressDialogHandler;
import com.welredor.qp.TestSupport;
import com.welredor.qp.qpApp;
import com.welredor.qp.remote.WebServices.HttpResult;
import com.welredor.qp.transport.GateResponse;
import com.welredor.qp.transport.PaymentMethodResponse;
import com.welredor.qp.transport.SessionResponse;
import com.welredor.qp.vehicle.Vehicle;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls and tasks of WebServices against the QP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    private MixpanelAPI mp;
    private Activity activity;
    private ProgressDialogHandler progress;
    /**
     * Set only by handler below. run clears it to null before each task.
     */
    private HttpResult taskResult;
    private WebServices.WebServicesTaskHandler handler = new WebServices.WebServicesTaskHandler() {
        public void handleWebServicesTaskResult(HttpResult result) {
            taskResult = result;
        }
    };

    @Before
    public void setUp() {
        TestSupport.resetAll();
        // The analytics instance that the synchronous WebServices calls take as their first
        // argument.
        mp = MixpanelAPI.getInstance(RuntimeEnvironment.getApplication(), "YOUR_MIXPANEL_TOKEN");
        // A set-up plain Activity, used as the context for the tasks and for the progress dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        progress = new ProgressDialogHandler(activity);
    }

    @After
    public void tearDown() {
        TestSupport.dropTasks();
    }

    /**
     * Clears the previous result first, so a stale one cannot end the wait early. Then it executes
     * the task and idles the main looper until the task posts its result to handler. A task that
     * reports null would time out after ten seconds.
     */
    private HttpResult run(WebServices.WebServicesAsyncTask task) {
        taskResult = null;
        task.execute();
        TestSupport.idleUntil("task result", new Callable<Boolean>() {
            public Boolean call() {
                return taskResult != null;
            }
        });
        return taskResult;
    }

    /**
     * The login task reads the user name and password from qpApp's static fields, so these are set
     * before it starts.
     */
    private WebServices.LoginSequenceResult logIn(String password) {
        qpApp.UserName = TestSupport.DEMO_EMAIL;
        qpApp.Password = password;
        return (WebServices.LoginSequenceResult) run(new WebServices.LoginSequenceTask(activity, progress, handler, true, true, true));
    }

    /**
     * Linear search by record ID. It returns null when no session matches, and callers then fail
     * with a NullPointerException.
     */
    private SessionResponse session(ArrayList<SessionResponse> sessions, String id) {
        for (SessionResponse s : sessions) {
            if (s.getRecordId().equals(id)) return s;
        }
        return null;
    }

    @Test
    public void loginSequenceLogsInAndFetchesAccountAndSessions() {
        WebServices.LoginSequenceResult result = logIn(TestSupport.DEMO_PASSWORD);

        assertEquals(200, result.getHttpStatus());
        assertTrue(result.getLoginResult().loginSucceeded());
        assertTrue(HttpHelper.isLoggedIn());
        assertEquals("Dana", result.getAccountInfoResult().getAccountInfo().getFirstName());
        assertEquals(2, result.getAccountInfoResult().getAccountInfo().getVehicles().size());
        assertEquals(2, result.getAccountInfoResult().getAccountInfo().getCards().size());
        ArrayList<SessionResponse> sessions = result.getSessionsResult().getSessions();
        assertEquals(2, sessions.size());
        // 90 minutes at 5.00 for the first hour and 2.50 per started half hour
        assertEquals("7.50", session(sessions, "s1").getCurrentCharge());
        // The task must have dismissed its progress dialog by the time it delivers its result.
        assertFalse(progress.getProgressDialog().isShowing());
    }

    @Test
    public void wrongPasswordIsAFailedLoginNotALostSession() {
        // A 401 stops the sequence after the login step, so no account info or sessions are
        // fetched.
        WebServices.LoginSequenceResult result = logIn("wrong");

        assertEquals(401, result.getHttpStatus());
        assertFalse(result.getLoginResult().loginSucceeded());
        assertNotNull(result.getMessage());
        assertNull(result.getAccountInfoResult());
        assertNull(result.getSessionsResult());
        assertFalse(HttpHelper.isLoggedIn());
    }

    @Test
    public void callsWithoutLoginAreNotAuthorised() {
        // Before any login, a call is answered with -6 and does not reach the server.
        assertEquals(-6, WebServices.getSessions(mp).getHttpStatus());

        logIn(TestSupport.DEMO_PASSWORD);
        // After logout, HttpHelper has no session, so the same -6 comes back again.
        WebServices.logout(mp, TestSupport.DEMO_EMAIL);

        assertFalse(HttpHelper.isLoggedIn());
        assertEquals(-6, WebServices.getVehicleList(mp).getHttpStatus());
    }

    @Test
    public void savedVehiclesAreReadBackInTheirOrder() {
        logIn(TestSupport.DEMO_PASSWORD);
        ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
        vehicles.add(new Vehicle("Green coupe", "new 1"));
        vehicles.add(new Vehicle("Red sedan", "ABC123"));

        assertEquals(200, WebServices.saveVehicles(mp, vehicles).getHttpStatus());
        ArrayList<Vehicle> saved = WebServices.getVehicleList(mp).getVehicles();

        assertEquals(2, saved.size());
        assertEquals("Green coupe", saved.get(0).getDescription());
        // The plate was sent as lower case with a space and comes back upper-cased, while the
        // order of the saved list is kept.
        assertEquals("NEW 1", saved.get(0).getPlate());
        assertEquals("ABC123", saved.get(1).getPlate());

        // an empty list is refused with the server's message
        HttpResult refused = WebServices.saveVehicles(mp, new ArrayList<Vehicle>());
        assertEquals(400, refused.getHttpStatus());
        assertNotNull(refused.getMessage());
    }

    @Test
    public void defaultCardAndDeletingAllButTheLast() {
        logIn(TestSupport.DEMO_PASSWORD);

        // Making c2 the default returns the updated card list, with c2 first.
        ArrayList<PaymentMethodResponse> cards = WebServices.setDefaultPaymentMethod(mp, "c2").getPaymentMethods();
        // the default is listed first
        assertEquals("c2", cards.get(0).recordID);
        assertTrue(cards.get(0).isDefault);
        assertFalse(cards.get(1).isDefault);

        assertEquals(204, WebServices.deactivatePaymentMethod(mp, "c1").getHttpStatus());
        HttpResult last = WebServices.deactivatePaymentMethod(mp, "c2");
        // c2 is the only card left after c1 is removed, and removing the last card is refused with
        // 409 and a message.
        assertEquals(409, last.getHttpStatus());
        assertNotNull(last.getMessage());

        cards = WebServices.getPaymentMethods(mp).getPaymentMethods();
        assertEquals(1, cards.size());
        // The remaining card is c2, read back with its scheme and last four digits.
        assertEquals("mastercard", cards.get(0).cardScheme);
        assertEquals("4444", cards.get(0).lastFour);
    }

    @Test
    public void endingASessionChargesItGivesAPassCodeAndRefreshesTheSessions() {
        SessionResponse s1 = session(logIn(TestSupport.DEMO_PASSWORD).getSessionsResult().getSessions(), "s1");

        // The two null arguments are the typed charge and the exit gate, so s1 is ended at its own
        // rate.
        WebServices.EndSessionAndGetSessionsResult result = (WebServices.EndSessionAndGetSessionsResult)
                run(new WebServices.EndSessionTask(activity, progress, handler, s1, null, null));

        assertEquals(200, result.getHttpStatus());
        SessionResponse ended = result.getEndSessionResult().getEndSession().getSession();
        assertEquals("7.50", ended.getCurrentCharge());
        // The pass code must consist of four to six digits only.
        assertTrue(ended.getPassCode().matches("\\d{4,6}"));
        assertNotNull(ended.getStopDate());
        // The refreshed list keeps only s2, and the ended s1 moves to the account history.
        assertEquals(1, result.getSessionsResult().getSessions().size());
        assertEquals("s1", WebServices.getAccountHistory(mp).getSessions().get(0).getRecordId());
    }

    @Test
    public void manualRateTakesTheTypedChargeAtAnExitOfItsOwnLot() {
        ArrayList<SessionResponse> sessions = logIn(TestSupport.DEMO_PASSWORD).getSessionsResult().getSessions();
        SessionResponse s2 = session(sessions, "s2");
        // Gate 1 of s1's lot serves as an exit that does not belong to s2's lot.
        GateResponse otherLotsExit = session(sessions, "s1").getLocationInfo().getLocation().getGates().get(1);
        GateResponse ownExit = s2.getLocationInfo().getLocation().getGates().get(0);

        // Ending s2 with a typed charge at another lot's exit is refused with 400 and a message.
        HttpResult refused = run(new WebServices.EndSessionTask(activity, progress, handler, s2, "4.25", otherLotsExit));
        assertEquals(400, refused.getHttpStatus());
        assertNotNull(refused.getMessage());

        WebServices.EndSessionAndGetSessionsResult result = (WebServices.EndSessionAndGetSessionsResult)
                run(new WebServices.EndSessionTask(activity, progress, handler, s2, "4.25", ownExit));
        assertEquals(200, result.getHttpStatus());
        assertEquals("4.25", result.getEndSessionResult().getEndSession().getSession().getCurrentCharge());
    }
}
