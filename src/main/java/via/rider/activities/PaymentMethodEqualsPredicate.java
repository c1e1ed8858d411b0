package via.rider.activities;

import io.reactivex.functions.Predicate;

import via.rider.frontend.payment3.PaymentMethodOption;

/**
 * 	{@link Predicate} which is true when the passed
 *   {@link PaymentMethodOption} is equal to the sourced one.
 */
final class PaymentMethodEqualsPredicate implements Predicate {

	private final PaymentMethodOption paymentMethod;

	private PaymentMethodEqualsPredicate(final PaymentMethodOption method) {
		paymentMethod = method;
	}

	/**
	 * Matching follows PaymentMethodOption.equals.
	 */
	static Predicate of(final PaymentMethodOption paymentMethod) {
		return new PaymentMethodEqualsPredicate(paymentMethod);
	}

	/**
	 * A non-PaymentMethodOption element throws ClassCastException.
	 */
	@Override
	public boolean test(final Object o) {
		return paymentMethod.equals((PaymentMethodOption) o);
	}
}
