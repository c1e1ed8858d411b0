/*
 * Response carrying a single client token string under the JSON key client_token, built by Jackson
 * through the annotated constructor.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientTokenMessage extends BaseResponse {
    private String mClientToken;

    @JsonCreator
    public ClientTokenMessage(@JsonProperty("uuid") String uuid, @JsonProperty("client_token") String clientToken) {
        super(uuid);
        this.mClientToken = clientToken;
    }

    @JsonProperty("client_token")
    public String getClientToken() {
        return mClientToken;
    }
}
