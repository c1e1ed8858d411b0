/*
 * Immutable trio of transit ids (line, pickup station, drop-off station) read from snake_case keys
 * and written back under the same keys.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class TransitRoute implements Serializable {

    /**
     * The ids stay as strings; nothing here checks that the stations belong to the line or differ
     * from each other.
     */
    private final String lineId;
    private final String pickupStationId;
    private final String dropoffStationId;

    /**
     * An absent key leaves its field null.
     */
    @JsonCreator
    public TransitRoute(@JsonProperty("line_id") String lineId,
                        @JsonProperty("pickup_station_id") String pickupStationId,
                        @JsonProperty("dropoff_station_id") String dropoffStationId){
        this.lineId = lineId;
        this.pickupStationId = pickupStationId;
        this.dropoffStationId = dropoffStationId;
    }

    @JsonProperty("line_id")
    public String getLineId(){
        return lineId;
    }

    @JsonProperty("pickup_station_id")
    public String getPickupStationId(){
        return pickupStationId;
    }

    @JsonProperty("dropoff_station_id")
    public String getDropoffStationId(){
        return dropoffStationId;
    }
}
