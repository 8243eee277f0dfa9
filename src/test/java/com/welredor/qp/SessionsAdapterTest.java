/*
 * Tests the right menu's session list together with the services that fill it, checkout through
 * ConfirmPaymentActivity, and the pass code shown by PasscodeActivity. setUp logs in with the
 * stored demo credentials, waits until the adapter holds the two sessions fetched with the log-in,
 * and keeps the intent that starts the session timer. Robolectric runs no service by itself, so
 * tests take started service intents with waitForService and run SessionsService or
 * RefreshSessionsService by hand. putSessions then idles the main looper so the service's
 * broadcast reaches the adapter.
 */
package com.welredor.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welredor.qp.service.RefreshSessionsService;
import com.welredor.qp.service.ServiceConfiguration;
import com.welredor.qp.service.SessionsService;
import com.welredor.qp.transport.SessionResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** Sessions in the right menu; checkout, ending a session, the pass code. */
@RunWith(RobolectricTestRunner.class)
public class SessionsAdapterTest {
    private MainActivity main;
    private SessionsAdapter adapter;
    /**
     * Set again in setUp for each test; timerIntent is the ACTION_START_SESSION_TIMER intent the
     * app started after the log-in.
     */
    private Intent timerIntent;

    @Before
    public void setUp() {
        TestSupport.resetAll();
        TestSupport.storeDemoCredentials();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The right menu's adapter, cast to SessionsAdapter so tests can set and read its
        // sessions.
        adapter = (SessionsAdapter) ((ListView) main.findViewById(R.id.rightmenu_list)).getAdapter();
        // the auto-login fetches the sessions with it, then starts the timer
        TestSupport.idleUntil("log-in", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 2 && MainActivity.isLoggedIn();
            }
        });
        // Taking the timer intent also drops any earlier service intents, so later waits see only
        // what a test itself triggers.
        timerIntent = waitForService(ServiceConfiguration.ACTION_START_SESSION_TIMER);
    }

    @After
    public void tearDown() {
        TestSupport.dropTasks();
    }

    // ---- sessions in the right menu

    @Test
    public void openingTheRightMenuFetchesTheSessions() {
        // The list is emptied first, so a count of 2 afterwards can only come from the fetch that
        // opening the menu starts.
        adapter.setSessions(new ArrayList<SessionResponse>());
        main.toggleRightMenu();
        putSessions(waitForService(ServiceConfiguration.ACTION_PUT_SESSIONS));
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void theTimerServiceRefreshesTheList() {
        adapter.setSessions(new ArrayList<SessionResponse>());
        // the reset makes the first run come after 1 s instead of 30 s
        ServiceController<SessionsService> timer = Robolectric.buildService(SessionsService.class,
                new Intent(ServiceConfiguration.ACTION_RESET_SESSION_TIMER)).create().startCommand(0, 1);
        // The timer intent from setUp starts the timer, and its run asks for the sessions with
        // ACTION_GET_SESSIONS; startId rises with each command, 1, 2 and then 3.
        timer.withIntent(timerIntent).startCommand(0, 2);
        Intent get = waitForService(ServiceConfiguration.ACTION_GET_SESSIONS);
        // The timer is stopped once one request is seen, so it fires no more during the rest of
        // the test.
        timer.withIntent(new Intent(ServiceConfiguration.ACTION_STOP_SESSION_TIMER)).startCommand(0, 3);

        // RefreshSessionsService answers the get request by starting SessionsService with
        // ACTION_PUT_SESSIONS, which putSessions then runs.
        Robolectric.buildService(RefreshSessionsService.class, get).create().startCommand(0, 1);
        putSessions(waitForService(ServiceConfiguration.ACTION_PUT_SESSIONS));
        assertEquals(2, adapter.getCount());
    }

    // ---- checkout, ending a session

    @Test
    public void checkoutFromTheListShowsThePassCodeAndRefreshes() {
        // The action button on row s1 starts ConfirmPaymentActivity for REQUEST_CHECKOUT.
        row("s1").findViewById(R.id.session_item_action).performClick();
        ShadowActivity.IntentForResult checkout = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CHECKOUT, checkout.requestCode);

        final ConfirmPaymentActivity confirm = Robolectric.buildActivity(ConfirmPaymentActivity.class, checkout.intent).setup().get();
        // Confirming ends the session through a request, so the test waits for the activity to
        // finish.
        confirm.findViewById(R.id.confirm_action).performClick();
        TestSupport.idleUntil("session ended", new Callable<Boolean>() {
            public Boolean call() {
                return confirm.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // The ended session is passed to the pass code screen under the session extra, and it
        // carries a non-empty pass code.
        Intent shown = shadowOf(confirm).getNextStartedActivity();
        SessionResponse ended = shown.getParcelableExtra("session");
        assertEquals("s1", ended.getRecordId());
        assertFalse(TextUtils.isEmpty(ended.getPassCode()));
        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, shown).setup().get();
        assertEquals(ended.getPassCode(), ((TextView) passcode.findViewById(R.id.passcode_code)).getText().toString());
        passcode.findViewById(R.id.passcode_done).performClick();
        assertTrue(passcode.isFinishing());
        // The show_receipt event is awaited in Mixpanel's database after the pass code screen
        // closes.
        TestSupport.idleUntil("receipt view tracked", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return tracked("show_receipt");
            }
        });

        // The checkout result makes MainActivity fetch the sessions again; with s1 ended, only s2
        // is left.
        shadowOf(main).receiveResult(checkout.intent, Activity.RESULT_OK, null);
        putSessions(waitForService(ServiceConfiguration.ACTION_PUT_SESSIONS));
        assertEquals(1, adapter.getCount());
        assertEquals("s2", adapter.getItem(0).getRecordId());
    }

    @Test
    public void aManualRateNeedsATypedAmount() {
        Intent intent = new Intent(main, ConfirmPaymentActivity.class);
        // Session s2 is opened directly in ConfirmPaymentActivity, without the list's button.
        intent.putExtra(ConfirmPaymentActivity.EXTRA_SESSION, adapter.getItem(indexOf("s2")));
        final ConfirmPaymentActivity confirm = Robolectric.buildActivity(ConfirmPaymentActivity.class, intent).setup().get();
        View action = confirm.findViewById(R.id.confirm_action);
        // With a manual rate the action stays hidden until an amount is typed.
        assertEquals(View.GONE, action.getVisibility());
        ((TextView) confirm.findViewById(R.id.confirm_charge)).setText("8.5");
        assertEquals(View.VISIBLE, action.getVisibility());
        // a device whose locale writes decimals with a comma
        Locale locale = Locale.getDefault();
        // Locale.GERMANY writes decimals with a comma; the default is restored in finally, so a
        // failure cannot leave it set for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            action.performClick();
            TestSupport.idleUntil("session ended", new Callable<Boolean>() {
                public Boolean call() {
                    return confirm.isFinishing();
                }
            });
        } finally {
            Locale.setDefault(locale);
        }
        SessionResponse ended = shadowOf(confirm).getNextStartedActivity().getParcelableExtra("session");
        // The typed 8.5 becomes 8.50 with a period, even though the default locale uses a comma.
        assertEquals("8.50", ended.getCurrentCharge());
    }

    @Test
    public void endingASessionShowsItsPassCode() {
        // The action on row s2 goes straight to PasscodeActivity, started for a result after an
        // asynchronous request; peek leaves the intent queued for the line after the wait.
        row("s2").findViewById(R.id.session_item_action).performClick();
        TestSupport.idleUntil("pass code screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PasscodeActivity.class.getName(), shown.intent.getComponent().getClassName());
        SessionResponse ended = shown.intent.getParcelableExtra("session");
        assertEquals("s2", ended.getRecordId());
        assertFalse(TextUtils.isEmpty(ended.getPassCode()));
    }

    private int indexOf(String recordId) {
        // A linear search by record id; an absent id fails the test with an AssertionError that
        // names it.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (recordId.equals(adapter.getItem(i).getRecordId())) {
                return i;
            }
        }
        throw new AssertionError("no session " + recordId);
    }

    private View row(String recordId) {
        // A fresh row view built with no recycled view and not attached to the list.
        return adapter.getView(indexOf(recordId), null, (ListView) main.findViewById(R.id.rightmenu_list));
    }

    /** Waits for the app to start a service with this action (earlier ones are dropped). */
    private static Intent waitForService(final String action) {
        // A one-element array lets the anonymous Callable store the match, since it can capture
        // only final locals.
        final Intent[] found = new Intent[1];
        TestSupport.idleUntil(action, new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                // Taking stops at the first match, so later intents stay queued; non-matching
                // intents before it are gone for good.
                while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    if (action.equals(next.getAction())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Hands the sessions to SessionsService, whose broadcast reaches MainActivity's list. */
    private static void putSessions(Intent intent) {
        Robolectric.buildService(SessionsService.class, intent).create().startCommand(0, 1);
        // The service sends its broadcast while handling the command; idling the main looper
        // delivers it to MainActivity's receiver, which refills the adapter.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the broadcast is for this app alone
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    /** Whether Mixpanel has recorded an event of this name (it keeps events in its database until sent). */
    private static boolean tracked(String event) throws Exception {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
        // The database file does not exist until Mixpanel records its first event, so there is
        // nothing to find yet.
        if (!file.exists()) {
            return false;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor events = db.rawQuery("SELECT data FROM events", null);
        try {
            while (events.moveToNext()) {
                // Each row's data column holds one event as JSON, whose event field is the event's
                // name.
                if (event.equals(new JSONObject(events.getString(0)).getString("event"))) {
                    return true;
                }
            }
            return false;
        } finally {
            // The cursor and the read-only database are closed on every path, the early return
            // included.
            events.close();
            db.close();
        }
    }
}
