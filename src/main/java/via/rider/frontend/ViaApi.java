/*
 * Declares the server and Google map endpoints as a Retrofit interface, which ApiManager turns
 * into a proxy. Each method returns an unexecuted Call that runs once through execute or enqueue.
 * Server endpoints are POSTs. Their one @Body object is written as JSON by the mapper ApiManager
 * configures, and replies are read into the declared type, skipping unknown fields. Paths with a
 * leading slash resolve against the host root of the base URL, dropping any path in it. Google
 * endpoints are GETs with absolute URLs that bypass the base URL; the client's first interceptor
 * may send them to another host.
 */
package via.rider.frontend;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import via.rider.frontend.request2.ApiKeysRequest;
import via.rider.frontend.request2.AutoRefillRequest;
import via.rider.frontend.request2.AutoRenewRequest;
import via.rider.frontend.request2.CancelPrescheduledRideRequest;
import via.rider.frontend.request2.BaseOnlyBody;
import via.rider.frontend.request2.ChangePasswordRequest;
import via.rider.frontend.request2.ClientOnlyBody;
import via.rider.frontend.request2.ContactRequest;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.request2.EditRecurringRideRequest;
import via.rider.frontend.request2.EmailRequest;
import via.rider.frontend.request2.FeatureToggleRequest;
import via.rider.frontend.request2.FeedbackRequest;
import via.rider.frontend.request2.LocationRequest2;
import via.rider.frontend.request2.LocationUpdateBody;
import via.rider.frontend.request2.LoginBody;
import via.rider.frontend.request2.ManualSelectionRequest;
import via.rider.frontend.request2.PaymentChoiceRequest;
import via.rider.frontend.request2.PaymentMethodRequest;
import via.rider.frontend.request2.PaymentMethodRequest2;
import via.rider.frontend.request2.PaymentMethodUpdateRequest;
import via.rider.frontend.request2.PersonaDetailsRequest;
import via.rider.frontend.request2.PersonaRequest;
import via.rider.frontend.request2.PersonaRequest2;
import via.rider.frontend.request2.PersonaUpdateRequest;
import via.rider.frontend.request2.PhoneBody;
import via.rider.frontend.request2.PhoneContactRequest;
import via.rider.frontend.request2.PhoneVerificationRequest;
import via.rider.frontend.request2.PlainClientRequest;
import via.rider.frontend.request2.PoiTypesBody;
import via.rider.frontend.request2.PolygonWhitelistBody;
import via.rider.frontend.request2.PromoCodeRequest;
import via.rider.frontend.request2.ProposalExpenseBody;
import via.rider.frontend.request2.ProposalRequest;
import via.rider.frontend.request2.PurchaseCreditBody;
import via.rider.frontend.request2.RecurringSeriesRequest;
import via.rider.frontend.request2.RegistrationRequest;
import via.rider.frontend.request2.RideExplanationRequest;
import via.rider.frontend.request2.RideIdRequest;
import via.rider.frontend.request2.RideProposalRequest;
import via.rider.frontend.request2.RideRequest;
import via.rider.frontend.request2.RideRequestCreate;
import via.rider.frontend.request2.RideSupplierDetailsRequest;
import via.rider.frontend.request2.RideSupplierRequest;
import via.rider.frontend.request2.RiderInitRequest;
import via.rider.frontend.request2.RiderProfileUpdateRequest;
import via.rider.frontend.request2.RiderRequest;
import via.rider.frontend.request2.RouteIdentifierBody;
import via.rider.frontend.request2.ScheduledEventsRequest;
import via.rider.frontend.request2.SupportedPaymentMethodsRequest;
import via.rider.frontend.ride.request.ActionRideRequest;
import via.rider.frontend.ride.request.RideActionRequest;
import via.rider.frontend.ride.request.SimpleRideRequest;
import via.rider.frontend.response.AccountIdentityMessage;
import via.rider.frontend.response.AccountInfo;
import via.rider.frontend.response.AccountMessageUpdate;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.Ack;
import via.rider.frontend.response.ActionDialog;
import via.rider.frontend.response.ActionsListMessage;
import via.rider.frontend.response.CallRequestStatus;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.CancellationResponse;
import via.rider.frontend.response.CancelledResponse;
import via.rider.frontend.response.CityResponse;
import via.rider.frontend.response.ClientTokenMessage;
import via.rider.frontend.response.CommuterBenefitsBinsResponse;
import via.rider.frontend.response.CreditCardSetup;
import via.rider.frontend.response.DefaultPaymentInfo;
import via.rider.frontend.response.EditPhoneMessage;
import via.rider.frontend.response.EmailVerificationResponse;
import via.rider.frontend.response.EmptyMessage;
import via.rider.frontend.response.FeedbackAndTippingParams;
import via.rider.frontend.response.FeedbackResponse;
import via.rider.frontend.response.FeedbackResponse2;
import via.rider.frontend.response.GeocodeResultsMessage;
import via.rider.frontend.response.IdentityChanged;
import via.rider.frontend.response.LinksMessage;
import via.rider.frontend.response.LocationsServiceStatusMessage;
import via.rider.frontend.response.MaskedPhoneMessage;
import via.rider.frontend.response.MessageResponse;
import via.rider.frontend.response.MessageResponse2;
import via.rider.frontend.response.PaymentEventsUpdate;
import via.rider.frontend.response.PaymentMethodInfo;
import via.rider.frontend.response.PaymentMethodsResponse;
import via.rider.frontend.response.PersonalMeterInfoResponse;
import via.rider.frontend.response.PersonaChanged;
import via.rider.frontend.response.PersonasMessage;
import via.rider.frontend.response.PersonasResponse;
import via.rider.frontend.response.PersonasUpdate;
import via.rider.frontend.response.PlaceDetailsMessage;
import via.rider.frontend.response.PointsOfInterestMessage;
import via.rider.frontend.response.PopupMessage;
import via.rider.frontend.response.PredictionsMessage;
import via.rider.frontend.response.PrescheduledRecurringSeriesInfo;
import via.rider.frontend.response.PrescheduledRecurringSeriesList;
import via.rider.frontend.response.PricingBreakdownResponse;
import via.rider.frontend.response.PricingProposal;
import via.rider.frontend.response.PricingSchemeInfo;
import via.rider.frontend.response.RideFeedbackResponse;
import via.rider.frontend.response.RideHistoryDetailsResponse;
import via.rider.frontend.response.RideProposal;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.RideSummaryCardMessage;
import via.rider.frontend.response.RiderAccountNotice;
import via.rider.frontend.response.RiderAccountResponse;
import via.rider.frontend.response.RiderProfileUpdate;
import via.rider.frontend.response.RiderSettingsResponse;
import via.rider.frontend.response.RoutesStatusMessage;
import via.rider.frontend.response.RouteStopsMessage;
import via.rider.frontend.response.ServicePolygonsResponse;
import via.rider.frontend.response.ShareConfigMessage;
import via.rider.frontend.response.ShareConfigResponse;
import via.rider.frontend.response.SnappedPointsMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.frontend.response.SuccessResponse;
import via.rider.frontend.response.TimeslotAvailability;
import via.rider.frontend.response.TippingOptions;
import via.rider.frontend.response.WavCodeInfo;

