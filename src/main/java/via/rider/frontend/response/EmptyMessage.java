/*
 * Response with no payload of its own; it carries only the uuid that Jackson reads and passes to
 * BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EmptyMessage extends BaseResponse {

    @JsonCreator
    public EmptyMessage(@JsonProperty("uuid") String uuid) {
        super(uuid);
    }
}
