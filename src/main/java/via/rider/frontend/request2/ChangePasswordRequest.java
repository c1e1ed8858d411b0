/*
 * Carries the current and new password strings plus the session, city id and client details passed
 * to ContextualRequest; all of it is fixed at construction.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

/**
 * Encapsulates a change password request
 */
public class ChangePasswordRequest extends ContextualRequest {

    /**
     * Both passwords are stored exactly as given; nothing here checks that they differ or are
     * non-empty.
     */
    private final String currentPassword;
    private final String newPassword;

    @JsonCreator
    public ChangePasswordRequest(@JsonProperty("whos_asking") AccountSession whosAsking,
                                 @JsonProperty("city_id") Long cityId,
                                 @JsonProperty("current_password") String currentPassword,
                                 @JsonProperty("new_password") String newPassword,
                                 @JsonProperty("client_details") ClientContext clientContext) {
        super(whosAsking, cityId, clientContext);
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    /**
     * Because ClientRequest.toString serializes the whole object, this getter puts the password
     * into any string form of the request.
     */
    @JsonProperty("current_password")
    public String getCurrentPassword() {
        return currentPassword;
    }

    @JsonProperty("new_password")
    public String getNewPassword() {
        return newPassword;
    }
}
