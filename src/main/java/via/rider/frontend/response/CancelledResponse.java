/*
 * Reports whether something was cancelled, with the uuid kept in BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CancelledResponse extends BaseResponse
{
    /**
     * Boxed, so an absent "is_canceled" key leaves null rather than false; note the key is spelled
     * with one l.
     */
    private Boolean isCancelled;

    @JsonCreator
    public CancelledResponse(@JsonProperty("uuid") String uuid, @JsonProperty("is_canceled") Boolean isCancelled) {
        super(uuid);
        this.isCancelled = isCancelled;
    }

    @JsonProperty("is_canceled") public Boolean getCancelled() { return this.isCancelled; }
}
