/*
 * Robolectric tests of how MainActivity starts against the test QP server. They cover logging in
 * from stored credentials, loading the lots and the message of the day, and quitting on an
 * end-of-life message. They also check that a failed lot fetch is retried ten seconds later, that
 * the retry is dropped when the activity is destroyed, and that the logged-out left menu opens a
 * support mail and the website. Each test begins with TestSupport.resetAll and ends with
 * TestSupport.dropTasks, so static app state and late background results from one test cannot
 * reach the next.
 */
package com.welredor.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import qpserver.QpServer;

/** The start and the left menu, logged out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.resetAll();
    }

    @After
    public void tearDown() {
        TestSupport.dropTasks();
    }

    /**
     * Idles the main looper until the fragment tagged DialogMotd has been added, then returns its
     * dialog. If the fragment never appears, TestSupport.idleUntil fails the test after ten
     * seconds.
     */
    private static AlertDialog motd(final MainActivity main) {
        TestSupport.idleUntil("message of the day", new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag("DialogMotd") != null;
            }
        });
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogMotd")).getDialog();
    }

    @Test
    public void startShowsTheLotsTheMessageOfTheDayAndLogsInWithStoredCredentials() {
        MainActivity main = AccountMenuTest.start(true);
        assertTrue(MainActivity.isLoggedIn());
        assertEquals(TestSupport.DEMO_EMAIL, ((TextView) main.findViewById(R.id.leftmenu_title)).getText().toString());
        assertEquals("Dana Demo", ((TextView) main.findViewById(R.id.leftmenu_username)).getText().toString());
        // Lot 101 is only known if the lot list fetched at start-up has already arrived.
        assertEquals("Main Street Garage", qpApp.getLocation("101").getName());
        assertEquals("Welcome to QP", shadowOf(motd(main)).getMessage().toString());
    }

    @Test
    public void anEndOfLifeMessageQuitsTheApp() {
        QpServer.setMotd("This version has retired.", "", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pressing the negative button of the end-of-life dialog must finish the activity.
        AccountMenuTest.click(motd(main), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void lotsAreFetchedAgainTenSecondsAfterAFailure() {
        // Points the app at port 1 on localhost. The lot fetch fails there, so start-up schedules
        // a retry.
        qpApp.setServerName(RuntimeEnvironment.getApplication(), "localhost:1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A task due more than five seconds ahead is taken as the ten-second retry, which tells it
        // apart from tasks due sooner.
        TestSupport.idleUntil("a retry scheduled", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                        > android.os.SystemClock.uptimeMillis() + 5000;
            }
        });
        assertEquals(0, qpApp.getLocations().size());
        // The real server name is restored before the delay runs out, so the retry itself
        // succeeds.
        qpApp.setServerName(RuntimeEnvironment.getApplication(), Configuration.SERVER);
        // Advances the looper clock by ten seconds, which makes the pending retry due and runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.idleUntil("lots", new Callable<Boolean>() {
            public Boolean call() {
                return qpApp.getLocations().size() == 2;
            }
        });
    }

    @Test
    public void aRetryEndsWithItsActivity() {
        qpApp.setServerName(RuntimeEnvironment.getApplication(), "localhost:1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil("a retry scheduled", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                        > android.os.SystemClock.uptimeMillis() + 5000;
            }
        });
        // Remembers when the retry is due. After the activity is destroyed, the last scheduled
        // time falling below this value shows the retry callback was removed.
        long retry = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < retry);
    }

    @Test
    public void loggedOutMenuContactsSupportAndOpensTheWebsite() {
        MainActivity main = AccountMenuTest.start(false);
        AccountMenuTest.tapMenu(main, 1);
        // The support entry starts a chooser whose EXTRA_INTENT holds the mail intent, so the mail
        // fields are read from that inner intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));
        AccountMenuTest.tapMenu(main, 2);
        assertEquals("http://qp.example.com", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
