/*
 * Reports success or failure with an optional message beside the uuid held by BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SuccessResponse extends BaseResponse
{
    /**
     * Primitive, so a missing "success" key parses as false, not null.
     */
    private boolean mSuccess;

    /**
     * NON_NULL sits on both this field and its getter, so a null message is left out of serialized
     * output, as BaseResponse does for the uuid.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("message")
    private String mMessage;

    @JsonCreator
    public SuccessResponse(@JsonProperty("uuid") String uuid,
                           @JsonProperty("success") boolean isSuccess,
                           @JsonProperty("message") String message)
    {
        super(uuid);
        this.mSuccess = isSuccess;
        this.mMessage = message;
    }

    @JsonProperty("success") public boolean isSuccess() {return this.mSuccess;}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("message")
    public String getMessage() { return this.mMessage; }
}
