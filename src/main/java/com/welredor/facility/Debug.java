package com.welredor.facility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * App-wide logging under the "TouchQP" tag and the debug/release switch, read from the
 * application's debuggable flag by initialize. Before initialize the build counts as release.
 */
public class Debug {
	private static final String TAG = "TouchQP";
	private static boolean sDebugBuild;

	public static void initialize(Context context) {
		// Tests the debuggable bit of the application's flags.
		sDebugBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isDebugBuild() {
		return sDebugBuild;
	}

	public static boolean isReleaseBuild() {
		return !sDebugBuild;
	}

	/**
	 * Logs in every build, unlike DebugLog.
	 */
	public static void Logd(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Logs in debug builds only.
	 */
	public static void DebugLog(String message) {
		if (sDebugBuild) {
			Log.d(TAG, message);
		}
	}
}
