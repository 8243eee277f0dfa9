package com.welredor.qp.payment;

import com.welredor.qp.transport.PaymentMethodResponse;

import java.util.ArrayList;

public class PaymentMethodManager {
	private static ArrayList<PaymentMethodResponse> sPayments = new ArrayList<>();
	
	/**
	 * The current collection of payment cards that are registered to the user.
	 * @return The current set of payment registrations.
	 */
	public static ArrayList<PaymentMethodResponse> getPaymentMethods() {
		return sPayments;
	}

	/**
	 * Replaces the contents of the shared list in place, so a list obtained earlier from
	 * getPaymentMethods stays current. A null argument leaves it empty.
	 */
	public static void setPaymentMethods(ArrayList<PaymentMethodResponse> paymentList) {
		sPayments.clear();
		if (paymentList != null) {
			sPayments.addAll(paymentList);
		}
	}
}
