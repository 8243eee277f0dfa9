package com.welredor.qp.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Lets an edit through only if the field still reads as a money amount: digits, one decimal point
 * and at most two decimals.
 */
public class CurrencyFormatInputFilter implements InputFilter {
	private static final Pattern AMOUNT = Pattern.compile("\\d*(\\.\\d{0,2})?");

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Builds the whole field as it would read after the edit, because a single typed character
		// can't be judged alone.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (AMOUNT.matcher(result).matches()) {
			// Null accepts the edit. E.g. "12.3" to "12.34" passes and "12.345" is refused; "" and
			// "." also pass.
			return null;
		}
		// refused: keep what the edit would have replaced
		return dest.subSequence(dstart, dend);
	}
}
