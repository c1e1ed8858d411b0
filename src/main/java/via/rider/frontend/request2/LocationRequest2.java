/*
 * Wraps a GeoPoint in a LocationStamp and sends it with the session, city id and client details
 * handed to ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.dto.LocationStamp;

/**
 * This is a request carrying location information together with the user asking
 *
 */
public class LocationRequest2 extends ContextualRequest {

    private LocationStamp mLocationObject;

    @JsonCreator
    public LocationRequest2(@JsonProperty("location") GeoPoint geoPoint,
                            @JsonProperty("city_id") Long cityId,
                            @JsonProperty("client_details") ClientContext clientDetails,
                            @JsonProperty("whos_asking") AccountSession accountSession) {
        super(accountSession, cityId, clientDetails);
        // The stamp is built here once, so the location key is read as a GeoPoint but written as
        // this LocationStamp; the two JSON shapes need not match.
        mLocationObject = new LocationStamp(geoPoint);
    }

    @JsonProperty("location")
    public LocationStamp getLocationObject() {
        return mLocationObject;
    }
}
