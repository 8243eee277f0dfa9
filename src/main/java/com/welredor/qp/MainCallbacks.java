package com.welredor.qp;

import android.os.Bundle;

import com.welredor.facility.IProgressActivity;
import com.welredor.qp.remote.WebServices;

interface MainCallbacks {
    /**
     * Switches the main screen; data carries optional arguments for the new screen.
     */
    void setScreen(MainActivity.Screen screen, boolean animateBurger, Bundle data);

	/**
	 * Returns a boolean; forceRefresh requests a new login rather than a reused one.
	 */
	boolean startLoginTask(WebServices.WebServicesTaskHandler handler, boolean forceRefresh);

	/**
	 * Receives the outcome of the login sequence started by startLoginTask.
	 */
	boolean onLoginResult(WebServices.LoginSequenceResult loginResult);

	void startingActivityForResult();
	
	void postErrorDialogMessage(String title, String message);
	
	IProgressActivity getProgressActivity();

	void showSessions(boolean isAnimationEnabled);
	
	void loginChanged();

	void toggleRightMenu();

	void toggleLeftMenu();
}
