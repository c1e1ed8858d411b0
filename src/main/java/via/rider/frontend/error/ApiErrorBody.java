/*
 * Jackson model of a server error JSON body holding message, error code, announcement and uuid.
 * Jackson builds it through the annotated constructor. NetworkErrorParser then reads the four
 * getters to choose and fill an APIError.
 */
package via.rider.frontend.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.dto.Announcement;

public class ApiErrorBody {
    private final String error;
    private final String message;
    private final Announcement announcement;
    /**
     * The uuid is left out of serialized output when null; unlike the other three fields it is not
     * final, though nothing here reassigns it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("uuid")
    private String uuid;

    /**
     * Any of the four properties missing from the JSON arrives as null; the parser's mapper also
     * skips properties not named here.
     */
    @JsonCreator
    ApiErrorBody(
            @JsonProperty("message") String message,
            @JsonProperty("announcement") Announcement announcement,
            @JsonProperty("error") String error,
            @JsonProperty("uuid") String uuid ) {
        this.message = message;
        this.announcement = announcement;
        this.error = error;
        this.uuid = uuid;
    }

    @JsonProperty("announcement")
    public Announcement getAnnouncement() {
        return announcement;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("error")
    public String getError() {
        return error;
    }

    @JsonProperty("uuid")
    public String getUuid() {
        return uuid;
    }


}
