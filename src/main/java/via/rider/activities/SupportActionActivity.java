/*
 * Shows one support issue handed over as intent extras and carries out the action the server
 * attached to its button. onCreate reads the two extras into originalAction and actionDetails,
 * finishes at once if either is missing, and otherwise logs an impression event and fills the
 * screen through bindIssueView. A tap on the action button goes to handleIssueAction, which, by
 * the action details type, dials a phone, builds a support email, opens a web page or sends a
 * request to the server. The server route shows a progress overlay, then a titled dialog whose
 * button closes the screen with a result asking the caller to reload its actions. Permission
 * prompts from the phone and email routes come back through onRequestPermissionsResult to the
 * shared PermissionsHelper.
 */
package via.rider.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;

import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.components.ResizableImageView;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.support.model.ActionListItem;
import via.rider.frontend.support.icon.CheckmarkIcon;
import via.rider.frontend.support.icon.SupportActionIcon;
import via.rider.frontend.request.ExecuteSupportAction;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.RideSummaryCardMessage;
import via.rider.frontend.response.ActionDialog;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.ViaLogger;
import via.rider.util.NetworkUtils;
import via.rider.util.DateFormatter;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.IntentUtils;

public class SupportActionActivity extends BaseToolbarActivity implements View.OnClickListener {
    private static final ViaLogger logger = ViaLogger.forClass(SupportActionActivity.class);

    /**
     * One helper per activity, so the listeners registered in dialPhone and sendSupportEmail can
     * be found when onRequestPermissionsResult forwards the answer.
     */
    private PermissionsHelper permissionHelper = new PermissionsHelper();

    private RelativeLayout progressLayout;
    private CustomTextView screenTitle;
    private CustomTextView issueTitle;
    private CustomTextView issueSubText;
    private CustomButton issueActionButton;
    private ResizableImageView bottomSkyline;
    private CustomTextView goToHistoryView;
    private ImageView reviewingNoShowLogo;
    private View rideDetailsCard;
    private CustomTextView rideOrigin;
    private CustomTextView rideDestination;
    private CustomTextView rideDate;
    private CustomTextView rideTime;
    private CustomTextView rideCost;

    /**
     * Set only from intent extras in onCreate and read later by click handlers; once bindIssueView
     * has run both are non-null, because onCreate finishes otherwise.
     */
    private ActionListItem originalAction;
    private RideSummaryCardMessage actionDetails;

