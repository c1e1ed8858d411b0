/*
 * Response that pairs a rider account with two forms of message: a plain string under message and
 * a HeaderText under message_new. Jackson fills all fields through the annotated constructor, and
 * the getters serialize them back.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account2.RiderAccount;
import via.rider.frontend.subscription.HeaderText;

public class AccountMessageUpdate extends BaseResponse {
    private RiderAccount account;
    private String message;
    private HeaderText messageNew;

    @JsonCreator
    public AccountMessageUpdate(@JsonProperty("uuid") String uuid,
                                @JsonProperty("account") RiderAccount account,
                                @JsonProperty("message")String message,
                                @JsonProperty("message_new")HeaderText messageNew) {
        super(uuid);
        this.account = account;
        this.message = message;
        this.messageNew = messageNew;
    }

    @JsonProperty("account")
    public RiderAccount getAccount() {
        return account;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    /**
     * Without this annotation the getter name would give the key newMessage; the explicit name
     * keeps the output on message_new, matching the constructor's input key.
     */
    @JsonProperty("message_new")
    public HeaderText getNewMessage(){
        return messageNew;
    }
}
