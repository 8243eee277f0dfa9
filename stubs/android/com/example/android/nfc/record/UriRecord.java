/*
 * Stand-in for the Android NFC sample's UriRecord (com.example.android.nfc.record), written from
 * this app's callers: a well-known URI record (NFC Forum prefix byte) or an absolute-URI record.
 */
package com.example.android.nfc.record;

import android.net.Uri;
import android.nfc.NdefRecord;

import java.util.Arrays;

public class UriRecord implements ParsedNdefRecord {

    private final Uri mUri;

    private UriRecord(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /** The record as a UriRecord, or null when it is no URI record. */
    public static UriRecord parse(NdefRecord record) {
        short tnf = record.getTnf();
        boolean wellKnownUri = tnf == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_URI);
        // Gives null here where the sample's parse throws IllegalArgumentException.
        if (!wellKnownUri && tnf != NdefRecord.TNF_ABSOLUTE_URI) {
            return null;
        }
        // the framework expands the prefix byte of a well-known URI record
        Uri uri = record.toUri();
        return (uri == null) ? null : new UriRecord(uri);
    }
}
