/*
 * Reports a checked toggle and updated fare figures in cents. The totals and tip options may each
 * be null.
 */
package via.rider.listeners;

import android.support.annotation.Nullable;

import via.rider.frontend.dto.TipOptions;

public interface TripPriceListener
{
    void onToggled(boolean isChecked);

    void onFareUpdated(@Nullable Integer totalToPayInCents, @Nullable Integer fareInCents, @Nullable TipOptions tippingOptions);
}
