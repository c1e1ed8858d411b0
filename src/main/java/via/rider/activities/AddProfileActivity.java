/*
 * Collects the email for a new self-service business profile. The Next button is enabled once the
 * field holds non-blank text, and tapping it shows a progress overlay and sends the email to the
 * server for validation. If validation succeeds and billing config allows adding payment methods,
 * ChangePaymentMethodActivity is opened with the email and flow type, and its OK result is passed
 * back to the caller. Otherwise the profile is created here with AddPersonaRequest. Both routes
 * end with RESULT_OK and optional announcement and new-persona-id extras, and auth errors log the
 * rider out.
 */
package via.rider.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomEditText;
import via.rider.components.ObservableTextWatcher;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.request.AddPersonaRequest;
import via.rider.frontend.request.ValidateEmailForPersonaRequest;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.share.RemoteConfigs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.UiHelper;
import via.rider.util.ProfileUtils;

public class AddProfileActivity extends BaseToolbarActivity {

    private View progressLayout;
    private CustomEditText emailField;
    /**
     * Stays false unless the launching intent carries the from-account extra; it only picks the
     * "Account" or "Billing" label sent to the payment screen.
     */
    private boolean fromAccount;
    private View nextButton;
    private View bottomView;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bottomView = findViewById(R.id.ivBottom);
        // The footer image is shown or hidden by remote config, not by the layout.
        bottomView.setVisibility(RemoteConfigs.ProfileConfig.showFooterImage() ? View.VISIBLE : View.GONE);

        progressLayout = findViewById(R.id.progress_layout);

        nextButton = findViewById(R.id.tvNext);
        // The listener is attached only when the layout has a Next view; the email watcher makes
        // the same null check before toggling it.
        if (nextButton != null) {
            nextButton.setOnClickListener(view -> onNextClick());
        }

        emailField = findViewById(R.id.etEmail);
        emailField.addTextChangedListener(emailWatcher);
        emailField.scrollOnKeyboardOpen(getWindow(), findViewById(R.id.scrollView));

        if (getIntent().hasExtra("via.rider.activities.AddProfileActivity.EXTRA_FROM_ACCOUNT")) {
            fromAccount = getIntent().getBooleanExtra("via.rider.activities.AddProfileActivity.EXTRA_FROM_ACCOUNT", false);
        }
    }

    public void onNextClick() {
        // The overlay shown here is hidden again in both callbacks of the validation request in
        // saveEmail().
        progressLayout.setVisibility(View.VISIBLE);
        saveEmail();
    }

    private void submitNewProfile() {
        // The persona carries only the email and the self-business persona type; its other fields,
        // including the payment card, are left null.
        AddPersonaRequest request = new AddPersonaRequest(
                getCredentials(),
                new Persona(null, emailField.getText().toString(), null,
                        ProfileUtils.ProfileFlowType.NEW_SELF_BUSINESS_PROFILE.getPersonaType(),
                        null, null),
                getCityId(),
                getRegionInfoProvider(),
                payload -> {
                    progressLayout.setVisibility(View.GONE);
                    // The shared state's persona list is replaced with the server's updated list
                    // before finishing, so other screens read the new profile.
                    ViaRiderApplication.getInstance().getSharedState().setPersonas(payload.getPersonas());
                    AnalyticsEvents.logEvent("add_profile_success", MParticle.EventType.Other, new HashMap<String, String>() {{
                        put("profile_type", "Business");
                    }});
                    // A result intent is always returned; each extra is added only when the
                    // payload carries it, so the caller must expect either one to be absent.
                    Intent intent = new Intent();
                    if (payload.getAnnouncement() != null) {
                        intent.putExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_ANNOUNCEMENT_EXTRA", payload.getAnnouncement());
                    }
                    if (payload.getNewPersonaId() != null) {
                        intent.putExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_NEW_PERSONA_ID_EXTRA", payload.getNewPersonaId());
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }, error -> {
            AnalyticsEvents.logEvent("add_profile_failure", MParticle.EventType.Other, new HashMap<String, String>() {{
                put("profile_type", "Business");
            }});
            progressLayout.setVisibility(View.GONE);
            // Rethrowing the error lets the catch clauses dispatch on its type: an AuthError logs
            // the rider out, and an APIError shows the shared error dialog.
            try {
                throw error;
            } catch (AuthError e){
                AnalyticsEvents.logLogout("auth_error", "/account/rider/get");
                UiHelper.logout(AddProfileActivity.this);
            } catch (APIError e) {
                showErrorDialog(error, null);
            }
        });
        request.send();
    }

    /**
     * The watcher reads emailField only when text changes, so it is safe to create it as a field
     * before onCreate assigns the view.
     */
    private ObservableTextWatcher emailWatcher = new ObservableTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // The text is trimmed before its length is checked, so an email of "   " leaves Next
            // disabled while " a " enables it.
            final boolean enableNextButton = emailField.getText().toString().trim().length() > 0;
            if (nextButton != null)
                nextButton.setEnabled(enableNextButton);
        }
    };
    private void saveEmail() {

        ValidateEmailForPersonaRequest request = new ValidateEmailForPersonaRequest(
                getCredentials(), emailField.getText().toString(),
                getCityId(),
                getRegionInfoProvider(),
                payload -> {

                    AnalyticsEvents.logEvent("add_profile_save_email_click", MParticle.EventType.Other, new HashMap<String, String>() {{
                        put("profile_type", "Business");
                    }});
                    progressLayout.setVisibility(View.GONE);
                    // Remote billing config decides the route: the payment screen picks a card
                    // before the profile is created, and the fallback creates the profile without
                    // a card.
                    if (RemoteConfigs.BillingConfig.canAddPaymentMethod()) {
                        Intent intent = new Intent(AddProfileActivity.this, ChangePaymentMethodActivity.class);
                        intent.putExtra("via.rider.activities.BasePaymentMethodsActivity.PROFILE_FLOW_TYPE_EXTRA", ProfileUtils.ProfileFlowType.NEW_SELF_BUSINESS_PROFILE.ordinal());
                        intent.putExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_EMAIL_EXTRA", emailField.getText().toString());
                        intent.putExtra("via.rider.activities.BasePaymentMethodsActivity.FROM_SCREEN_EXTRA", fromAccount ? "Account" : "Billing");
                        // request code checked in onActivityResult
                        startActivityForResultWithSlide(intent, 21);
                    } else {
                        submitNewProfile();
                    }
                }, error -> {
            AnalyticsEvents.logEvent("add_profile_save_email_click", MParticle.EventType.Other, new HashMap<String, String>() {{
                put("profile_type", "Business");
                if (error != null) {
                    // The analytics message falls back in order: the frontend error text, then the
                    // exception message, then the literal "NULL" when both are empty.
                    put("error_message",
                            !TextUtils.isEmpty(error.getFrontendError()) ? error.getFrontendError()
                                : !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "NULL");
                }
            }});
            progressLayout.setVisibility(View.GONE);
            try {
                throw error;
            } catch (AuthError e){
                AnalyticsEvents.logLogout("auth_error", "/account/rider/get");
                UiHelper.logout(AddProfileActivity.this);
            } catch (APIError e) {
                showErrorDialog(error, null);
            }
        });
        request.send();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the payment screen launched with code 21 finishes this screen;
        // its data is forwarded unchanged, so the caller reads the same announcement and
        // persona-id extras that ChangePaymentMethodActivity sets on success. Cancelled results
        // keep the rider here to edit the email.
        if (requestCode == 21
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.profile_new_layout;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }
}
