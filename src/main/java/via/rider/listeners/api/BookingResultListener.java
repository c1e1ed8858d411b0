/*
 * Delivers the ride proposal response from a booking, or an API error.
 */
package via.rider.listeners.api;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.RideProposalResponse;

public interface BookingResultListener
{
    void onBooked(RideProposalResponse response);

    void onBookError(APIError error);
}
