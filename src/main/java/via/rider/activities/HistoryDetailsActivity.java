/*
 * Shows the details of one ride-history payment event and lets the rider email support about it.
 * onCreate reads a PaymentEvent and its RideDetails from the launching intent and stores the event
 * in historyElement. addInfoCard then inflates a card whose time, address, driver and payment
 * sections are filled by the bind methods. The contact-us text starts a storage-permission request
 * whose result drives sendContactEmail. That method fetches the support address, zips the logs off
 * the main thread and opens an email chooser. The pending log job is held in disposable and
 * dropped in finish, so a late result does not start the chooser after the screen closes.
 */
package via.rider.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mparticle.MParticle;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import singapore.lta.R;

import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.components.HistoryDetailsBottomSheet;
import via.rider.frontend.payment2.PaymentEvent;
import via.rider.frontend.payment2.RideDetails;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.request.GetConfiguration;
import via.rider.listeners.ValueListener;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DateFormatter;
import via.rider.util.DeviceInfo;
import via.rider.util.LogArchiver;
import via.rider.util.NetworkUtils;
import via.rider.util.PermissionsHelper;
import via.rider.util.TextHelper;
import via.rider.util.ViaLogger;

public class HistoryDetailsActivity extends BaseToolbarActivity implements View.OnClickListener {

    /**
     * Logs the contact-email flow, including failures to build the log archive.
     */
    private static final ViaLogger LOGGER = ViaLogger.forClass(HistoryDetailsActivity.class);

    /**
     * The event passed in the intent; every bind method except bindAddresses and bindDriverInfo
     * reads it directly, so it must be assigned before addInfoCard runs.
     */
    private PaymentEvent historyElement;

    private LinearLayout rootLayout;
    private CustomTextView contactUsText;
    private HistoryDetailsBottomSheet supportOptions;
    private CustomTextView toolbarTitle;
    private ImageView noShowLogo;
    private CustomTextView noShowText;
    private CustomTextView issueHeader;
    private CustomButton issueButton;

    private View progressLayout;

    /**
     * Keeps the pending permission request so that onRequestPermissionsResult can send the answer
     * back to sendContactEmail.
     */
    private PermissionsHelper permissionRequester = new PermissionsHelper();
    /**
     * The running log-zipping subscription from sendContactEmail, or null when none has started or
     * finish has disposed it.
     */
    private Disposable disposable;

    @Override
    public int getAppsFlyerId() {
        return R.layout.history_details_activity;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressLayout = findViewById(R.id.rlProgressBar);

        rootLayout = findViewById(R.id.history_details_root);
        contactUsText = findViewById(R.id.history_details_contact_us);
        contactUsText.setOnClickListener(this);

        supportOptions = findViewById(R.id.hdbsSupportOptions);

        noShowLogo = findViewById(R.id.ivHistoryDetailsReviewingNoShowLogo);
        noShowText = findViewById(R.id.ivHistoryDetailsReviewingNoShowText);
        issueHeader = findViewById(R.id.tvHistoryDetailsIssueHeader);
        issueButton = findViewById(R.id.tvHistoryDetailsIssueButton);
        issueButton.setOnClickListener(this);

        // When the caller flags that there is no connection, only an error dialog is shown, and
        // dismissing it closes the screen. The early return skips both the info card and the
        // toolbar title.
        if (getIntent().hasExtra("extra_no_connection") && getIntent().getBooleanExtra("extra_no_connection", false)) {
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> finish());
            return;
        } else {
            // The card is built only when both extras are present. historyElement is assigned
            // first because bindEventTime and getEventIcon read it while the card is being built.
            if (getIntent().hasExtra("extra_history_element") && getIntent().hasExtra("extra_history_details_element")) {
                historyElement = (PaymentEvent) getIntent().getSerializableExtra("extra_history_element");
                addInfoCard((RideDetails) getIntent().getSerializableExtra("extra_history_details_element"));
            }
        }

