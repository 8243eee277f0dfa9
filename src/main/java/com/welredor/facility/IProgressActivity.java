package com.welredor.facility;

import android.app.ProgressDialog;

/**
 * A screen that shows the progress of background work in a progress dialog.
 */
public interface IProgressActivity {
	/**
	 * Implementations may return null before the dialog is first shown.
	 */
	ProgressDialog getProgressDialog();

	void showProgressDialog(String message);

	/**
	 * May be called from a background thread.
	 */
	void updateProgressMessage(String message);

	void hideProgressDialog();
}
