/*
 * Carries one email verification state from a JSON response. Jackson fills it through the
 * annotated constructor, which passes uuid up to BaseResponse, and the getter writes it back under
 * the same key.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.verification.VerificationInfo;

public class EmailVerificationResponse extends BaseResponse implements Serializable {

    /**
     * Stays null when the JSON has no email_verification_state key.
     */
    private VerificationInfo emailVerificationState;

    @JsonCreator
    public EmailVerificationResponse(@JsonProperty("uuid") String uuid,
                                     @JsonProperty("email_verification_state") VerificationInfo emailVerificationState) {
        super(uuid);
        this.emailVerificationState = emailVerificationState;
    }

    @JsonProperty("email_verification_state")
    public VerificationInfo getEmailVerificationState() {
        return emailVerificationState;
    }
}
