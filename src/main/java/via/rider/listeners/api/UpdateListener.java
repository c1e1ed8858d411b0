/*
 * Delivers a cancellation response after an update, or the API error on failure.
 */
package via.rider.listeners.api;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.CancellationResponse;

public interface UpdateListener
{
    void onUpdated(CancellationResponse response);

    void onUpdateError(APIError error);
}