public interface ViaApi {

    // account service

    @POST("/account/rider/login")
    Call<AccountIdentityMessage> login(@Body LoginBody loginBodyMessage);

    /**
     * ContextualRequest is the only body of fourteen endpoints here, so a change to its fields
     * reaches every one of them. This one answers with EmptyMessage, so success is all the caller
     * gets.
     */
    @POST("/account/rider/logout")
    Call<EmptyMessage> logOut(@Body ContextualRequest contextualRequest);

    /**
     * Account creation takes RiderInitRequest, a different body from the RegistrationRequest of
     * the availability check below. The check answers with CreditCardSetup rather than a plain
     * flag.
     */
    @POST("/account/rider/create")
    Call<AccountInfo> createAccount(@Body RiderInitRequest riderInitRequest);

    @POST("/account/rider/check_availability")
    Call<CreditCardSetup> checkNewAccountValid(@Body RegistrationRequest registrationRequest);

    @POST("/account/rider/password/forgot")
    Call<MessageResponse2> forgotPassword(@Body ContactRequest contactRequest);

    @POST("/account/rider/password/change")
    Call<IdentityChanged> changePassword(@Body ChangePasswordRequest changePasswordRequest);

    @POST("/account/rider/get")
    Call<AccountResponse> getAccount(@Body ContextualRequest contextualRequest);

