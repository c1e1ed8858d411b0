/*
 * Carries one recurring-series prescheduled ride plus an edit_all flag, along with the session,
 * city id and client details passed to ContextualRequest. The ride object is kept by reference, so
 * it is serialized in whatever state it is in when the request is written.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.recurring.PrescheduledRide;

/**
 * request class containing PrescheduledRide,AccountSession Object to edit a recurring Prescheduled ride
 */
public class EditRecurringRideRequest extends ContextualRequest {


    private PrescheduledRide mPrescheduledRecurringSeriesRide;

    /**
     * Boxed Boolean: true, false, or null when edit_all is missing, and null is passed through
     * unchanged.
     */
    private Boolean mEditAll;


    @JsonCreator
    public EditRecurringRideRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                                    @JsonProperty("city_id") Long cityId,
                                    @JsonProperty("prescheduled_recurring_series_ride") PrescheduledRide prescheduledRide,
                                    @JsonProperty("edit_all") Boolean editAll,
                                    @JsonProperty("client_details") ClientContext clientContext) {
        super(accountSession, cityId, clientContext);
        this.mPrescheduledRecurringSeriesRide = prescheduledRide;
        this.mEditAll = editAll;
    }

    @JsonProperty("prescheduled_recurring_series_ride")
    public PrescheduledRide getPrescheduledRecurringSeriesRide() {
        return mPrescheduledRecurringSeriesRide;
    }

    @JsonProperty("edit_all")
    public Boolean getEditAll() {
        return mEditAll;
    }
}
