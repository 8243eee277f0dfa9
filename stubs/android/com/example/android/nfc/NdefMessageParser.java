/*
 * Stand-in for the NDEF parser of the Android NFC sample (com.example.android.nfc), written from
 * this app's callers: URI records and smart posters are parsed, other records are skipped.
 */
package com.example.android.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.example.android.nfc.record.ParsedNdefRecord;
import com.example.android.nfc.record.SmartPoster;
import com.example.android.nfc.record.UriRecord;

import java.util.ArrayList;
import java.util.List;

public class NdefMessageParser {

    public static List<ParsedNdefRecord> parse(NdefMessage message) {
        List<ParsedNdefRecord> records = new ArrayList<ParsedNdefRecord>();
        for (NdefRecord record : message.getRecords()) {
            ParsedNdefRecord parsed = UriRecord.parse(record);
            if (parsed == null) {
                parsed = SmartPoster.parse(record);
            }
            if (parsed != null) {
                records.add(parsed);
            }
        }
        return records;
    }
}
