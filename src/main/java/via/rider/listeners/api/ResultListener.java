/*
 * Delivers cancellation feedback as the result, or the API error on failure.
 */
package via.rider.listeners.api;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.CancellationFeedback;

public interface ResultListener
{
    void onResult(CancellationFeedback response);

    void onResultError(APIError error);
}
