/*
 * Checks the password upgrade that MainActivity runs when it is created. A password stored in
 * plain text under LOGIN_PASSWORD is loaded into qpApp.Password and then removed. It is rewritten
 * under LOGIN_PASSWORD2 in a form that Crypt.decrypt turns back into the plain password. After
 * that, a password written by saveCredentials must come back on the next create.
 */
package com.welredor.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.welredor.qp.util.Crypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored password: an old plain one is upgraded to the encrypted key when MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class StoredPasswordTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.resetAll();
        // The same preferences file the app reads, so the test can seed it and then inspect it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(qpApp.PREFERENCES, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        TestSupport.dropTasks();
    }

    @Test
    public void plainPasswordIsUpgradedAndEncryptedOneReadBack() {
        prefs.edit().putString(qpApp.LOGIN_ID, TestSupport.DEMO_EMAIL)
                .putString(qpApp.LOGIN_PASSWORD, TestSupport.DEMO_PASSWORD).commit();
        // Only create is called, because the stored credentials are read and upgraded in onCreate.
        Robolectric.buildActivity(MainActivity.class).create();

        assertEquals(TestSupport.DEMO_PASSWORD, qpApp.Password);
        assertFalse(prefs.contains(qpApp.LOGIN_PASSWORD));
        String encrypted = prefs.getString(qpApp.LOGIN_PASSWORD2, null);
        assertNotEquals(TestSupport.DEMO_PASSWORD, encrypted);
        assertEquals(TestSupport.DEMO_PASSWORD, Crypt.decrypt(encrypted));

        // a changed password is saved encrypted and read back on the next start
        qpApp.Password = "new secret";
        MainActivity.saveCredentials(RuntimeEnvironment.getApplication());
        // Clears the static password so that the next create can only get it back from storage.
        qpApp.Password = "";
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("new secret", qpApp.Password);
        assertEquals(TestSupport.DEMO_EMAIL, qpApp.UserName);
    }
}
