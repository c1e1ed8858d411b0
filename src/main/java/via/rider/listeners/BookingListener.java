/*
 * Reports either loaded tipping options for a booking or an API error.
 */
package via.rider.listeners;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.TippingOptions;

public interface BookingListener
{
    void onBookingLoaded(TippingOptions tippingOptions);

    void onBookingError(APIError error);
}
