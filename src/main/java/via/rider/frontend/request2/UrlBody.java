/*
 * Wraps one URL under the JSON key url and passes null as the client context to ClientRequest; the
 * creator and the getter use the same key.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UrlBody extends ClientRequest {
    private String mUrl;

    @JsonCreator
    public UrlBody(@JsonProperty("url") String url) {
        super(null);
        this.mUrl = url;
    }

    @JsonProperty("url")
    public String getUrl() {
        return mUrl;
    }

}
