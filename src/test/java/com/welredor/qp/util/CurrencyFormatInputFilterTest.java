/*
 * Drives a fresh EditText whose only filter is a CurrencyFormatInputFilter under Robolectric and
 * checks the text left behind: digits only, one decimal point, at most two decimals, and a leading
 * point allowed.
 */
package com.welredor.qp.util;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manual amount field of the checkout screen, typed into key by key. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyFormatInputFilterTest {
    /**
     * Appending one character at a time makes the filter judge each key as its own insertion, as a
     * keyboard would.
     */
    private static String type(String keys) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] { new CurrencyFormatInputFilter() });
        for (char key : keys.toCharArray()) {
            field.append(String.valueOf(key));
        }
        return field.getText().toString();
    }

    @Test
    public void onlyMoneyAmountsCanBeTyped() {
        assertEquals("12.50", type("12.50"));
        assertEquals("12.34", type("12.345"));
        assertEquals("1.23", type("1.2.3"));
        assertEquals("10", type("1a0-"));
        assertEquals(".5", type(".5"));
    }

    @Test
    public void refusedPasteKeepsTheSelection() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] { new CurrencyFormatInputFilter() });
        field.append("12.50");
        // The refused "x" must leave all of "12.50" in place, while the accepted "7" replaces both
        // digits.
        field.getText().replace(0, 2, "x");
        assertEquals("12.50", field.getText().toString());
        field.getText().replace(0, 2, "7");
        assertEquals("7.50", field.getText().toString());
    }
}
