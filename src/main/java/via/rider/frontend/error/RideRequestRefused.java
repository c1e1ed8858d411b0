/*
 * Jackson builds it through the annotated constructor, which routes the message, error and uuid
 * keys to TException's three-argument constructor and keeps url in its own final field. The
 * annotated getter keeps the same key when the error is serialized.
 */
package via.rider.frontend.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's RideRequestRefused error, read from the whole error body. Besides the message it
 * may carry a url with more information for the rider; a missing key leaves its field null.
 */
public class RideRequestRefused extends TException {

    private final String url;

    @JsonCreator
    public RideRequestRefused(@JsonProperty("message") String pMessage,
                              @JsonProperty("error") String pFrontendError,
                              @JsonProperty("uuid") String pUuid,
                              @JsonProperty("url") String url) {
        super(pMessage, pFrontendError, pUuid);
        this.url = url;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }
}
