/*
 * Wraps the ride cancellation fee returned by the server. Jackson passes uuid to BaseResponse and
 * stores the cancellation object as given, and getCancellation exposes it under the same
 * cancellation key.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.dto.RideCancellationFee;

public class CancellationResponse extends BaseResponse
{
    private RideCancellationFee cancellation;

    @JsonCreator
    public CancellationResponse(@JsonProperty("uuid") String uuid,
                                             @JsonProperty("cancellation") RideCancellationFee cancellation)
    {
        super(uuid);
        this.cancellation = cancellation;
    }

    @JsonProperty("cancellation")
    public RideCancellationFee getCancellation()
    {
        return cancellation;
    }
}
