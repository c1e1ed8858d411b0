/*
 * Verification status whose JSON form is a lowercase label; NOT_VERIFIED writes "not verified",
 * with a space, not its constant name.
 */
package via.rider.frontend.verification;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public enum  VerificationState implements Serializable {
    NONE("none"),
    VERIFIED("verified"),
    NOT_VERIFIED("not verified");
    private String mVerificationStateName;
    VerificationState(String verificationStateName) {
        mVerificationStateName = verificationStateName;
    }
    @JsonValue
    public String getVerificationStateName() {
        return mVerificationStateName;
    }
}
