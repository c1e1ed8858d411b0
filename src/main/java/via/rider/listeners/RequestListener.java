/*
 * Reports either a ShareConfigMessage on success or an APIError on failure.
 */
package via.rider.listeners;

import via.rider.frontend.error.APIError;
import via.rider.frontend.response.ShareConfigMessage;

public interface RequestListener
{
    void onSuccess(ShareConfigMessage message);

    void onError(APIError error);
}
