/*
 * Jackson builds it through the annotated constructor, which sends the message, error and uuid
 * keys to TException's three-argument constructor. isIllegalPhone returns a boxed Boolean, so a
 * condition such as if (e.isIllegalPhone()) throws NullPointerException when the key was absent;
 * compare with Boolean.TRUE instead.
 */
package via.rider.frontend.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's PhoneVerificationUserError, read from the whole error body: a verification problem
 * the rider can fix. illegal_phone tells whether the phone number itself was refused; it is null
 * when the key is missing.
 */
public class PhoneVerificationUserError extends TException {

    private final Boolean illegalPhone;

    @JsonCreator
    public PhoneVerificationUserError(@JsonProperty("message") String pMessage,
                                      @JsonProperty("error") String pFrontendError,
                                      @JsonProperty("uuid") String pUuid,
                                      @JsonProperty("illegal_phone") Boolean illegalPhone) {
        super(pMessage, pFrontendError, pUuid);
        this.illegalPhone = illegalPhone;
    }

    @JsonProperty("illegal_phone")
    public Boolean isIllegalPhone() {
        return illegalPhone;
    }
}
