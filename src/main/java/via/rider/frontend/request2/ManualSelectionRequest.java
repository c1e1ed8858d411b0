/*
 * Tells the server that the client supports manual selection, on top of the session, city and
 * client details.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class ManualSelectionRequest extends ContextualRequest {
    private boolean mIsSupportManualSelection;

    @JsonCreator
    public ManualSelectionRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                                  @JsonProperty("client_details") ClientContext client_details,
                                  @JsonProperty("city_id") Long city_id) {
        // The constructor takes no support_manual_selection parameter, so any such key in incoming
        // JSON is not read and the flag is always written as true.
        super(whos_asking, city_id, client_details);

        mIsSupportManualSelection = true;
    }

    @JsonProperty("support_manual_selection")
    public boolean isSupportManualSelection() {
        return mIsSupportManualSelection;
    }
}