    @POST("/account/rider/credit_card/commuter_benefits")
    Call<CommuterBenefitsBinsResponse> getCommuterBenefits(@Body ContextualRequest contextualRequest);

    /**
     * Remove, edit and add each take their own request type: PaymentMethodRequest2,
     * PaymentMethodUpdateRequest and PaymentMethodRequest. These are separate classes and not
     * interchangeable. Remove answers with DefaultPaymentInfo, while edit and add both answer with
     * PaymentMethodInfo.
     */
    @POST("/account/rider/credit_card/remove")
    Call<DefaultPaymentInfo> removeCreditCard(@Body PaymentMethodRequest2 paymentMethodRequest);

    @POST("/account/rider/credit_card/edit")
    Call<PaymentMethodInfo> editCreditCard(@Body PaymentMethodUpdateRequest paymentMethodUpdateRequest);

    /**
     * The parameter name says update, but the type is PaymentMethodRequest, the add body. The edit
     * endpoint above is the one taking PaymentMethodUpdateRequest.
     */
    @POST("/account/rider/credit_card/add")
    Call<PaymentMethodInfo> addCreditCard(@Body PaymentMethodRequest paymentMethodUpdateRequest);

    @POST("/account/rider/credit/autorefill")
    Call<RiderAccountResponse> setAutoRefill(@Body AutoRefillRequest autoRefillRequest);

    /**
     * The parameter name says refill, but the type is AutoRenewRequest. The result is
     * RiderAccountNotice, unlike the RiderAccountResponse of the auto-refill call above.
     */
    @POST("/account/rider/subscription/auto_renew")
    Call<RiderAccountNotice> setAutoRenewSubscription(@Body AutoRenewRequest autoRefillRequest);

    @POST("/account/rider/enjoy_ride/strings")
    Call<SpreadTheLoveResponse> getEnjoyTheRideScreenStrings(@Body ContextualRequest contextualRequest);

    @POST("/account/rider/payment_method/available_methods")
    Call<PaymentMethodsResponse> getAvailablePaymentMethods(@Body ContextualRequest contextualRequest);

    /**
     * ApiManager's client has connection-failure retry off, so a failed purchase call is not
     * resent by OkHttp. Whether to send it again is left to the caller.
     */
    @POST("/account/rider/purchase/make")
    Call<AccountMessageUpdate> makePurchase(@Body PurchaseCreditBody purchaseCreditMessage);

    @POST("/account/rider/promo_code/apply")
    Call<WavCodeInfo> usePromoCode(@Body PromoCodeRequest promoCodeRequest);

    @POST("/account/rider/pricing/info")
    Call<PricingSchemeInfo> getPricingInfo(@Body ContextualRequest schemeRequest);

    @POST("/account/rider/profile/update")
    Call<RiderProfileUpdate> updateProfile(@Body RiderProfileUpdateRequest riderProfileUpdateRequest);

    @POST("/account/rider/configuration")
    Call<LinksMessage> getRiderConfigurations(@Body ContextualRequest contextualRequest);

    /**
     * Takes BaseOnlyBody instead of ContextualRequest and answers with ShareConfigMessage. This is
     * a different type from the ShareConfigResponse returned by the general configuration endpoint
     * below.
     */
    @POST("/account/rider/share/get")
    Call<ShareConfigMessage> getShareConfigurations(@Body BaseOnlyBody shareConfigRequest);

    @POST("/account/rider/email/verification/resend")
    Call<EmailVerificationResponse> resendEmailVerification(@Body ContextualRequest contextualRequest);

    /**
     * Start and check share the SuccessResponse result but take different bodies:
     * PhoneContactRequest for start, PhoneVerificationRequest for check.
     */
    @POST("/account/rider/phone/verification/start")
    Call<SuccessResponse> startVerification(@Body PhoneContactRequest phoneContactRequest);

    @POST("/account/rider/phone/verification/check")
    Call<SuccessResponse> checkVerification(@Body PhoneVerificationRequest phoneVerificationRequest);

