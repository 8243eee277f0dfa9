package com.welredor.qp;

import android.os.Bundle;

import com.welredor.facility.IProgressActivity;
import com.welredor.qp.remote.WebServices;

interface MainCallbacks {
    /**
     * Switches the main screen; args carries optional arguments for the new screen.
     */
    void setScreen(MainActivity.Screen screen, boolean addToBackStack, Bundle args);

	/**
	 * Returns true if the login task was started; getSessions also fetches the sessions.
	 */
	boolean startLoginTask(WebServices.WebServicesTaskHandler handler, boolean getSessions);

	/**
	 * Receives the outcome of the login sequence started by startLoginTask.
	 */
	boolean onLoginResult(WebServices.LoginSequenceResult loginResult);

	void startingActivityForResult();
	
	void postErrorDialogMessage(String dialogId, String message);
	
	IProgressActivity getProgressActivity();

	void showSessions(boolean getSessions);
	
	void loginChanged();

	void toggleRightMenu();

	void toggleLeftMenu();
}
