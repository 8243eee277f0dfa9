/*
 * Keeps the latest session list in a static field and runs a timer that asks
 * RefreshSessionsService for fresh sessions every minute. Fetched lists come back through
 * ACTION_PUT_SESSIONS. Each put is rebroadcast to this app's receivers, whether or not it replaced
 * the stored list. The start, stop and reset actions control the timer and its first delay.
 */
package com.welredor.qp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welredor.facility.Debug;
import com.welredor.qp.transport.SessionResponse;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;

public class SessionsService extends Service {
	
	
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_SESSIONS = "sessions";

    private static final long SHORT_START_MS =   1 * 1000;
    private static final long LONG_START_MS  =  30 * 1000;
    private static final long REPEAT_MS      =  60 * 1000;
    
    private Timer myTimer;
    /**
     * First delay used by the next start action. A reset shortens it to 1 s for one start only,
     * because startTimer sets it back to 30 s.
     */
    private long myNextStartMs = LONG_START_MS;
    private int myLastResultCode = 0;
    /**
     * Gates storing fetched sessions. Setting it false also empties the list, so a put that
     * arrives after logout broadcasts an empty list.
     */
    private static boolean sIsLoggedIn;

    private static ArrayList<SessionResponse> sSessions = new ArrayList<>();
    
    public SessionsService() {
    }
    
    public static ArrayList<SessionResponse> getSessions() {
    	return sSessions;
    }
    
    public static void setLoggedIn(boolean isLoggedIn) {
    	sIsLoggedIn = isLoggedIn;
    	if (!sIsLoggedIn) {
    		sSessions.clear();
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
	    return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			Debug.Logd("SessionsService.onStartCommand action=" + action);
		
			if (ServiceConfiguration.ACTION_START_SESSION_TIMER.equals(action)) {
				startTimer(myNextStartMs);
			}
			else if (ServiceConfiguration.ACTION_STOP_SESSION_TIMER.equals(action)) {
				stopTimer();
			}
			else if (ServiceConfiguration.ACTION_PUT_SESSIONS.equals(action)) {
				ArrayList<SessionResponse> sessionList = intent.getParcelableArrayListExtra(EXTRA_SESSIONS);
				myLastResultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
				if ( myLastResultCode == HttpStatus.SC_OK && sIsLoggedIn) {
					// Any other code, or a put while logged out, keeps the previous list, and the
					// broadcast below still sends it. For example, a 401 rebroadcasts the last
					// good list with code 401.
					sSessions = sessionList;
				}
				sendSessionsBroadcast(sSessions, myLastResultCode);
			}
			else if (ServiceConfiguration.ACTION_RESET_SESSION_TIMER.equals(action)) {
				myNextStartMs = SHORT_START_MS;
			}
		}
		// After the system kills the service, START_STICKY can restart it with a null intent,
		// which the check above ignores.
		return START_STICKY;
	}

	/**
	 * For example, reset then start gives a first fetch after 1 s and then one every 60 s. A later
	 * start without a reset waits 30 s.
	 */
	private void startTimer(long startDelay) {
		// Always cancel any existing timer first
		stopTimer();
		
        myTimer = new Timer();
        
        // The task only starts the fetch service; the network call runs in RefreshSessionsService.
        TimerTask sessionsTask = new TimerTask() {
            @Override
            public void run () {
            	Intent intent = new Intent(ServiceConfiguration.ACTION_GET_SESSIONS);
            	intent.setPackage(getPackageName());
            	startService(intent);
            }
        };
        // schedule the task to run after the start delay and then every minute
        myTimer.schedule(sessionsTask, startDelay, REPEAT_MS);
        // After the first request for sessions let the timer settle into the 
        // normal longer duration
        myNextStartMs = LONG_START_MS;
	}

	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}

	private void stopTimer() {
		if (myTimer != null) {
            myTimer.cancel();
            // A cancelled Timer cannot be rescheduled, so startTimer builds a new one. Nulling the
            // field lets stopTimer run more than once safely.
            myTimer = null;
		}
	}
	
	private void sendSessionsBroadcast(ArrayList<SessionResponse> sessionList, int resultCode) {
		Intent intent = new Intent();
		intent.setAction(ServiceConfiguration.BROADCAST_SESSIONS);
		// only this app's receivers get the sessions
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_RESULT_CODE, resultCode);
		if (sessionList != null) {
			// When the list is null the extra is left out, so receivers read null.
			intent.putExtra(EXTRA_SESSIONS, sessionList);
		}
		sendBroadcast(intent);
	}

}
