/*
 * Handles an NFC NDEF-discovered launch. It reads the first record of the first message and takes
 * a URI from either a smart poster or a plain URI record. It parses that URI into a ParsedLocation
 * and passes it to MainActivity. Any other intent, any missing message, or any record without a
 * URI ends the activity without opening anything.
 */
package com.welredor.qp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.example.android.nfc.NdefMessageParser;
import com.example.android.nfc.record.ParsedNdefRecord;
import com.example.android.nfc.record.SmartPoster;
import com.example.android.nfc.record.UriRecord;
import com.welredor.facility.Debug;
import com.welredor.helpers.ParsedLocation;

import java.util.List;

public class NfcDispatcherActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The tag is read from the launching intent in onResume.
        super.onResume();

        // Check to see that the Activity started due to an NDEF discovery
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
                // only the first message is used
                List<ParsedNdefRecord> records = NdefMessageParser.parse(msgs[0]);
                if (records.size() > 0) {
                    ParsedNdefRecord record = records.get(0);
                    Uri uri = null;

                    if (record instanceof SmartPoster) {
                        SmartPoster poster = (SmartPoster) record;
                        uri = poster.getUriRecord().getUri();
                    } else if (record instanceof UriRecord) {
                        UriRecord uriRecord = (UriRecord) record;
                        uri = uriRecord.getUri();
                    } else {
                        Debug.DebugLog("Unhandled NFC tag type");
                    }
                    if (uri != null) {
                        ParsedLocation location = new ParsedLocation(uri.toString());
                        startLoginOrPaymapForNfc(this, location);
                        // Returns here because startLoginOrPaymapForNfc already finishes this
                        // activity.
                        return;
                    }
                }
            }
        }
        Debug.DebugLog("Unrecognized or unhandled NFC tag");
        finish();
    }

    void startLoginOrPaymapForNfc(Activity activity, ParsedLocation location) {
        if (Debug.isDebugBuild()) {
            Log.d("TouchQP", "NfcDispatcherActivity.startLoginOrPaymapForNfc " + location.getLocationId());
        }
        Intent intent = new Intent(activity, MainActivity.class);
        // Brings an existing MainActivity to the top and clears the activities above it instead of
        // stacking a new copy; NEW_TASK allows the launch from this dispatch activity.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK
                );
        // Passed under the "nfcLocation" key, so ParsedLocation must be a type putExtra accepts,
        // such as a Parcelable or Serializable one.
        intent.putExtra("nfcLocation", location);
        activity.startActivity(intent);
        activity.finish();
    }
}
