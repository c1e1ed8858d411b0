/*
 * Holds one message string alongside the uuid kept by BaseResponse; the constructor binding and
 * the getter both use the message key, so the value round-trips unchanged.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MessageResponse2 extends BaseResponse
{
    private String message;

    @JsonCreator
    public MessageResponse2(@JsonProperty("uuid") String uuid,
                           @JsonProperty("message") String message)
    {
        super(uuid);
        this.message = message;
    }

    @JsonProperty("message")
    public String getMessage()
    {
        return message;
    }
}
