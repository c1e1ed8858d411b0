/*
 * Response to a phone edit that carries an optional message and a flag, keyed
 * should_verify_phone_on_edit, telling whether the edited phone must be verified.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EditPhoneMessage extends BaseResponse {

    /**
     * NON_NULL leaves the message key out of the serialized output when the value is null, instead
     * of writing message: null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("message")
    private String mMessage;
    /**
     * Primitive, so with default Jackson settings a missing should_verify_phone_on_edit key yields
     * false.
     */
    private boolean mShouldVerifyPhone;

    @JsonCreator
    public EditPhoneMessage(@JsonProperty("uuid") String uuid,
                            @JsonProperty("message") String message,
                            @JsonProperty("should_verify_phone_on_edit") boolean shouldVerifyPhone) {
        super(uuid);
        mMessage = message;
        mShouldVerifyPhone = shouldVerifyPhone;
    }

    @JsonProperty("should_verify_phone_on_edit")
    public boolean isShouldVerifyPhone() {
        return mShouldVerifyPhone;
    }


    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("message")
    public String getMessage() {
        return mMessage;
    }
}
