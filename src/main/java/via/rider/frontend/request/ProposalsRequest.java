/*
 * Requests ride proposals for a ride request and delivers them as a RideProposalResponse. Every
 * constructor argument except the two listeners is passed straight into a RideRequestCreate body,
 * in the same order. send() hands the getProposals call for that body to ApiRequest, which
 * dispatches the result.
 */
package via.rider.frontend.request;

import java.util.Map;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.dto.RideRequest;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.RideRequestCreate;
import via.rider.frontend.response.RideProposalResponse;

/**
 * RideRequest here is the dto type from via.rider.frontend.dto, not the request2 RideRequest body
 * used by PostRideDataRequest.
 */
public class ProposalsRequest extends ApiRequest<RideProposalResponse, RideRequestCreate> {
    /**
     * usePass is a primitive boolean and can't be null, while deviate, iterative, invoiced, tnc,
     * prescheduled and payAtEnd are boxed Booleans and may be passed as null; paymentChoice is a
     * map of arbitrary values.
     */
    public ProposalsRequest(AccountSession accountSession,
                            Long riderId,
                            RideRequest request,
                            Long rideId,
                            ClientContext clientContext,
                            boolean usePass,
                            Boolean deviate,
                            Map<String, ? extends Object> paymentChoice,
                            Boolean iterative,
                            Boolean invoiced,
                            Boolean tnc,
                            Boolean prescheduled,
                            Boolean payAtEnd,
                            ResponseListener<RideProposalResponse> responseListener,
                            ErrorListener errorListener) {
        // The seven flags from usePass to payAtEnd sit next to each other and most share the type
        // Boolean, so a reorder here or in RideRequestCreate would still compile.
        super(new RideRequestCreate(accountSession,
                        riderId,
                        request,
                        rideId,
                        clientContext,
                        usePass,
                        deviate,
                        paymentChoice,
                        iterative,
                        invoiced,
                        tnc,
                        prescheduled,
                        payAtEnd),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        // Every send builds a fresh getProposals call from the same body.
        send(ApiManager.getInstance().getViaAPI().getProposals(getRequestBody()));
    }
}
