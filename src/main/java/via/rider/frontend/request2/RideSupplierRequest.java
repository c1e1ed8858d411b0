/*
 * Same fields and JSON keys as RideSupplierDetailsRequest, ride_id and ride_supplier over the
 * ContextualRequest fields; here the supplier field is not final.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.dto.RideSupplier;

public class RideSupplierRequest extends ContextualRequest {

    private final Long rideId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private RideSupplier rideSupplier;

    @JsonCreator
    public RideSupplierRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                               @JsonProperty("city_id") Long cityId,
                               @JsonProperty("ride_id") Long rideId,
                               @JsonProperty("client_details") ClientContext clientContext,
                               @JsonProperty("ride_supplier") RideSupplier rideSupplier) {
        // Session, city and client details go up in the order ContextualRequest takes them, not
        // the creator's parameter order.
        super(accountSession, cityId, clientContext);
        this.rideId = rideId;
        this.rideSupplier = rideSupplier;
    }

    @JsonProperty("ride_id")
    public Long getRideId() {
        return rideId;
    }

    @JsonProperty("ride_supplier")
    public RideSupplier getRideSupplier() {
        return rideSupplier;
    }

}
