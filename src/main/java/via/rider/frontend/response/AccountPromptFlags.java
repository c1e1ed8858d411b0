/*
 * Holds two account prompt flags sent by the server. Jackson builds it from a JSON object through
 * the annotated constructor, and the annotated getters write the flags back under the same
 * snake_case keys.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AccountPromptFlags extends BaseResponse implements Serializable {
    /**
     * Boxed Boolean rather than boolean, so a key missing from the JSON leaves null here, and
     * callers must tell that apart from false.
     */
    private Boolean askToChangePassword;
    private Boolean forceToUpdateCreditCard;

    @JsonCreator
    public AccountPromptFlags(@JsonProperty("uuid") String uuid,
                              @JsonProperty("ask_to_change_password") Boolean askToChangePassword,
                              @JsonProperty("force_to_update_credit_card") Boolean forceToUpdateCreditCard) {
        super(uuid);
        this.askToChangePassword = askToChangePassword;
        this.forceToUpdateCreditCard = forceToUpdateCreditCard;
    }

    @JsonProperty("ask_to_change_password")
    public Boolean getAskToChangePassword() {
        return askToChangePassword;
    }

    @JsonProperty("force_to_update_credit_card")
    public Boolean getForceToUpdateCreditCard() {
        return forceToUpdateCreditCard;
    }
}
