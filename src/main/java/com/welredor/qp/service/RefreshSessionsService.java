/*
 * Fetches the session list from the server on the IntentService worker thread when started with
 * the get-sessions action. It then starts SessionsService with the put-sessions action, carrying
 * the list and a result code.
 */
package com.welredor.qp.service;

import android.app.IntentService;
import android.content.Intent;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.facility.Debug;
import com.welredor.qp.remote.WebServices;
import com.welredor.qp.transport.SessionResponse;

import java.util.ArrayList;

public class RefreshSessionsService extends IntentService {
	
	
    public RefreshSessionsService() {
        super("QpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Fetch the current sessions from the server and hand them to the sessions service.
        if (ServiceConfiguration.ACTION_GET_SESSIONS.equals(action)) {
        	final MixpanelAPI mp = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        	
        	// Each outcome sends exactly one put-sessions request, so the store always gets a
        	// status: a null result is reported as NO_ANSWER, and a result that is not a
        	// GetSessionsResult keeps its HTTP status but sends no list.
        	WebServices.HttpResult result = WebServices.getSessions(mp);
        	if (result != null) {
        		if (result instanceof WebServices.GetSessionsResult) {
        			WebServices.GetSessionsResult sResult = (WebServices.GetSessionsResult) result;
        			putSessions(sResult.getSessions(), sResult.getHttpStatus());
        		}
        		else {
        			putSessions(null, result.getHttpStatus());
        		}
        	}
        	else {
        		putSessions(null, WebServices.NO_ANSWER);
        	}
        }
    }

	private void putSessions(ArrayList<SessionResponse> sessionList, int resultCode) {
		Debug.Logd("RefreshSessionsService.putSessions " + resultCode);
		Intent intent = new Intent(ServiceConfiguration.ACTION_PUT_SESSIONS);
		// Setting the package makes the intent explicit, so it reaches this app's SessionsService.
		intent.setPackage(getPackageName());
		intent.putExtra(SessionsService.EXTRA_RESULT_CODE, resultCode);
		if (sessionList != null) {
			intent.putExtra(SessionsService.EXTRA_SESSIONS,  sessionList);
		}
		startService(intent);
	}
}
