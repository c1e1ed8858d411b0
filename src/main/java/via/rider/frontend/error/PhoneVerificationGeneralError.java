/*
 * Jackson builds this error directly, unlike the plain subclasses: the annotated constructor maps
 * the message, error and uuid keys onto TException's three-argument constructor and keeps
 * contact_us as a MessageRequest. The getter carries the same key, so writing the object back out
 * keeps contact_us under its wire name.
 */
package via.rider.frontend.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.email.MessageRequest;

/**
 * The server's PhoneVerificationGeneralError, read from the whole error body: verification failed
 * for a reason the rider cannot fix, so the body carries the email (contact_us) to write to
 * support. A missing key leaves its field null.
 */
public class PhoneVerificationGeneralError extends TException {

    private final MessageRequest contactUs;

    @JsonCreator
    public PhoneVerificationGeneralError(@JsonProperty("message") String pMessage,
                                         @JsonProperty("error") String pFrontendError,
                                         @JsonProperty("uuid") String pUuid,
                                         @JsonProperty("contact_us") MessageRequest contactUs) {
        super(pMessage, pFrontendError, pUuid);
        this.contactUs = contactUs;
    }

    @JsonProperty("contact_us")
    public MessageRequest getContactUs() {
        return contactUs;
    }
}
