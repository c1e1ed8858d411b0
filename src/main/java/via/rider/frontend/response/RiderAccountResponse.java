/*
 * Carries a rider account object and an accompanying message. Jackson reads them through the
 * annotated constructor, and the getters write them back under rider_account and message; uuid
 * goes to BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account2.RiderAccount;

public class RiderAccountResponse extends BaseResponse {

    /**
     * These fields are not final, but nothing here assigns them after the constructor. Each is
     * null when its key is absent.
     */
    private RiderAccount riderAccount;

    private String message;

    @JsonCreator
    public RiderAccountResponse(@JsonProperty("uuid") String uuid,
                                @JsonProperty("rider_account") RiderAccount riderAccount,
                                @JsonProperty("message") String message) {
        super(uuid);
        this.riderAccount = riderAccount;
        this.message = message;
    }

    @JsonProperty("rider_account")
    public RiderAccount getRiderAccount() {
        return riderAccount;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }
}
