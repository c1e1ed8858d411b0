/*
 * Delivers a ride state message with a flag saying whether to emit config, or an API error.
 */
package via.rider.listeners.api;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.RideStateMessage;

public interface TokenListener
{
    void onTokenReceived(RideStateMessage response, boolean emitConfig);

    void onTokenError(APIError error);
}