        // The title switches to the express variant only for rides whose supplier is VIA_EXPRESS,
        // and otherwise keeps the standard title.
        if (toolbar != null) {
            toolbarTitle = this.toolbar.findViewById(R.id.tvHistoryDetailsToolbarTitle);
            if (getIntent().hasExtra("extra_history_details_element")) {
                toolbarTitle.setText(isExpressRide((RideDetails) getIntent().getSerializableExtra("extra_history_details_element")) ?
                    R.string.history_express_detail_toolbar_title :
                    R.string.history_detail_toolbar_title);
            }
        }
    }

    /**
     * Inflates with rootLayout as the parent for layout params but does not attach, because
     * addInfoCard adds the view itself once every section is bound.
     */
    private View inflateLayout(int layoutResId) {
        return LayoutInflater.from(rootLayout.getContext()).inflate(layoutResId, rootLayout, false);
    }

    /**
     * Binds the time, address and driver sections unconditionally; only the payment section has a
     * guard. The contact-us link stays hidden until a card has been built.
     */
    private void addInfoCard(@NonNull final RideDetails historyDetails) {
        View infoCard = inflateLayout(R.layout.history_details_info_card);

        View eventTime = infoCard.findViewById(R.id.rlHistoryDetailsEventTime);
        View eventAddresses = infoCard.findViewById(R.id.rlHistoryDetailsAddresses);
        View driverInfo = infoCard.findViewById(R.id.llHistoryDetailsDriverInfo);
        View paymentInfo = infoCard.findViewById(R.id.llHistoryDetailsPaymentInfo);

        bindEventTime(historyDetails, eventTime);
        bindAddresses(historyDetails, eventAddresses);
        bindDriverInfo(historyDetails, driverInfo);

        // Payment details are hidden when there is no ride cost text, no event, or the remote
        // billing-menu flag is off. Any one of these alone hides the section.
        if (TextUtils.isEmpty(historyDetails.getRideCostStr())
                || historyElement == null
                || !RemoteConfigs.MenuConfig.shouldShowBillingItem()) {
            paymentInfo.setVisibility(View.GONE);
        } else {
            bindPaymentInfo(historyElement, historyDetails, paymentInfo);
        }
        contactUsText.setVisibility(View.VISIBLE);

        rootLayout.addView(infoCard);
    }

    /**
     * Fills the payment section in three independent parts: a direct-payment row, a ride-credit
     * row and the total. The sign of each amount picks which row is shown. A null or zero amount
     * leaves both of its rows in their layout-defined state. For example, a direct amount of 500
     * shows the positive (refund) row, -500 shows the negative (charged) row, and 0 shows neither.
     */
    private void bindPaymentInfo(@NonNull PaymentEvent historyElement, @NonNull final RideDetails historyDetails, @NonNull View paymentInfo) {
        if (historyElement.getDirectAmount() != null) {
            if (historyElement.getDirectAmount() > 0) {
                LinearLayout failedLl = paymentInfo.findViewById(R.id.history_cc_positive_value_failed_tv);
                CustomTextView failedPlaceholder = paymentInfo.findViewById(R.id.history_cc_failed_positive_payment_placeholder);
                RelativeLayout creditCardPositiveRl = paymentInfo.findViewById(R.id.hist_details_cc_positive);
                CustomTextView creditCardPositiveValueTv = paymentInfo.findViewById(R.id.history_cc_positive_value_tv);
                CustomTextView creditCardPositiveInfoTv = paymentInfo.findViewById(R.id.history_cc_positive_info_tv);

                // For a failed payment, the failure row is shown and the placeholder goes
                // INVISIBLE so it still takes space; for a successful one, both are GONE. The
                // amount turns red only on failure.
                failedLl.setVisibility((historyElement.isFailed()) ? View.VISIBLE : View.GONE);
                failedPlaceholder.setVisibility((!historyElement.isFailed()) ? View.GONE : View.INVISIBLE);
                creditCardPositiveRl.setVisibility(View.VISIBLE);
                creditCardPositiveValueTv.setText(historyElement.getDirectAmountStr());
                creditCardPositiveValueTv.setTextColor(historyElement.isFailed() ? ContextCompat.getColor(this, R.color.colorHistoryCardRed) : ContextCompat.getColor(this, R.color.breakdown_text_color));
                if (historyElement.getPaymentMethodType() != null) {
                    // Credit-card and Google Pay refunds share the card text with the last four
                    // digits, which are passed with a light and a medium font name. PayPal has its
                    // own text, and any other type or a null type gets the generic refunded text.
                    switch (historyElement.getPaymentMethodType()) {
                        case CREDIT_CARD:
                        case GOOGLE_PAY:
                            creditCardPositiveInfoTv.setText(TextHelper.applyTypefaces(this,
                                    getString(R.string.history_details_refunded_to_card, TextUtils.isEmpty(historyElement.getCardFourDigits()) ? "" : historyElement.getCardFourDigits()),
                                    Collections.singletonList(historyElement.getCardFourDigits()),
                                    "Roboto-Light.ttf",
                                    "Roboto-Medium.ttf"));
                            break;
                        case PAYPAL:
                            creditCardPositiveInfoTv.setText(R.string.history_details_refunded_to_paypal);
                            break;
                        default:
                            creditCardPositiveInfoTv.setText(R.string.history_details_refunded);
                            break;
                    }
                } else {
                    creditCardPositiveInfoTv.setText(R.string.history_details_refunded);
                }
            } else if (historyElement.getDirectAmount() < 0) {
                LinearLayout failedLl = paymentInfo.findViewById(R.id.history_cc_negative_value_failed_tv);
                CustomTextView failedPlaceholder = paymentInfo.findViewById(R.id.history_cc_failed_payment_placeholder);
                RelativeLayout creditCardNegativeRl = paymentInfo.findViewById(R.id.hist_details_cc_negative);
                CustomTextView creditCardNegativeValueTv = paymentInfo.findViewById(R.id.history_cc_negative_value_tv);
                CustomTextView creditCardNegativeInfoTv = paymentInfo.findViewById(R.id.history_cc_negative_info_tv);

                failedLl.setVisibility((historyElement.isFailed()) ? View.VISIBLE : View.GONE);
                failedPlaceholder.setVisibility((!historyElement.isFailed()) ? View.GONE : View.INVISIBLE);
                creditCardNegativeRl.setVisibility(View.VISIBLE);
                creditCardNegativeValueTv.setText(historyElement.getDirectAmountStr());
                creditCardNegativeValueTv.setTextColor(historyElement.isFailed() ? ContextCompat.getColor(this, R.color.colorHistoryCardRed) : ContextCompat.getColor(this, R.color.breakdown_text_color));
                if (historyElement.getPaymentMethodType() != null) {
                    String paymentMethodName = historyElement.getPaymentMethodName();
                    if (TextUtils.isEmpty(paymentMethodName)) {
                        switch (historyElement.getPaymentMethodType()) {
                            case CASH:
                                creditCardNegativeInfoTv.setText(R.string.history_details_charged_to_cash);
                                break;
                            case CREDIT_CARD:
                                creditCardNegativeInfoTv.setText(TextHelper.applyTypefaces(this,
                                        getString(R.string.history_details_charged_to_card, TextUtils.isEmpty(historyElement.getCardFourDigits()) ? "" : historyElement.getCardFourDigits()),
                                        Collections.singletonList(historyElement.getCardFourDigits()),
                                        "Roboto-Light.ttf",
                                        "Roboto-Bold.ttf"));
                                break;
                            case PAYPAL:
                                creditCardNegativeInfoTv.setText(R.string.history_details_charged_to_paypal);
                                break;
                            case VOUCHER:
                                creditCardNegativeInfoTv.setText(R.string.history_details_charged_to_voucher);
                                break;
                            case OPAL_PAY:
                                creditCardNegativeInfoTv.setText(R.string.history_details_charged_to_opalpay);
                                break;
                            // Types without their own text fall back to the card text with an
                            // empty digits argument.
                            default:
                                creditCardNegativeInfoTv.setText(getString(R.string.history_details_charged_to_card, ""));
                                break;
                        }
                    } else {
                        if (historyElement.getPaymentMethodType().equals(PaymentMethodType.CREDIT_CARD)) {
                            creditCardNegativeInfoTv.setText(
                                    TextHelper.applyTypefaces(this,
                                            getString(R.string.history_details_charged_to_card_template, paymentMethodName, TextUtils.isEmpty(historyElement.getCardFourDigits()) ? "" : historyElement.getCardFourDigits()),
                                            Collections.singletonList(historyElement.getCardFourDigits()),
                                            "Roboto-Light.ttf",
                                            "Roboto-Bold.ttf"));
                        } else {
                            creditCardNegativeInfoTv.setText(getString(R.string.history_details_charged_to_template, paymentMethodName));
                        }
                    }
                } else {
                    creditCardNegativeInfoTv.setText(getString(R.string.history_details_charged_to_card, ""));
                }
            }
        }

        // Ride credit follows the same sign rule as the direct amount: positive shows the positive
        // credit row, negative shows the negative one, and null or zero shows neither.
        if (historyElement.getCreditAmount() != null) {
            if (historyElement.getCreditAmount() > 0) {
                RelativeLayout rideCreditPositiveRl = paymentInfo.findViewById(R.id.hist_details_ride_credit_positive);
                CustomTextView rideCreditPositiveValueTv = paymentInfo.findViewById(R.id.history_ride_credit_positive_value_tv);

                rideCreditPositiveRl.setVisibility(View.VISIBLE);
                rideCreditPositiveValueTv.setText(historyElement.getCreditAmountStr());
            } else if (historyElement.getCreditAmount() < 0) {
                RelativeLayout rideCreditNegativeRl = paymentInfo.findViewById(R.id.hist_details_ride_credit_negative);
                CustomTextView rideCreditNegativeValueTv = paymentInfo.findViewById(R.id.history_ride_credit_negative_value_tv);

                rideCreditNegativeRl.setVisibility(View.VISIBLE);
                rideCreditNegativeValueTv.setText(historyElement.getCreditAmountStr());
            }
        }

        CustomTextView totalTv = paymentInfo.findViewById(R.id.tvHistoryDetailsTotal);
        CustomTextView totalValueTv = paymentInfo.findViewById(R.id.tvHistoryDetailsTotalValue);
        // The total label depends on whether the event is post-ride. The value comes from
        // getAmountText, which here always uses the event's amount because the event is non-null.
        totalTv.setText(historyElement.isPostRide() ? R.string.history_details_total_post_ride : R.string.history_details_total_pre_ride);
        totalValueTv.setText(getAmountText(historyElement, historyDetails));

        paymentInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the driver name only when the feature toggle for driver info is on; otherwise the
     * whole driver section is GONE. The name is passed as the substring for the medium font.
     */
    private void bindDriverInfo(@NonNull final RideDetails historyDetails, @NonNull View driverInfo) {
        if (featureToggleRepository.showDriverInfoInWaitForRide()) {
            CustomTextView driverNameTv = driverInfo.findViewById(R.id.tvHistoryDetailsDriverName);
            driverNameTv.setText(
                TextHelper.applyTypefaces(this,
                    getString(R.string.history_details_driver, historyDetails.getDriverName()),
                    Collections.singletonList(historyDetails.getDriverName()),
                    "Roboto-Light.ttf",
                    "Roboto-Medium.ttf"
                ));
            driverInfo.setVisibility(View.VISIBLE);
        } else {
            driverInfo.setVisibility(View.GONE);
        }
    }

    /**
     * The event icon is always set. The origin and destination texts are filled only when both
     * address lists are non-null and non-empty, and then only the first entry of each list is
     * shown.
     */
    private void bindAddresses(@NonNull final RideDetails historyDetails, @NonNull View eventAddresses) {
        ImageView eventLogo = eventAddresses.findViewById(R.id.ivHistoryDetailsEventLogo);
        CustomTextView originTv = eventAddresses.findViewById(R.id.tvHistoryDetailsOrigin);
        CustomTextView destinationTv = eventAddresses.findViewById(R.id.tvHistoryDetailsDestination);

        eventLogo.setImageResource(getEventIcon());
        if (!(historyDetails.getDestinationAddress() == null || historyDetails.getOriginAddress() == null
                || historyDetails.getDestinationAddress().isEmpty() || historyDetails.getOriginAddress().isEmpty())) {
            // Each replaceAll removes a space, any digit groups of 5 to 7, and one fixed country
            // or state suffix. For example, "5 Elm Ave 60601, Illinois, US" becomes "5 Elm Ave".
            // Without a space directly before the comma, the suffix stays.
            originTv.setText((( historyDetails.getOriginAddress()).get(0)).replaceAll( " (([0-9]{5,7})*, United States)", "").replaceAll( " (([0-9]{5,7})*, New York, US)", "").replaceAll( " (([0-9]{5,7})*, Illinois, US)", ""));
            destinationTv.setText((historyDetails.getDestinationAddress().get(0)).replaceAll( " (([0-9]{5,7})*, United States)", "").replaceAll( " (([0-9]{5,7})*, New York, US)", "").replaceAll( " (([0-9]{5,7})*, Illinois, US)", ""));
        }

    }

    /**
     * The passenger icon and text come from the RideDetails argument, while the date and time come
     * from the stored event.
     */
    private void bindEventTime(@NonNull final RideDetails historyDetails, @NonNull View eventTime) {
        CustomTextView date = eventTime.findViewById(R.id.tvHistoryDetailsDate);
        CustomTextView time = eventTime.findViewById(R.id.tvHistoryDetailsTime);
        CustomTextView passengers = eventTime.findViewById(R.id.tvHistoryDetailsPassengersAmount);
        ImageView passengersIcon = eventTime.findViewById(R.id.ivHistoryDetailsPassengersIcon);

        passengersIcon.setImageResource(getPassengersIcon(historyDetails));

        // The pickup timestamp from the event's ride details is preferred when it is positive.
        // Otherwise the event's own timestamp is used for both the date and the time.
        if (historyElement.getRideHistoryDetails() != null && historyElement.getRideHistoryDetails().getPickupTs() > 0) {
            date.setText(DateFormatter.formatDate(historyElement.getRideHistoryDetails().getPickupTs()));
            time.setText(getString(R.string.support_action_ride_time, DateFormatter.formatTime(historyElement.getRideHistoryDetails().getPickupTs())));
        } else {
            date.setText(DateFormatter.formatDate(historyElement.getEventTs()));
            time.setText(getString(R.string.support_action_ride_time, DateFormatter.formatTime(historyElement.getEventTs())));
        }

        // Counts above 1 use the plural string with the number filled in. Any other count,
        // including 0, shows the one-passenger text.
        passengers.setText(historyDetails.getPassengersCount() > 1
                ? getString(R.string.history_details_multiple_passengers, historyDetails.getPassengersCount()) : getString(R.string.history_details_one_passenger));
    }

    /**
     * Counts 1 to 4 each have their own icon. Every other value, including 0 or a negative count,
     * gets the four-plus icon.
     */
    @DrawableRes
    private int getPassengersIcon(@NonNull RideDetails historyDetails) {
        switch (historyDetails.getPassengersCount()) {
            case 1 : return R.drawable.ic_passengers_one_black;
            case 2 : return R.drawable.ic_passengers_two_black;
            case 3 : return R.drawable.ic_passengers_three_black;
            case 4 : return R.drawable.ic_passengers_four_black;
            default: return R.drawable.ic_passengers_four_plus_black;
        }
    }

    /**
     * Picks the address-card icon from the event type. For RIDE, a waived post-ride event gets the
     * waived icon and a successful post-ride event gets the recharge icon; everything else gets
     * the plain ride icon. A cancellation shows the cancelled icon before the ride and the
     * recharge icon after it. With no event, the plain ride icon is used.
     */
    @DrawableRes
    private int getEventIcon() {
        if (historyElement != null) {
            switch (historyElement.getPaymentEventType()) {
                case RIDE :
                    if (historyElement.isPostRide() && historyElement.isWaived()) {
                        return R.drawable.ic_history_waived_ride;
                    } else if (historyElement.isPostRide() && !historyElement.isFailed()) {
                        return R.drawable.ic_history_recharge;
                    } else {
                        return R.drawable.ic_history_ride;
                    }
                case REFUND :
                    return R.drawable.ic_history_refund_credit;
                case RIDE_CANCEL :
                    return !historyElement.isPostRide() ?  R.drawable.ic_history_ride_cancelled : R.drawable.ic_history_recharge;
                case RIDE_NO_SHOW:
                    return R.drawable.ic_history_no_show;
                case RIDE_PASSENGER_COUNT_CHANGE:
                    return R.drawable.ic_history_plus_passengers;
                default: return R.drawable.ic_history_ride;
            }
        } else {
            return R.drawable.ic_history_ride;
        }
    }

    /**
     * Prefers the event's amount text, then the ride cost, and returns an empty string when both
     * arguments are null.
     */
    protected String getAmountText(PaymentEvent paymentEvent, RideDetails historyDetails) {
        if (paymentEvent != null) {
            return paymentEvent.getAmountStr();
        } else if (historyDetails != null) {
            return historyDetails.getRideCostStr();
        }
        return "";
    }

    @Override
    public void onClick(View v) {
        // Only the contact-us text starts a flow. The issue button is registered as a listener but
        // has no case here, so tapping it does nothing.
        switch (v.getId()) {
            case R.id.history_details_contact_us:
                // Asks for storage access with a rationale under request code 2. sendContactEmail
                // then receives whether the permission was granted, and zips the logs only when it
                // was.
                permissionRequester.requestPermissionWithRationale(
                    this,
                    getString(R.string.permission_storage_prompt_for_logs),
                    2,
                    this::sendContactEmail,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
        }
    }

    /**
     * The progress view is shown here, and doFinally hides it whether the log job succeeds or
     * fails.
     */
    private void sendContactEmail(boolean permissionGranted) {
        progressLayout.setVisibility(View.VISIBLE);
        // The rest of the flow runs inside the email callback, so it uses the server address when
        // one was fetched, or the fallback address otherwise.
        fetchSupportEmail(email -> {
            trackContactUsClick(historyElement.getRideHistoryDetails());
            String rideIdEncoded = "";
            if (historyElement != null && historyElement.getRideHistoryDetails() != null) {
                try {
                    // Encodes the decimal ride id as UTF-8 Base64. If there are no ride details,
                    // the empty string stays and the mail body gets 0 instead.
                    rideIdEncoded = Base64.encodeToString(Long.valueOf(historyElement.getRideHistoryDetails().getRideId()).toString().getBytes("UTF-8"), Base64.DEFAULT);
                } catch (UnsupportedEncodingException e) {
                }
            }
            String uri = "mailto:" + email;
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

            final String finalRideIdEncoded = rideIdEncoded;
            // Zipping runs on the IO scheduler, and the result returns to the main thread before
            // views or the chooser are touched. A null archive path becomes an empty string so the
            // subscriber only has to check for emptiness.
            disposable = Observable.fromCallable((Callable<String>) () -> {
                String fullArchivePath = permissionGranted ? LogArchiver.zipLogs() : "";
                return fullArchivePath == null ? "" : fullArchivePath;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> progressLayout.setVisibility(View.GONE))
                    .subscribe(fullArchivePath -> {
                        // The log archive is attached as a file URI only when a path was produced,
                        // which means the permission was granted and zipping returned a path.
                        if (!TextUtils.isEmpty(fullArchivePath)) {
                            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fullArchivePath));
                        }
                        emailIntent.putExtra(Intent.EXTRA_TEXT,
                                getString(R.string.contact_us_about_ride_mail_body,
                                        DeviceInfo.getAppVersion(this),
                                        DeviceInfo.getDeviceId(this),
                                        TextUtils.isEmpty(finalRideIdEncoded) ? 0 : finalRideIdEncoded));

                        // A chooser lets the rider pick the mail app for the SENDTO intent.
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_via)));
                    }, throwable -> {
                        LOGGER.error("ContactEmail: can't compress logs: " + throwable);
                        AlertDialogs.showMessageDialog(this, getString(R.string.couldnt_start_email_app));});
        });
    }

    /**
     * Gets the support address from the server configuration when online. Each path ends in one
     * listener call with an address: the server value, or the support_email string when the value
     * is empty, the request fails, or there is no network.
     */
    private void fetchSupportEmail(@NonNull ValueListener<String> listener) {
        // request support email from the server if the connection is available
        if (NetworkUtils.isNetworkConnected(this)) {
            LOGGER.debug("ContactEmail: requesting email from the server");
            new GetConfiguration(getCredentials(), getCityId(), getRegionInfoProvider(), Collections.singletonList("contact_us_email_address"),
                    result -> {
                        String email = result.getShareConfiguration().get("contact_us_email_address");
                        listener.onValue(TextUtils.isEmpty(email) ? getString(R.string.support_email) : email);
                    },
                    error -> listener.onValue(getString(R.string.support_email))).send();
        } else {
            LOGGER.debug("ContactEmail: connection is not available. Falling to the default address");
            listener.onValue(getString(R.string.support_email));
        }
    }

    /**
     * Logs the contact-us tap to analytics. The ride id and pickup timestamp are added only when
     * ride details exist; otherwise the event has no data.
     */
    private void trackContactUsClick(RideDetails historyDetailsElement) {
        Map<String, String> eventData = new HashMap<>();
        if (historyDetailsElement != null) {
            eventData.put("Ride_id", String.valueOf(historyDetailsElement.getRideId()));
            eventData.put("ride_timestamp", String.valueOf(historyDetailsElement.getPickupTs()));
        }

        AnalyticsEvents.logEvent("history_contact_us_click", MParticle.EventType.Other, eventData);
    }

    /**
     * False for a null ride or supplier; true only for VIA_EXPRESS.
     */
    private boolean isExpressRide(RideDetails historyDetailsElement) {
        return historyDetailsElement != null
            && historyDetailsElement.getRideSupplier() != null
            && historyDetailsElement.getRideSupplier().equals(RideSupplier.VIA_EXPRESS);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the support-options sheet if it is open, and leaves the screen only on
        // a later press.
        if (supportOptions.isShowing()) {
            supportOptions.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Disposing the log job before closing stops its subscriber from starting the chooser or
        // showing a dialog for a screen that has finished.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the helper as well, so the callback given in onClick runs with the
        // granted flag.
        permissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