    @Override
    public int getAppsFlyerId() {
        return R.layout.activity_support_action;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressLayout = (RelativeLayout) findViewById(R.id.rlProgressLayout);

        // When there is no toolbar, screenTitle stays null and setScreenTitle skips the title.
        if (toolbar != null) {
            screenTitle = (CustomTextView) toolbar.findViewById(R.id.tvScreenTitle);
        }

        issueTitle =  (CustomTextView) findViewById(R.id.tvIssueTitle);
        issueSubText =  (CustomTextView) findViewById(R.id.tvIssueSubText);
        issueActionButton = (CustomButton) findViewById(R.id.cbIssueAction);
        bottomSkyline =  (ResizableImageView) findViewById(R.id.ivIssueDetailsBottomSkyline);
        goToHistoryView = (CustomTextView) findViewById(R.id.tvGoToHistory);
        goToHistoryView.setVisibility(View.GONE);
        reviewingNoShowLogo = (ImageView) findViewById(R.id.ivReviewingNoShowLogo);
        rideDetailsCard = findViewById(R.id.cvIssueRideDetails);
        rideDate = (CustomTextView) findViewById(R.id.tvIssueRideDetailsDate);
        rideTime = (CustomTextView) findViewById(R.id.tvIssueRideDetailsTime);
        rideCost = (CustomTextView) findViewById(R.id.tvIssueRideDetailsCost);
        rideOrigin = (CustomTextView) findViewById(R.id.tvIssueRideDetailsOrigin);
        rideDestination = (CustomTextView) findViewById(R.id.tvIssueRideDetailsDestination);

        // The || short-circuits: if the original action is missing, actionDetails is never loaded
        // and stays null; finish() does not leave onCreate, so the else branch is what keeps
        // binding from running.
        if (loadOriginalAction() == null || loadActionDetails() == null){
            logger.error("Support: no issue type specified, finishing activity");
            finish();
        } else {
            // Kept as a boxed Long so a ride-less issue can pass null, which the impression event
            // records as "NULL".
            Long rideId = null;
            if (actionDetails.getRideSummary() != null) {
                rideId = actionDetails.getRideSummary().getRideId();
            }
            trackIncidentImpression(originalAction.getActionId(), rideId);
            bindIssueView(originalAction, actionDetails);
        }
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    @Override
    public void onClick(View view) {
        // The history link and the ride card also use this listener, but only the action button id
        // matches a case; other clicks do nothing.
        switch (view.getId()){
            case R.id.cbIssueAction:
                handleIssueAction(actionDetails);
                break;
        }
    }

    private ActionListItem loadOriginalAction(){
        // getSerializableExtra returns null when the extra is absent, which onCreate treats as a
        // reason to finish.
        originalAction = (ActionListItem)this.getIntent().getSerializableExtra("via.rider.activities.SupportActionActivity.SUPPORT_ORIGINAL_ACTION_EXTRA");
        return originalAction;
    }

    private RideSummaryCardMessage loadActionDetails(){
        actionDetails = (RideSummaryCardMessage)this.getIntent().getSerializableExtra("via.rider.activities.SupportActionActivity.SUPPORT_ACTION_DETAILS_EXTRA");
        return actionDetails;
    }

    private void handleIssueAction(@NonNull RideSummaryCardMessage details) {
        logger.debug("Support: issue action click: " + details);

        // Blocks a second tap for a second, so a double tap cannot start two calls, emails or
        // server requests.
        disableClickBriefly(issueActionButton);

        // Only these four types do anything; any other value falls through with no action.
        switch (details.getExecuteAction().getActionDetailsType()) {
            case ActionDetailsCall:
                dialPhone(details.getExecuteAction().getExecuteActionParameters().getDriverPhoneNumber());
                break;
            case ActionDetailsEmail:
                sendSupportEmail(details.getExecuteAction().getExecuteActionParameters().getSupportEmail());
                break;
            case ActionDetailsServer:
                // The ride id comes from the summary, or is null for an issue not tied to a ride;
                // the action id always comes from the list item that opened this screen.
                executeSupportAction(details.getRideSummary() != null ? details.getRideSummary().getRideId() : null, originalAction.getActionId());
                break;
            case ActionDetailsWeb:
                openSupportWebView(details);
                break;
        }
    }

    //region View Setters

    private void setIssueTitle(@NonNull String title) {
        issueTitle.setText(title);
    }

    private void setIssueSubText(@NonNull String subText){
        issueSubText.setText(subText);
    }

    private void setActionButtonText(@NonNull String actionText){
        issueActionButton.setText(actionText);
    }

    private void setRideDate(@NonNull String date) {
        rideDate.setText(date);
    }

    private void setRideCost(@Nullable String cost) {
        // TextUtils.isEmpty covers both null and "", so the cost row is hidden in either case
        // instead of showing a blank.
        if (!TextUtils.isEmpty(cost)) {
            rideCost.setText(cost);
            rideCost.setVisibility(View.VISIBLE);
        } else {
            rideCost.setVisibility(View.GONE);
        }
    }

    private void setRideOrigin(@NonNull String origin) {
        rideOrigin.setText(origin);
    }

    private void setRideDestination(@NonNull String destination) {
        rideDestination.setText(destination);
    }

    private void setRideTime(@Nullable String time) {
        if (!TextUtils.isEmpty(time)) {
            // The time is placed into a formatted string resource rather than shown bare; an empty
            // time hides the row.
            rideTime.setText(getString(R.string.support_action_ride_time, time));
            rideTime.setVisibility(View.VISIBLE);
        } else {
            rideTime.setVisibility(View.GONE);
        }
    }

    private void setScreenTitle(@Nullable String title) {
        if (screenTitle != null) {
            // An empty or null title falls back to the generic support title.
            screenTitle.setText(TextUtils.isEmpty(title) ?getString(R.string.support_title) : title);
        }
    }
    //endregion

    //region View Binders

    private void bindIssueView(@NonNull ActionListItem actionListItem, @NonNull RideSummaryCardMessage details)
    {
        // The history link and ride card get this activity as listener too, though onClick acts
        // only on the action button.
        goToHistoryView.setOnClickListener(this);
        issueActionButton.setOnClickListener(this);
        rideDetailsCard.setOnClickListener(this);

        // Icon and screen title come from the action parameters when present; without them the
        // accident icon and default title are used.
        if (actionListItem.getActionInfo().getActionParameters()!= null) {
        bottomSkyline.setImageResource(actionListItem.getActionInfo().getActionParameters().getSupportActionBigIcon().getIconResId());
        setScreenTitle(actionListItem.getActionInfo().getActionParameters().getActionViewTitle());
        }
        else{
            bottomSkyline.setImageResource(SupportActionIcon.ACCIDENT.getIconResId());
            setScreenTitle(getString(R.string.support_title));
        }
        setIssueTitle(details.getHeader());
        setIssueSubText(details.getSubHeader());
        setActionButtonText(details.getActionButtonTitle());

        // The ride card text is filled only when there is a ride summary; otherwise its views keep
        // their layout contents.
        if (details.getRideSummary() != null) {
            setRideCost(details.getRideSummary().getAmountChargedStr());

            // With no server-written description, date and time are both derived from the
            // timestamp; a written description replaces the date and hides the time row by passing
            // null.
            if (TextUtils.isEmpty(details.getRideSummary().getRideOccurrenceDescription().getText())) {
                setRideDate(DateFormatter.formatDate(details.getRideSummary().getRideOccurrenceDescription().getTimestamp()));
                setRideTime(DateFormatter.formatTime(details.getRideSummary().getRideOccurrenceDescription().getTimestamp()));
            } else {
                setRideDate(details.getRideSummary().getRideOccurrenceDescription().getText());
                setRideTime(null);
            }

            setRideOrigin(details.getRideSummary().getOrigin());
            setRideDestination(details.getRideSummary().getDestination());
        }
    }
    //endregion

    private void setProgressVisible(boolean visible){
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //region Analytics
    private String getIncidentOrigin() {
        // The key uses SupportCenterActivity's name because the extra is read from the intent that
        // started this screen; a missing or empty value reports "support_center".
        String parameter = getIntent().getStringExtra("via.rider.activities.SupportCenterActivity.EXTRA_ACTIVITY_INCIDENT_ORIGIN");
        return TextUtils.isEmpty(parameter) ? "support_center" : parameter;
    }

    private void trackContactInteraction(@NonNull final String incidentType, @NonNull final String contactOption, final Long rideId) {
        // Double-brace initialisation builds an anonymous HashMap subclass; a ride id of 42 is
        // logged as "42", and null as the text "NULL".
        AnalyticsEvents.logEvent("support_center_incident_interaction", MParticle.EventType.Transaction, new HashMap<String, String>() {{
            put("incident_type", incidentType);
            put("contact_option", contactOption);
            put("Ride_id", rideId != null ? String.valueOf(rideId) : "NULL");
        }});
    }

    private void trackIncidentImpression(@NonNull final String incidentType, @Nullable final Long rideId) {
        AnalyticsEvents.logEvent("support_center_incident_impression", MParticle.EventType.Other, new HashMap<String, String>() {{
            put("origin", getIncidentOrigin());
            put("incident_type", incidentType);
            put("Ride_id", rideId == null ? "NULL" : String.valueOf(rideId));
        }});
    }
    //endregion

    //region View Interaction Helpers
    private void disableClickBriefly(@NonNull final View view){
        view.setClickable(false);
        // The lambda runs on the view's handler after 1000 ms, turning clicks back on.
        view.postDelayed(() -> view.setClickable(true), 1000);
    }
    //endregion

    //region Action Execution
    @SuppressLint("MissingPermission")
    private void dialPhone(@NonNull String supportPhone) {
        // The listener gets whether phone permission was granted: granted places the call directly
        // with ACTION_CALL, refused opens the dialer with the number filled in, so both outcomes
        // reach the phone app, and the contact event is logged each time.
        permissionHelper.requestPermissionsWithListener(this, 4, hasPermission -> {
            trackContactInteraction(originalAction.getActionId(), "phone", resolveRideId(actionDetails));
            Intent intent = new Intent(hasPermission
                    ? Intent.ACTION_CALL
                    : Intent.ACTION_DIAL, Uri.parse("tel:" + supportPhone));
            // NEW_TASK lets the phone app start in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }, PermissionsHelper.phonePermissions);
    }

    private void openSupportWebView(@NonNull RideSummaryCardMessage actionDetails) {
        // Without parameters there is no URL, so the tap does nothing beyond the one-second
        // disable.
        if (actionDetails.getExecuteAction().getExecuteActionParameters() != null) {
            trackContactInteraction(originalAction.getActionId(), "zd_ticket", resolveRideId(actionDetails));

            Intent intent = new Intent(this, SupportCenterWebViewActivity.class);
            intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD", actionDetails.getExecuteAction().getExecuteActionParameters().getUrl());
            intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE", getString(R.string.support_title));
            startActivityWithSlide(intent);
        }
    }

    @SuppressLint("MissingPermission")
    private void sendSupportEmail(@NonNull final String supportEmail) {
        logger.info("SupportCenter: onSendUsFeedbackClick");

        trackContactInteraction(originalAction.getActionId(), "email", resolveRideId(actionDetails));

        // Progress is shown before the storage prompt and hidden only inside the email callback,
        // after the start attempt, so it covers the whole prompt-and-compose wait.
        setProgressVisible(true);
        permissionHelper.requestPermissionWithRationale(this,
                getString(R.string.permission_storage_prompt_for_logs), 2, hasPermission -> {
                    // hasPermission is passed on so the email builder knows whether storage access
                    // was granted.
                    IntentUtils.sendSupportEmail(credentialsRepository.getCredentials(), supportEmail, getLastKnownRideId(), allowedIntent -> {
                        try {
                            startActivity(allowedIntent);
                        } catch (ActivityNotFoundException anf) {
                            AlertDialogs.showMessageDialog(this, getString(R.string.couldnt_start_email_app));
                        }
                        setProgressVisible(false);
                    }, hasPermission);
                }, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private void executeSupportAction(@Nullable final Long rideId, @NonNull final String actionId) {
        // Offline, a connection error dialog is shown and no request is sent; online but with no
        // stored session, nothing happens and no progress appears.
        if (NetworkUtils.isNetworkConnected(this)) {
            Optional<AccountSession> accountSession = credentialsRepository.getCredentials();
            if (accountSession.isPresent()) {
                setProgressVisible(true);
                // Server actions report the contact option as the literal "NULL".
                trackContactInteraction(originalAction.getActionId(), "NULL", rideId);
                new ExecuteSupportAction(accountSession.get(), getCityId(), getRegionInfoProvider(),
                        "1", rideId, actionId,
                        (ActionDialog response) -> {
                            logger.info("SupportCenter: execute support action response");
                            // A null response only hides the progress overlay.
                            if (response != null) {
                                handleSupportActionResponse(response);
                            }
                            setProgressVisible(false);
                        }, (APIError error) -> {
                    logger.error("SupportCenter: execute support action error");
                    // Progress is hidden before the error dialog so the overlay does not stay on
                    // screen behind it.
                    setProgressVisible(false);
                    showErrorDialog(error, null);
                }).send();
            }
        } else {
            AlertDialogs.showConnectionErrorDialog(this);
        }
    }

    private void handleSupportActionResponse(@NonNull ActionDialog actionDialog) {
        logger.info("SupportCenter: handle execute support action response");

        // Uses the first button's text, or the localized OK when the list is null or empty;
        // further buttons are ignored.
        String buttonText = actionDialog.getButtons() == null || actionDialog.getButtons().isEmpty() ? getString(R.string.ok) : actionDialog.getButtons().get(0).getText();

        AlertDialogs.showTitledDialog(this, actionDialog.getTitle(), actionDialog.getBody(), buttonText,
                (DialogInterface dialog, int which) -> finishWithReload());

        // The confirmation swaps the screen contents underneath the dialog, so it is already
        // showing when the dialog is dismissed.
        if (!TextUtils.isEmpty(actionDialog.getConfirmationText())) {
            showConfirmation(actionDialog.getConfirmationText(), actionDialog.getSupportActionResponseIcon());
        }
    }

    private void showConfirmation(@NonNull String text, @Nullable CheckmarkIcon icon) {
        // A null icon keeps the image the view already has, but the logo is still made visible.
        if (icon != null) {
            reviewingNoShowLogo.setImageResource(icon.getIconResId());
        }
        reviewingNoShowLogo.setVisibility(View.VISIBLE);

        issueSubText.setVisibility(View.GONE);
        issueActionButton.setVisibility(View.GONE);
        setIssueTitle(text);
    }

    private void finishWithReload() {
        Intent dataIntent = new Intent();
        // RESULT_OK with this flag tells the screen that started this one to reload its action
        // list.
        dataIntent.putExtra("via.rider.activities.SupportCenterActivity.RELOAD_ACTIONS_EXTRA", true);
        setResult(RESULT_OK, dataIntent);
        finish();
    }
    //endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the helper call the listeners registered under request codes 4 and 2.
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Prefers the ride on the issue's summary; otherwise uses the current ride only when this
     * screen was started in a ride and the repository has one; otherwise null, which events record
     * as "NULL".
     */
    private Long resolveRideId(@Nullable final RideSummaryCardMessage actionDetails) {
        Long rideId = null;

        if (actionDetails != null && actionDetails.getRideSummary() != null) {
            rideId = actionDetails.getRideSummary().getRideId();
        } else if (isStartedInRide() && rideRepository.getRideId().isPresent()) {
            rideId = rideRepository.getRideId().orElse(null);
        }

        return  rideId;
    }
}
