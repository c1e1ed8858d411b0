/*
 * Rx filter predicate that passes an option only when the given list contains it, using the list's
 * contains and so PaymentMethodOption equality; intersectPaymentMethods relies on it.
 */
package via.rider.activities;

import io.reactivex.functions.Predicate;

import java.util.List;

import via.rider.frontend.payment3.PaymentMethodOption;

final class PaymentMethodInListPredicate implements Predicate {

	private final List paymentMethods;

	private PaymentMethodInListPredicate(final List list) {
		paymentMethods = list;
	}

	static Predicate containedIn(final List paymentMethods) {
		return new PaymentMethodInListPredicate(paymentMethods);
	}

	@Override
	public boolean test(final Object o) {
		return paymentMethods.contains((PaymentMethodOption) o);
	}
}
