/*
 * Carries one route identifier string under route_identifier, with the shared session, city and
 * client context. The identifier is final and is set only by the creator.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class RouteIdentifierBody extends ContextualRequest {

    private final String mRouteIdentifier;

    @JsonCreator
    public RouteIdentifierBody(@JsonProperty("whos_asking") AccountSession whosAsking,
            @JsonProperty("city_id") Long cityId,
            @JsonProperty("route_identifier") String routeIdentifier,
            @JsonProperty("client_details") ClientContext clientDetails) {
        // The creator takes the city id before the route identifier and the client details last,
        // and forwards only session, city and context to the superclass.
        super(whosAsking, cityId, clientDetails);
        this.mRouteIdentifier = routeIdentifier;
    }

    @JsonProperty("route_identifier")
    public String getRouteIdentifier() {
        return mRouteIdentifier;
    }
}
