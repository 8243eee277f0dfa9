package com.welredor.qp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.welredor.qp.remote.HttpHelper;
import com.welredor.qp.service.SessionsService;
import com.welredor.qp.transport.LocationList;
import com.welredor.qp.util.Crypt;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import qpserver.QpServer;

/** Shared test set-up: the QP server stand-in, the app's static state and waiting for background tasks. */
public final class TestSupport {
    public static final String DEMO_EMAIL = "demo@example.com";
    public static final String DEMO_PASSWORD = "parking1";

    /** Starts (once) and re-seeds the server, and clears what the app keeps in statics. */
    public static void resetAll() {
        // Tasks of the previous test are settled first so their results cannot land on the state
        // reset below.
        dropTasks();
        // start only runs once; reset re-seeds the data each time.
        QpServer.start();
        QpServer.reset();
        qpApp.UserName = "";
        qpApp.Password = "";
        HttpHelper.logout();
        qpApp.setLocationList(new LocationList());
        qpApp.setAccountInfo(null);
        SessionsService.setLoggedIn(false);
    }

    /**
     * Waits for the background tasks a test left running, then drops their results: they belong to
     * that test's activities and would otherwise run in the next one, even in its set-up.
     */
    public static void dropTasks() {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in order, so this runnable only runs after
        // every task queued before it. The wait is capped at 30 s.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // AsyncTask posts its results through this static handler on the main looper; removing its
        // messages drops results not yet delivered. It is read by field name, so the helper
        // depends on that field existing.
        Handler results = ReflectionHelpers.getStaticField(AsyncTask.class, "sHandler");
        if (results != null) {
            results.removeCallbacksAndMessages(null);
        }
    }

    /** Writes the demo log-in as a logged-in user has it stored. */
    public static void storeDemoCredentials() {
        RuntimeEnvironment.getApplication().getSharedPreferences(qpApp.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(qpApp.LOGIN_ID, DEMO_EMAIL)
                .putString(qpApp.LOGIN_PASSWORD2, Crypt.encrypt(DEMO_PASSWORD))
                .commit();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        // The limit is 10 s of wall-clock time, not looper time, because the tasks run on real
        // background threads.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The pause lets background threads move on before the looper is run again.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }
}
