/*
 * Delivers a fetched account response, or the API error when fetching fails.
 */
package via.rider.listeners.api;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.AccountResponse;

public interface FetchListener
{
    void onFetched(AccountResponse response);

    void onFetchError(APIError error);
}
