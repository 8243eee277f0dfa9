package com.welredor.qp;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part (registered in robolectric.properties): Android lets an app that targets an SDK
 * below 21, as this one (19) does, start its services with implicit intents; Robolectric refuses
 * them whatever the target. This applies the platform's rule.
 */
@Implements(className = "android.app.ContextImpl")
public class LegacyServiceIntentShadow extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
