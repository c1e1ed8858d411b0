/*
 * Holds a ProfileUpdateRequest read from "updated_rider_profile", a message and an Announcement.
 * The JSON creator fills each one, and each getter writes it back under the same key; the uuid
 * goes to BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.dto.Announcement;
import via.rider.frontend.account2.ProfileUpdateRequest;

public class RiderProfileUpdate extends BaseResponse
{
    /**
     * The key "updated_rider_profile" differs from the field name, so keep the constructor and
     * getter annotations in step if either changes.
     */
    private ProfileUpdateRequest riderProfile;
    private String message;
    private Announcement announcement;

    @JsonCreator
    public RiderProfileUpdate(@JsonProperty("uuid") String uuid,
                                           @JsonProperty("updated_rider_profile") ProfileUpdateRequest riderProfile,
                                           @JsonProperty("message") String message,
                                           @JsonProperty("announcement") Announcement announcement)
    {
        super(uuid);
        this.riderProfile = riderProfile;
        this.message = message;
        this.announcement = announcement;
    }

    @JsonProperty("updated_rider_profile") public ProfileUpdateRequest getRiderProfile() { return this.riderProfile; }
    @JsonProperty("message") public String getMessage() { return this.message; }
    @JsonProperty("announcement") public Announcement getAnnouncement() { return this.announcement; }
}
