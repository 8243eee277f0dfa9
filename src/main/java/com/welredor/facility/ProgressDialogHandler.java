package com.welredor.facility;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The progress dialog an activity owns; the activity forwards its IProgressActivity calls here and
 * calls onDestroy from its own.
 */
public class ProgressDialogHandler implements IProgressActivity {
	private Activity myActivity;
	private ProgressDialog myProgressDialog;

	public ProgressDialogHandler(Activity activity) {
		myActivity = activity;
	}

	public ProgressDialog getProgressDialog() {
		return myProgressDialog;
	}

	public void showProgressDialog(String message) {
		// One dialog is created on first use and then reused; later calls only change its message.
		if (myProgressDialog == null) {
			myProgressDialog = new ProgressDialog(myActivity);
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(false);
		}
		myProgressDialog.setMessage(message);
		// Not shown once the activity is finishing, since its window is going away.
		if (!myActivity.isFinishing()) {
			myProgressDialog.show();
		}
	}

	public void updateProgressMessage(final String message) {
		// Tasks call this from doInBackground, so the change is posted to the UI thread.
		myActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (myProgressDialog != null) {
					myProgressDialog.setMessage(message);
				}
			}
		});
	}

	public void hideProgressDialog() {
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
	}

	/**
	 * Dismisses the dialog before the activity goes. Clearing the field makes updates still queued
	 * from tasks do nothing.
	 */
	public void onDestroy() {
		hideProgressDialog();
		myProgressDialog = null;
	}
}
