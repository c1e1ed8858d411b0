/*
 * Response that pairs a rider account with an account session and a message string, on top of the
 * uuid passed to BaseResponse. Jackson builds it through the annotated constructor, and the
 * annotated getters write the values back under the same keys, so reading and writing use the same
 * four names.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.account2.RiderAccount;

public class AccountIdentityMessage extends BaseResponse {
    private final RiderAccount account;
    private final AccountSession whoAmI;
    private final String message;

    @JsonCreator
    public AccountIdentityMessage(@JsonProperty("uuid") String uuid,
                                  @JsonProperty("account") RiderAccount account,
                                  @JsonProperty("my_identity") AccountSession whoAmI,
                                  @JsonProperty("message") String message) {
        super(uuid);
        this.account = account;
        this.whoAmI = whoAmI;
        this.message = message;
    }

    @JsonProperty("account")
    public RiderAccount getAccount() {
        return account;
    }

    /**
     * The JSON key my_identity differs from the field and getter names, so this annotation alone
     * ties them together.
     */
    @JsonProperty("my_identity")
    public AccountSession getWhoAmI() {
        return whoAmI;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }
}
