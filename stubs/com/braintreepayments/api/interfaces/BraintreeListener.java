// Stand-in for Braintree's BraintreeListener marker interface.
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