    @POST("/account/rider/phone/validate")
    Call<EditPhoneMessage> checkNewPhoneValid(@Body PhoneBody phoneBody);

    /**
     * Each persona endpoint answers with its own type. Choose gives PersonasResponse, add
     * PersonaChanged, update PersonasMessage, delete PersonasUpdate and email validation Ack, so
     * callers read each result separately.
     */
    @POST("/account/rider/persona/choose")
    Call<PersonasResponse> choosePersonaRequest(@Body PersonaRequest2 personaRequest);

    @POST("/account/rider/persona/add")
    Call<PersonaChanged> addPersonaRequest(@Body PersonaRequest personaRequest);

    @POST("/account/rider/persona/update")
    Call<PersonasMessage> updatePersonaRequest(@Body PersonaUpdateRequest personaUpdateRequest);

    @POST("/account/rider/persona/delete")
    Call<PersonasUpdate> deletePersonaRequest(@Body PersonaDetailsRequest personaDetailsRequest);

    @POST("/account/rider/persona/validate_email")
    Call<Ack> validateEmailForPersonaRequest(@Body EmailRequest emailRequest);

    /**
     * Sits under /account/general rather than /account/rider, and is the only endpoint here taking
     * ApiKeysRequest.
     */
    @POST("/account/general/config/get")
    Call<ShareConfigResponse> getConfiguration(@Body ApiKeysRequest apiKeysRequest);

    // rider service

    @POST("/ops/rider/ride/cancel")
    Call<CancellationFeedback> cancelRide(@Body RideSupplierRequest rideSupplierRequest);

    /**
     * Looking up the cancellation fee takes RideSupplierDetailsRequest. Cancelling itself takes
     * RideSupplierRequest and answers with CancellationFeedback instead of CancellationResponse.
     */
    @POST("/ops/rider/ride/cancel/fee")
    Call<CancellationResponse> getCancellationDetails(@Body RideSupplierDetailsRequest rideSupplierRequest);

    @POST("/ops/rider/ride/details")
    Call<RideHistoryDetailsResponse> getRideHistoryDetails(@Body RideIdRequest rideIdRequest);

    /**
     * Posting feedback answers with FeedbackResponse2. Reading feedback details below answers with
     * FeedbackResponse, a separate type.
     */
    @POST("/ops/rider/ride/feedback")
    Call<FeedbackResponse2> addRideFeedback(@Body FeedbackRequest feedbackMessage);

    @POST("/ops/rider/ride/request_driver_call")
    Call<CallRequestStatus> driverCall(@Body ContextualRequest contextualRequest);

    @POST("/ops/rider/ride/feedbackdetails")
    Call<FeedbackResponse> getRideFeedbackDetails(@Body RideExplanationRequest rideExplanationRequest);

    /**
     * This and getPostRideData take the same RideRequest body (ride id, city and client context).
     */
    @POST("/ops/rider/ride/feedbackparams")
    Call<RideFeedbackResponse> getFeedbackParams(@Body RideRequest rideRequest);

    /**
     * The service area and the manual-selection whitelists take different bodies:
     * ManualSelectionRequest and PolygonWhitelistBody.
     */
    @POST("/ops/rider/city/polygon/get")
    Call<ServicePolygonsResponse> getServiceArea(@Body ManualSelectionRequest manualSelectionRequest);

    @POST("/ops/rider/polygon/whitelist")
    Call<LocationsServiceStatusMessage> getManualSelectionWhitelists(@Body PolygonWhitelistBody polygonWhitelistBody);

    /**
     * Accepting answers with RideProposal, not the RideProposalResponse that the proposal fetch
     * further down returns.
     */
    @POST("/ops/rider/proposal/accept")
    Call<RideProposal> acceptProposal(@Body ProposalExpenseBody acceptProposalMessage);

    @POST("/ops/rider/payment/breakdown")
    Call<PricingBreakdownResponse> getPriceBreakdown(@Body ProposalRequest priceBreakdownMessage);

    /**
     * The body carries only the session, city and client context.
     */
    @POST("/ops/rider/payment_method/client_token/get")
    Call<ClientTokenMessage> getNoncePaymentToken(@Body ClientOnlyBody paymentTokenRequest);

