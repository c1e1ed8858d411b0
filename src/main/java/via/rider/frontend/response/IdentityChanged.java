/*
 * Announces a new AccountSession together with a message; Jackson reads both from "new_identity"
 * and "message" and writes them back under those keys.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;

public class IdentityChanged extends BaseResponse
{
    /**
     * These fields are not final, but nothing here reassigns them after construction.
     */
    private AccountSession newIdentity;
    private String message;

    @JsonCreator
    public IdentityChanged(@JsonProperty("uuid") String uuid,
                                @JsonProperty("new_identity") AccountSession newIdentity,
                                @JsonProperty("message") String message)
    {
        super(uuid);
        this.newIdentity = newIdentity;
        this.message = message;
    }

    @JsonProperty("new_identity") public AccountSession getNewIdentity() { return this.newIdentity; }

    @JsonProperty("message") public String getMessage() { return this.message; }
}
