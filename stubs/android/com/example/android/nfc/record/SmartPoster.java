/*
 * Stand-in for the Android NFC sample's SmartPoster (com.example.android.nfc.record), written from
 * this app's callers: a smart poster record whose nested message holds a URI record.
 */
package com.example.android.nfc.record;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

public class SmartPoster implements ParsedNdefRecord {

    private final UriRecord mUriRecord;

    private SmartPoster(UriRecord uriRecord) {
        mUriRecord = uriRecord;
    }

    public UriRecord getUriRecord() {
        return mUriRecord;
    }

    /** The record as a SmartPoster, or null when it is none or holds no URI record. */
    public static SmartPoster parse(NdefRecord record) {
        if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN
                || !Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER)) {
            return null;
        }
        try {
            // Title, action and type records are skipped; the sample reads them too.
            NdefMessage nested = new NdefMessage(record.getPayload());
            for (NdefRecord inner : nested.getRecords()) {
                UriRecord uriRecord = UriRecord.parse(inner);
                if (uriRecord != null) {
                    return new SmartPoster(uriRecord);
                }
            }
        } catch (FormatException e) {
            // not a smart poster after all
        }
        return null;
    }
}
