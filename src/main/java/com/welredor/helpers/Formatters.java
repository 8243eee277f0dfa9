package com.welredor.helpers;

import android.content.Context;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Display formatting of server values.
 */
public class Formatters {
	/**
	 * Formats a dollar amount from the server ("12.5") for display ("$12.50" in a US locale);
	 * unparsable text is returned as it is.
	 */
	public static String formatCurrency(Context context, String amount) {
		try {
			NumberFormat format = NumberFormat.getCurrencyInstance(context.getResources().getConfiguration().locale);
			// The locale chooses layout and symbol, but the currency is always USD. Two decimals
			// with half-even rounding: "12.345" gives "$12.34".
			format.setCurrency(Currency.getInstance("USD"));
			// amount must not be null; only NumberFormatException is caught.
			return format.format(new BigDecimal(amount.trim()));
		} catch (NumberFormatException e) {
			return amount;
		}
	}
}
