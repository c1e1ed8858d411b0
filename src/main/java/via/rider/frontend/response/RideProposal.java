/*
 * Response that proposes a ride: ride details, the ride supplier, a header string and a message
 * for accepting the proposal. Every field is final and set once by the annotated constructor,
 * which Jackson calls with the values of ride_details, ride_supplier, header and
 * accept_proposal_message; the getters write the same keys back.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideSupplier;

public class RideProposal extends BaseResponse {

    private final RideDetails rideDetails;
    private final RideSupplier rideSupplier;
    private final String header;
    private final String acceptProposalMessage;


    /**
     * Under default Jackson settings, any of these keys that is missing from the JSON arrives as
     * null, and the constructor stores it without checks.
     */
    @JsonCreator
    public RideProposal(@JsonProperty("uuid") String uuid,
                    @JsonProperty("ride_details") RideDetails rideDetails,
                        @JsonProperty("ride_supplier") RideSupplier rideSupplier,
                        @JsonProperty("header") String header,
                        @JsonProperty("accept_proposal_message") String acceptProposalMessage) {

        super(uuid);
        this.rideDetails = rideDetails;
        this.rideSupplier = rideSupplier;
        this.header = header;
        this.acceptProposalMessage = acceptProposalMessage;
    }

    @JsonProperty("ride_details")
    public RideDetails getRideDetails() {
        return rideDetails;
    }

    @JsonProperty("ride_supplier")
    public RideSupplier getRideSupplier() {
        return rideSupplier;
    }

    @JsonProperty("header")
    public String getHeader() {
        return header;
    }

    @JsonProperty("accept_proposal_message")
    public String getAcceptProposalMessage() {
        return acceptProposalMessage;
    }
}
