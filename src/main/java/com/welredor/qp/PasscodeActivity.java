/*
 * Displays an ended session's pass code: it reads the SessionResponse from the "session" extra,
 * then fills the lot name, pass code, messages and receipt instructions, and posts a show-receipt
 * event with the lot's name and record id. Done only finishes the activity. Without the extra, the
 * first call on the session throws a NullPointerException.
 */
package com.welredor.qp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welredor.facility.MixpanelHelper;
import com.welredor.qp.transport.LocationResponse;
import com.welredor.qp.transport.SessionResponse;

/**
 * Shows the pass code of an ended session (extra "session") with its messages and the lot's
 * receipt instructions.
 */
public class PasscodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode);

        SessionResponse session = getIntent().getParcelableExtra("session");
        LocationResponse location = session.getLocationInfo().getLocation();
        ((TextView) findViewById(R.id.passcode_lot)).setText(location.getName());
        ((TextView) findViewById(R.id.passcode_code)).setText(session.getPassCode());
        // With no message list, the messages view keeps whatever the layout gives it; otherwise
        // the messages are shown one per line.
        if (session.getMessages() != null) {
            ((TextView) findViewById(R.id.passcode_messages)).setText(TextUtils.join("\n", session.getMessages()));
        }
        ((TextView) findViewById(R.id.passcode_instructions)).setText(location.getReceiptInstructions());

        findViewById(R.id.passcode_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Posted once per creation, so a re-created activity posts it again.
        MixpanelHelper.postEventShowReceipt(MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN"), location.getName(), location.getRecordId());
    }
}
