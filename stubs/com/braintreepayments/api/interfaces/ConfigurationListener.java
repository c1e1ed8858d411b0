// Stand-in for Braintree's ConfigurationListener (no gateway here, so no configuration is ever fetched).
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.Configuration;

public interface ConfigurationListener extends BraintreeListener {
    void onConfigurationFetched(Configuration configuration);
}
