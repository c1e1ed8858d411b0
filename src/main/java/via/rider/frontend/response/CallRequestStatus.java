/*
 * Wraps the status of a call request as an Announcement under "call_req_status", alongside the
 * uuid kept by BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.dto.Announcement;

public class CallRequestStatus extends BaseResponse
{
    private final Announcement callRequestStatus;

    @JsonCreator
    public CallRequestStatus(@JsonProperty("uuid") String uuid,
                             @JsonProperty("call_req_status") Announcement callRequestStatus)
    {
        super(uuid);
        this.callRequestStatus = callRequestStatus;
    }

    /**
     * Despite its name, this getter returns the "call_req_status" announcement; the class holds no
     * separate driver call data.
     */
    @JsonProperty("call_req_status") public Announcement getDriverCallInfo() { return this.callRequestStatus; }
}
