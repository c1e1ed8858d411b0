/*
 * Immutable JSON-bound holder for an account's session, pairing the rider type and numeric id with
 * an auth token; Jackson builds it through the annotated constructor and writes it back through
 * the getters under the same snake_case keys.
 */
package via.rider.frontend.account;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AccountSession {
    private final RiderType accountType;
    private final Long id;
    private final String authToken;

    @JsonCreator
    public AccountSession(
            @JsonProperty("acct_type") RiderType accountType,
            @JsonProperty("id") Long id,
            @JsonProperty("auth_token") String authToken) {
        this.accountType = accountType;
        this.id = id;
        this.authToken = authToken;
    }

    @JsonProperty("acct_type")
    public RiderType getAccountType() { return accountType; }

    @JsonProperty("id")
    public Long getId() { return id; }

    @JsonProperty("auth_token")
    public String getAuthToken() { return authToken; }
}
