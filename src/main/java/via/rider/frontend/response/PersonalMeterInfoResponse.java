/*
 * Carries one Announcement object for the personal meter, read from and written to
 * personal_meter_info. The constructor forwards uuid to BaseResponse, and the final field cannot
 * change afterwards.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.dto.Announcement;

public class PersonalMeterInfoResponse extends BaseResponse {

    /**
     * Null when the key is absent.
     */
    private final Announcement personalMeterInfo;

    @JsonCreator
    public PersonalMeterInfoResponse(@JsonProperty("uuid") String uuid,
                                     @JsonProperty("personal_meter_info") Announcement personalMeterInfo) {
        super(uuid);
        this.personalMeterInfo = personalMeterInfo;
    }

    @JsonProperty("personal_meter_info")
    public Announcement getPersonalMeterInfo() {
        return personalMeterInfo;
    }
}
