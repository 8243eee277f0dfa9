/*
 * Checks MainActivity behaviour outside the main flows. A session the server no longer accepts
 * ends in a logout message and the welcome screen, log-in registers fixed Mixpanel super
 * properties, and memory warnings empty the image loader's memory cache. Logged-in tests start
 * through startLoggedIn, which waits for the apiKey super property as the sign that log-in
 * finished.
 */
package com.welredor.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welredor.qp.remote.HttpHelper;

import java.util.concurrent.Callable;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Not authorised logs out, analytics super properties, low memory. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityHousekeepingTest {

    @Before
    public void setUp() {
        TestSupport.resetAll();
    }

    @After
    public void tearDown() {
        TestSupport.dropTasks();
    }

    /** Starts the app with the demo log-in stored and waits until loginSuccess has run. */
    private ActivityController<MainActivity> startLoggedIn() {
        // Stored before the activity is built, so the app logs in as it starts.
        TestSupport.storeDemoCredentials();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil("log-in", new Callable<Boolean>() {
            public Boolean call() {
                // apiKey appears among the super properties only once the log-in has registered
                // them, so it marks the end of the log-in.
                return superProperties().has("apiKey");
            }
        });
        // The controller is returned rather than the activity, so a test can deliver new intents
        // to the same activity.
        return controller;
    }

    private static JSONObject superProperties() {
        // Reads the super properties of the Mixpanel instance for this token; the test relies on
        // the app registering its properties on that same instance.
        return MixpanelAPI.getInstance(RuntimeEnvironment.getApplication(), "YOUR_MIXPANEL_TOKEN").getSuperProperties();
    }

    // ---- a -6 answer logs out with a message

    @Test
    public void notAuthorisedShowsTheLogoutMessageAndTheWelcomeScreen() {
        ActivityController<MainActivity> controller = startLoggedIn();
        final MainActivity main = controller.get();
        // the server no longer knows the session cookie, so it answers 401
        CookieStore cookies = HttpHelper.getClient().getCookieStore();
        for (Cookie cookie : cookies.getCookies()) {
            // Each cookie is replaced by one with the same name, domain and path but a different
            // value; the store treats such a cookie as the same one and keeps only the new value.
            BasicClientCookie forgotten = new BasicClientCookie(cookie.getName(), "forgotten");
            forgotten.setDomain(cookie.getDomain());
            forgotten.setPath(cookie.getPath());
            cookies.addCookie(forgotten);
        }
        // Opening the right menu makes the app send a request carrying the changed cookie, and its
        // refusal leads to the Logout dialog fragment.
        main.toggleRightMenu();
        TestSupport.idleUntil("logout message", new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag("Logout") != null;
            }
        });
        DialogFragment message = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Logout");
        ((AlertDialog) message.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's action is posted, so the looper is idled before checking that the
        // app is logged out.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.isLoggedIn());

        Intent relogin = shadowOf(main).getNextStartedActivity();
        assertTrue(relogin.getBooleanExtra(MainActivity.EXTRA_SHOW_LOGIN, false));
        // Logging out starts MainActivity with EXTRA_SHOW_LOGIN; delivering that intent through
        // newIntent shows the welcome screen in the same activity.
        controller.newIntent(relogin);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.Screen.SCREEN_WELCOME.toString()));
        // the left menu offers the logged-out commands again
        ListView menu = (ListView) main.findViewById(R.id.leftmenu_list);
        // Logged out, the menu is back to 3 rows, and the first row is the log-in command.
        assertEquals(3, menu.getAdapter().getCount());
        assertEquals(main.getString(R.string.leftmenu_login), menu.getAdapter().getItem(0).toString());
    }

    // ---- analytics through the Mixpanel library

    @Test
    public void logInSetsTheConstantSuperProperties() throws Exception {
        startLoggedIn();
        JSONObject properties = superProperties();
        // apiKey is the constant QP, and baseURL is the configured server.
        assertEquals("QP", properties.getString("apiKey"));
        assertEquals(Configuration.SERVER, properties.getString("baseURL"));
    }

    // ---- low memory clears the image cache

    @Test
    public void lowMemoryClearsTheImageCache() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        cacheImage();
        main.onLowMemory();
        // onLowMemory empties the memory cache, so the key lot no longer resolves.
        assertNull(ImageLoader.getInstance().getMemoryCache().get("lot"));
    }

    @Test
    public void onlySevereTrimLevelsClearTheImageCache() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        cacheImage();
        // TRIM_MEMORY_UI_HIDDEN leaves the cache alone, while TRIM_MEMORY_COMPLETE clears it;
        // levels between the two are not checked.
        main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNotNull(ImageLoader.getInstance().getMemoryCache().get("lot"));
        main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(ImageLoader.getInstance().getMemoryCache().get("lot"));
    }

    private static void cacheImage() {
        // A 4 by 4 RGB_565 bitmap under the key lot; the tests only check whether this entry
        // survives.
        ImageLoader.getInstance().getMemoryCache().put("lot", Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565));
    }
}
