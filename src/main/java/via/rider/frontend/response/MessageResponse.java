/*
 * Simplest text response: a single "message" string beside the uuid that BaseResponse holds and
 * serializes.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MessageResponse extends BaseResponse
{
    /**
     * Null when the key is absent; unlike in SuccessResponse, a null message is still written out
     * as null.
     */
    private String message;

    @JsonCreator
    public MessageResponse(@JsonProperty("uuid") String uuid,
                                   @JsonProperty("message") String message)
    {
        super(uuid);
        this.message = message;
    }

    @JsonProperty("message") public String getMessage() { return this.message; }
}
