/*
 * Response carrying one LegalLinks object under the JSON key links; the field is final and is set
 * only by the annotated constructor that Jackson calls.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account2.LegalLinks;

public class LinksMessage extends BaseResponse {
    private final LegalLinks links;

    @JsonCreator
    public LinksMessage(@JsonProperty("uuid") String uuid,
                        @JsonProperty("links") LegalLinks links) {
        super(uuid);
        this.links = links;
    }

    @JsonProperty("links")
    public LegalLinks getLinks(){
        return links;
    }
}
