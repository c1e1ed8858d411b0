/*
 * Receives the APIError from a failed request.
 */
package via.rider.listeners.api;

import via.rider.frontend.error.APIError;

public interface ErrorListener
{
    void onErrorResponse(APIError error);
}
