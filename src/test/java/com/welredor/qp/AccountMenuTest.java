/*
 * Drives MainActivity's account flows under Robolectric: logging in from the welcome screen,
 * signing up, and the logged-in left menu's commands. Each test starts the app through start,
 * which waits until the lots are loaded and the left menu shows 3 rows logged out or 7 logged in.
 * It then taps rows, fills fields and clicks buttons, idling the main looper after each so posted
 * work runs. Network answers arrive asynchronously, so outcomes are awaited with
 * TestSupport.idleUntil rather than checked at once.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welredor.qp.util.Crypt;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, sign up, the logged-in left menu; helpers of the account screens' tests. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the same reset state; start(true) then
        // stores the credentials on top of it.
        TestSupport.resetAll();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so tasks still queued by one test do not
        // run in the next.
        TestSupport.dropTasks();
    }

    static void idle() {
        // Runs every task already due on the main looper; callers use it after a click whose
        // effect is posted rather than run at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dialog buttons act through a handler message. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without this idle, the button's listener would not yet have run when the caller checks
        // the outcome.
        idle();
    }

    /** The app started; logged in, or logged out with the lots loaded (no auto-login then). */
    static MainActivity start(boolean loggedIn) {
        if (loggedIn) {
            // The credentials must be in place before the activity is built, because the log-in
            // happens while it starts.
            TestSupport.storeDemoCredentials();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logged out the menu has 3 rows and logged in 7, so waiting for the count also waits for
        // the log-in to finish.
        waitForMenu(main, loggedIn ? 7 : 3);
        return main;
    }

    static void waitForMenu(final MainActivity main, final int rows) {
        TestSupport.idleUntil(rows + " menu rows", new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions must hold: the lots list is non-empty and the count equals rows
                // exactly, so a menu still at 3 rows while a log-in runs keeps the wait going.
                return qpApp.getLocations().size() > 0 && ((ListView) main.findViewById(R.id.leftmenu_list)).getAdapter().getCount() == rows;
            }
        });
    }

    /** A tap on a left menu row: the row view's own click, whose command the handler runs. */
    static void tapMenu(MainActivity main, int row) {
        ListView list = (ListView) main.findViewById(R.id.leftmenu_list);
        // The row view is built fresh from the adapter with no recycled view, and its own click is
        // performed; the ListView's item click listener is not involved.
        list.getAdapter().getView(row, null, list).performClick();
        // The command runs from a handler message, so it has no effect until the looper is idled.
        idle();
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // check activities in the order they were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void waitForMessage(final String message) {
        TestSupport.idleUntil(message, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Only the latest alert dialog is looked at; String.valueOf turns a missing
                // message into the text null, so a dialog without a message never matches.
                return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
    }

    private static View screen(MainActivity main, String tag) {
        // A tag with no fragment gives null from findFragmentByTag, and the call on it then
        // throws.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static AlertDialog dialog(MainActivity main, String tag) {
        // The dialog fragment's dialog is cast to AlertDialog so that click can reach its buttons.
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void logInOnTheWelcomeScreen() {
        MainActivity main = start(false);
        tapMenu(main, 0);
        View welcome = screen(main, "SCREEN_WELCOME");
        EditText password = (EditText) welcome.findViewById(R.id.welcome_password);
        ((EditText) welcome.findViewById(R.id.welcome_email)).setText(TestSupport.DEMO_EMAIL);
        welcome.findViewById(R.id.welcome_login).performClick();
        // With only the e-mail filled, the log-in is refused on the spot: the password field gets
        // an error and UserName stays empty.
        assertNotNull(password.getError());
        assertEquals("", qpApp.UserName);

        password.setText("wrong-password");
        welcome.findViewById(R.id.welcome_login).performClick();
        // A filled but wrong password reaches the server, whose refusal shows up as an alert
        // dialog with exactly this text.
        waitForMessage("Wrong e-mail or password.");

        password.setText(TestSupport.DEMO_PASSWORD);
        welcome.findViewById(R.id.welcome_login).performClick();
        // The menu growing to 7 rows is the sign that the log-in succeeded.
        waitForMenu(main, 7);
        SharedPreferences prefs = main.getSharedPreferences(qpApp.PREFERENCES, 0);
        assertEquals(TestSupport.DEMO_EMAIL, prefs.getString(qpApp.LOGIN_ID, null));
        // The e-mail is stored as typed and the password only in encrypted form under
        // LOGIN_PASSWORD2; decrypting it must give back what was typed.
        assertEquals(TestSupport.DEMO_PASSWORD, Crypt.decrypt(prefs.getString(qpApp.LOGIN_PASSWORD2, null)));
        // The welcome screen's removal is posted, so the looper is idled before checking that it
        // is gone.
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SCREEN_WELCOME"));
    }

    @Test
    public void signUpThroughToTheVehicleStep() {
        final MainActivity main = start(false);
        tapMenu(main, 0);
        screen(main, "SCREEN_WELCOME").findViewById(R.id.welcome_signup).performClick();
        // The sign-up button swaps the welcome screen for the sign-up screen through a posted
        // transaction, hence the idle.
        idle();
        View signup = screen(main, "SCREEN_BASIC_SIGNUP");
        int[] ids = { R.id.signup_first_name, R.id.signup_last_name, R.id.signup_email, R.id.signup_password };
        String[] values = { "Sam", "Signup", TestSupport.DEMO_EMAIL, "secret1" };
        // Fills first name, last name, e-mail and password; ids and values are paired by index, so
        // both arrays must keep the same length and order.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) signup.findViewById(ids[i])).setText(values[i]);
        }
        // back with fields filled asks first; No keeps the screen
        main.onBackPressed();
        idle();
        // The DiscardSignup confirmation is a dialog fragment; its negative button leaves the
        // filled form in place.
        click(dialog(main, "DiscardSignup"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen(main, "SCREEN_BASIC_SIGNUP").isShown());

        signup.findViewById(R.id.signup_create).performClick();
        // The first attempt uses the demo address, which the server already has an account for, so
        // creation fails with this message.
        waitForMessage("An account already exists for demo@example.com.");

        ((EditText) signup.findViewById(R.id.signup_email)).setText("sam@example.com");
        signup.findViewById(R.id.signup_create).performClick();
        TestSupport.idleUntil("vehicle step", new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so nextStarted below can still
                // take it and check it.
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent intent = nextStarted(main, MyVehiclesActivity.class);
        assertTrue(intent.getBooleanExtra(MyVehiclesActivity.EXTRA_ADD_VEHICLE, false));
        assertTrue(intent.getBooleanExtra(MyVehiclesActivity.EXTRA_SHOW_STEPS, false));
    }

    @Test
    public void loggedInMenuCommands() {
        final MainActivity main = start(true);
        tapMenu(main, 0);
        // Logged in, rows 0, 1 and 3 each start an activity, and each is taken from the queue so
        // the next check sees the next start.
        nextStarted(main, MyVehiclesActivity.class);
        tapMenu(main, 1);
        nextStarted(main, MyPaymentsActivity.class);
        tapMenu(main, 3);
        nextStarted(main, AccountHistoryActivity.class);

        // account settings: OK opens the website
        tapMenu(main, 2);
        // Row 2 shows the DIALOG_ACCOUNT_INFO dialog instead of starting an activity; its positive
        // button starts an ACTION_VIEW intent for the web address.
        click(dialog(main, "DIALOG_ACCOUNT_INFO"), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://qp.example.com", browser.getDataString());

        tapMenu(main, 6);
        // Row 6 logs out: the menu returns to the 3 logged-out rows, and the logged_out toast
        // confirms the logout.
        waitForMenu(main, 3);
        TestSupport.idleUntil("logged out", new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.logged_out).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
