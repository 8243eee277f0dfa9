/*
 * Holds two static helpers: a null-or-empty check for lists, and a support-mail launcher. The
 * launcher builds an email with the support address, a subject naming the app, and a body holding
 * the app version and device details. It then starts a chooser so the user picks the mail app, and
 * the caller's request code comes back in onActivityResult.
 */
package com.welredor.qp.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welredor.qp.R;

import java.util.ArrayList;

public class Utilities {
	public static boolean isEmptyList(ArrayList<?> list) {
		return list == null || list.size() == 0;
	}

	public static void contactSupport(Activity context, int activityResult) {
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		// The message/rfc2822 type limits the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc2822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { context.getString(R.string.email_support) });

		String packageName = context.getString(R.string.app_package);
		String version;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "Version unavailable";
			e.printStackTrace();
		}

		String message = context.getString(R.string.support_email_template,
				version, android.os.Build.MANUFACTURER,
				android.os.Build.MODEL, android.os.Build.VERSION.RELEASE,
				android.os.Build.DISPLAY);

		String applicationName = context.getString(R.string.app_full_name);
		String subject = context.getString(R.string.support_subject,
				applicationName);

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		context.startActivityForResult(Intent.createChooser(emailIntent,
				context.getString(R.string.send_mail)), activityResult);
	}

}
