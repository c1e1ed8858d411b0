/*
 * Ties an expense code and note, and optionally a ride supplier and payment nonce, to a ride
 * proposal, along with the shared session, city and client context. Four of the five fields are
 * final and set once by the creator; the nonce field is not final, though nothing here changes it
 * later.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.dto.RideSupplier;

public class ProposalExpenseBody extends ContextualRequest {

    private final Long proposalId;
    /**
     * NON_NULL on this field merges with the ride_supplier getter, so a missing supplier is left
     * out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final RideSupplier rideSupplier;
    /**
     * The field and the getter both name nonce_details and both skip null, so a body without a
     * nonce has no nonce_details key.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("nonce_details")
    private PaymentNonce mNonceDetails;
    /**
     * The expense code and note have no inclusion rule here, so they are written even when null.
     */
    private final String expenseCode;
    private final String expenseNote;

    @JsonCreator
    public ProposalExpenseBody(
            @JsonProperty("whos_asking") AccountSession whosAsking,
            @JsonProperty("city_id") Long cityId,
            @JsonProperty("proposal_id") Long proposalId,
            @JsonProperty("ride_supplier") RideSupplier rideSupplier,
            @JsonProperty("client_details") ClientContext clientDetails,
            @JsonProperty("nonce_details") PaymentNonce nonceDetails,
            @JsonProperty("expense_code") String expenseCode,
            @JsonProperty("expense_note") String expenseNote) {
        super(whosAsking, cityId, clientDetails);
        this.proposalId = proposalId;
        this.rideSupplier = rideSupplier;
        this.mNonceDetails = nonceDetails;
        this.expenseCode = expenseCode;
        this.expenseNote = expenseNote;
    }

    @JsonProperty("proposal_id")
    public Long getProposalId() {
        return proposalId;
    }

    @JsonProperty("ride_supplier")
    public RideSupplier getRideSupplier() {
        return rideSupplier;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("nonce_details")
    public PaymentNonce getNonceDetails() {
        return mNonceDetails;
    }

    @JsonProperty("expense_code")
    public String getExpenseCode() {
        return expenseCode;
    }

    @JsonProperty("expense_note")
    public String getExpenseNote() {
        return expenseNote;
    }
}
