/*
 * Stand-in for the Android NFC sample's record interface (com.example.android.nfc.record),
 * written from this app's callers: a record the parser understood.
 */
package com.example.android.nfc.record;

/**
 * Empty here; the sample's interface declares getView for showing the record.
 */
public interface ParsedNdefRecord {
}
