/*
 * Delivers the response after a submission succeeds, or the API error on failure.
 */
package via.rider.listeners.api;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.SpreadTheLoveResponse;

public interface SubmitListener
{
    void onSubmitted(SpreadTheLoveResponse response);

    void onSubmitError(APIError error);
}
