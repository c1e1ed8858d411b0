// Stand-in for Braintree's Configuration model (no gateway here to fetch one from).
package com.braintreepayments.api.models;

public class Configuration {
}