    @POST("/ops/rider/ride/post_ride_data/get")
    Call<FeedbackAndTippingParams> getPostRideData(@Body RideRequest postRideDataRequest);

    /**
     * Both tipping endpoints take PaymentChoiceRequest and answer with TippingOptions; only the
     * path differs.
     */
    @POST("/ops/rider/ride/tipping/post_ride")
    Call<TippingOptions> getPostRideTipping(@Body PaymentChoiceRequest _requestMessage);

    @POST("/ops/rider/ride/tipping")
    Call<TippingOptions> getTipping(@Body PaymentChoiceRequest paymentChoiceRequest);

    /**
     * The long is sent as a request header named timeout, converted to its decimal string. It is
     * set per call, apart from the client-wide timeouts fixed when ApiManager builds the client.
     */
    @POST("/ops/rider/heartbeat")
    Call<RideStateMessage> heartBeat(@Header("timeout") long timeout, @Body LocationUpdateBody heartbeatMessage);

    /**
     * Same header, body and result type as heartBeat; only the path differs.
     */
    @POST("/ops/rider/heartbeat/non_important")
    Call<RideStateMessage> heartBeatNonImportant(@Header("timeout") long timeout, 
            @Body LocationUpdateBody locationUpdateBody);
    
    /**
     * Despite its name, this takes SupportedPaymentMethodsRequest and answers with
     * RiderSettingsResponse.
     */
    @POST("/ops/rider/feature_toggles/get")
    Call<RiderSettingsResponse> featureToggle(@Body SupportedPaymentMethodsRequest paymentMethodsRequest);

    /**
     * Declared as Object, so Jackson builds maps for JSON objects and lists for arrays. Callers
     * must convert the result themselves; the same holds for the prescheduled rides, scheduler
     * toggle and street view calls.
     */
    @POST("/ops/rider/ride/summary")
    Call<Object> getRidesSummary(@Body ContextualRequest contextualRequest);

    /**
     * The only endpoint here taking PlainClientRequest.
     */
    @POST("/ops/rider/ride/prescheduled/get")
    Call<Object> getPrescheduledRides(@Body PlainClientRequest contextualRequest);

    /**
     * The three live-support endpoints sit under /account even though they are listed with the
     * rider service. Each takes its own request type from the ride request package.
     */
    @POST("/account/rider/live_support/action_list/get")
    Call<ActionsListMessage> getSupportActionsList(@Body SimpleRideRequest simpleRideRequest);

    @POST("/account/rider/live_support/action_view/get")
    Call<RideSummaryCardMessage> getSupportActionDetails(@Body ActionRideRequest actionRideRequest);

    @POST("/account/rider/live_support/action/execute")
    Call<ActionDialog> executeSupportAction(@Body RideActionRequest actionRideRequest);

    /**
     * Payment history takes ScheduledEventsRequest and answers with PaymentEventsUpdate.
     */
    @POST("/ops/rider/payment/history")
    Call<PaymentEventsUpdate> getPaymentHistory(@Body ScheduledEventsRequest upcomingEventsRequest);

    @POST("/account/rider/pricing_scheme/popup")
    Call<PopupMessage> getPopup(@Body ContextualRequest contextualRequest);

    /**
     * The path starts with /rider/trip, outside both the /ops and /account prefixes used
     * elsewhere.
     */
    @POST("/rider/trip/poi/get")
    Call<PointsOfInterestMessage> getPoiList(@Body PoiTypesBody poiTypesBody);

    @POST("/ops/rider/maskedphone")
    Call<MaskedPhoneMessage> getMaskedPhone(@Body ContextualRequest contextualRequest);

    @POST("/ops/rider/ride/personal_meter/info")
    Call<PersonalMeterInfoResponse> getPersonalMeterInfo(@Body RiderRequest riderRequest);

    /**
     * The recurring series list is fetched under /ops/rider/ride. Cancel, validate, book and edit
     * sit under /ops/rider/proposal.
     */
    @POST("/ops/rider/ride/prescheduled/recurring/get")
    Call<PrescheduledRecurringSeriesList> getRecurringPreScheduledRide(@Body ContextualRequest riderRequest);

