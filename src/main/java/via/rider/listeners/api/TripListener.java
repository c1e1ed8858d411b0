/*
 * Delivers a ride proposal on success, or an API error on failure.
 */
package via.rider.listeners.api;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.RideProposal;

public interface TripListener
{
    void onSuccess(RideProposal proposal);

    void onError(APIError error);
}
