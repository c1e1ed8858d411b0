/*
 * Holds a verification state and two display titles, read from "state", "resend_title" and
 * "warning_title" and written back under the same keys.
 */
package via.rider.frontend.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class VerificationInfo implements Serializable {
    private VerificationState verificationState;
    private String resendTitle;
    private String warningTitle;

    /**
     * A key missing from the JSON leaves its field null.
     */
    @JsonCreator
    public VerificationInfo(
            @JsonProperty("state") VerificationState verificationState,
            @JsonProperty("resend_title") String resendTitle,
            @JsonProperty("warning_title") String warningTitle) {
        this.verificationState = verificationState;
        this.resendTitle = resendTitle;
        this.warningTitle = warningTitle;

    }
    /**
     * The getter name differs from the field, but the annotation keeps the key "state" for both
     * reading and writing.
     */
    @JsonProperty("state")
    public VerificationState getState() {
        return verificationState;
    }

    @JsonProperty("resend_title")
    public String getResendTitle() {
        return resendTitle;
    }
    @JsonProperty("warning_title")
    public String getWarningTitle() {
        return warningTitle;
    }
}