    @POST("/ops/rider/proposal/prescheduled/recurring/cancel")
    Call<CancelledResponse> cancelRecurringPreScheduledRide(@Body CancelPrescheduledRideRequest riderRequest);

    /**
     * Validate and book take the same RecurringSeriesRequest type, so one body can be validated
     * and then booked. Validate answers with PricingProposal, while book and edit answer with
     * PrescheduledRecurringSeriesInfo.
     */
    @POST("/ops/rider/proposal/prescheduled/recurring/validate")
    Call<PricingProposal> validateRecurringPreScheduledRide(@Body RecurringSeriesRequest riderRequest);

    @POST("/ops/rider/proposal/prescheduled/recurring/book")
    Call<PrescheduledRecurringSeriesInfo> bookRecurringPreScheduledRide(@Body RecurringSeriesRequest riderRequest);

    @POST("/ops/rider/proposal/prescheduled/recurring/edit")
    Call<PrescheduledRecurringSeriesInfo> editRecurringPreScheduledRide(@Body EditRecurringRideRequest seriesRequest);

    /**
     * The only endpoint here taking LocationRequest2.
     */
    @POST("/ops/rider/city/get")
    Call<CityResponse> getCity(@Body LocationRequest2 locationRequest);

    @POST("/ops/rider/proposal/prescheduled/timeslots")
    Call<TimeslotAvailability> getPrescheduledTimeslots(@Body ContextualRequest contextualRequest);

    /**
     * The proposal fetch takes RideRequestCreate. Cancelling a proposal takes RideProposalRequest
     * and answers with MessageResponse, separate from MessageResponse2.
     */
    @POST("/ops/rider/proposal/get")
    Call<RideProposalResponse> getProposals(@Body RideRequestCreate rideRequest);

    @POST("/ops/rider/proposal/cancel")
    Call<MessageResponse> cancelRideProposal(@Body RideProposalRequest proposalRequest);

    /**
     * The only path under /ops/scheduler, and its result is an untyped Object.
     */
    @POST("/ops/scheduler/featuretoggle/state/change")
    Call<Object> featureToggleState(@Body FeatureToggleRequest feature);

    // google api
    
    @GET("https://maps.googleapis.com/maps/api/place/autocomplete/json")
    Call<PredictionsMessage> getLocationFromAddressWebWithLocation(
            @Query("input") String address, @Query("key") String appId,
            @Query("location") String location, @Query("radius") String radius);

    /**
     * Retrofit URL-encodes each query value. A null value leaves its parameter out, and the key is
     * passed in on every call.
     */
    @GET("https://maps.googleapis.com/maps/api/geocode/json")
    Call<GeocodeResultsMessage> getLocationFromAddress(@Query("address") String location, @Query("key") String appId);

    /**
     * The place id goes in a query parameter named placeid.
     */
    @GET("https://maps.googleapis.com/maps/api/place/details/json")
    Call<PlaceDetailsMessage> getPlaces(@Query("placeid") String location, @Query("key") String appId);

    /**
     * The caller builds the whole URL. A relative one resolves against the server base URL. An
     * absolute one to maps.googleapis.com goes through the host rewrite in ApiManager's client.
     */
    @GET
    Call<RoutesStatusMessage> getDirections(@Url String url);

    /**
     * The boolean is sent as true or false, and the path string is URL-encoded as one query value.
     */
    @GET("https://roads.googleapis.com/v1/snapToRoads")
    Call<SnappedPointsMessage> getSnapToRoad(@Query("path") String path, 
            @Query("interpolate") boolean interpolatepolyline, @Query("key") String appId);

    /**
     * Heading is a boxed Double, so passing null leaves the heading parameter out of the request.
     */
    @GET("https://maps.googleapis.com/maps/api/streetview/metadata")
    Call<Object> getStreetViewMetadata(@Query("location") String location, 
            @Query("key") String appId, @Query("heading") Double options);

    /**
     * Although listed after the Google calls, this is a server POST that resolves against the base
     * URL like the others.
     */
    @POST("/ops/rider/route/get")
    Call<RouteStopsMessage> getRoute(@Body RouteIdentifierBody optionsBody);
}
