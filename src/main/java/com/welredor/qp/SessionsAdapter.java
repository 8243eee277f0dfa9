/*
 * Adapts a copy of the session list for the right menu: each row shows the lot name, plate and a
 * time or state text, plus one action button. Sessions needing checkout get a button that opens
 * ConfirmPaymentActivity from MainActivity under REQUEST_CHECKOUT; the rest get End, which runs an
 * EndSessionTask whose result MainActivity handles. Rows are recycled, so the button text and
 * listener are set on every getView.
 */
package com.welredor.qp;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.facility.MixpanelHelper;
import com.welredor.qp.remote.WebServices;
import com.welredor.qp.transport.LocationResponse;
import com.welredor.qp.transport.SessionResponse;

import java.util.ArrayList;

/**
 * The right menu's rows: one per parking session, with Check out (sessions that need it) or End.
 */
public class SessionsAdapter extends BaseAdapter {

    private MainActivity myActivity;
    private MixpanelAPI mMixpanel;
    private ArrayList<SessionResponse> mySessions = new ArrayList<SessionResponse>();

    public SessionsAdapter(MainActivity activity) {
        myActivity = activity;
        mMixpanel = MixpanelAPI.getInstance(activity, "YOUR_MIXPANEL_TOKEN");
    }

    public void setSessions(ArrayList<SessionResponse> sessions) {
        // Copied, so later changes to the caller's list do not reach the rows until setSessions is
        // called again.
        mySessions = new ArrayList<SessionResponse>(sessions);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mySessions.size();
    }

    public SessionResponse getItem(int position) {
        return mySessions.get(position);
    }

    public long getItemId(int position) {
        // The position serves as the id, so ids move when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as it is; every field below is overwritten.
        if (v == null) {
            v = LayoutInflater.from(myActivity).inflate(R.layout.session_item, parent, false);
        }
        final SessionResponse session = getItem(position);
        final LocationResponse location = session.getLocationInfo().getLocation();
        ((TextView) v.findViewById(R.id.session_item_lot)).setText(location.getName());
        ((TextView) v.findViewById(R.id.session_item_plate)).setText(session.getVehicle().getPlate());
        ((TextView) v.findViewById(R.id.session_item_time)).setText(getTimeText(session));

        Button action = (Button) v.findViewById(R.id.session_item_action);
        // Both branches set the text and the listener, so a recycled row never keeps another
        // session's action.
        if (session.needsCheckout()) {
            action.setText(R.string.session_checkout);
            action.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    MixpanelHelper.postEventCheckoutButton(mMixpanel, location.getName(), location.getRecordId(),
                        location.getCity(), location.getState(), location.getProviderRecordId(), location.getProviderName());
                    Intent intent = new Intent(myActivity, ConfirmPaymentActivity.class);
                    intent.putExtra(ConfirmPaymentActivity.EXTRA_SESSION, session);
                    // Started from the activity so MainActivity receives the checkout result.
                    myActivity.startActivityForResult(intent, MainActivity.REQUEST_CHECKOUT);
                    myActivity.startingActivityForResult();
                }
            });
        }
        else {
            action.setText(R.string.session_end);
            action.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // MainActivity handles the result and shows the pass code
                    new WebServices.EndSessionTask(myActivity, myActivity, myActivity, session, null, null).execute();
                }
            });
        }
        return v;
    }

    // Time left while running with a stop date, otherwise the session's state.
    private String getTimeText(SessionResponse session) {
        SessionResponse.SessionState state = session.getSessionState();
        int secondsLeft = session.getSecondsLeft();
        // Hours and minutes are cut from the seconds left, dropping leftover seconds: 5400 gives 1
        // and 30, and 3599 gives 0 and 59.
        if (state == SessionResponse.SessionState.STATE_PRESENT && secondsLeft > 0) {
            return myActivity.getString(R.string.session_time_left, secondsLeft / 3600, (secondsLeft / 60) % 60);
        }
        else if (state == SessionResponse.SessionState.STATE_FUTURE) {
            return myActivity.getString(R.string.session_state_future);
        }
        else if (state == SessionResponse.SessionState.STATE_PAST) {
            return myActivity.getString(R.string.session_state_past);
        }
        // Also reached by a present session with no seconds left, and by any state not matched
        // above.
        return myActivity.getString(R.string.session_state_running);
    }
}
