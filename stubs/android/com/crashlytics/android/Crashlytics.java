/*
 * Stand-in for the crash-reporting library (com.crashlytics.android), written from this app's
 * callers: it reports nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }
}
