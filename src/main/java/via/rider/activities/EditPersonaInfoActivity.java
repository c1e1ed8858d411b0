/*
 * Lets the rider change the email on one profile (persona) and save it to the server. onCreate
 * reads the persona and an optional payment method id from the intent and pre-fills the email
 * field. A text watcher enables save only for a non-blank email that differs from the original.
 * Saving checks the network, then submitEmail sends an UpdatePersonaRequest with a copy of the
 * persona carrying the new email. On success it stores the returned personas in shared state and
 * returns the new email to the caller.
 */
package via.rider.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.ObservableTextWatcher;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.request.UpdatePersonaRequest;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.NetworkUtils;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class EditPersonaInfoActivity extends BaseToolbarActivity {

    private static final ViaLogger LOG = ViaLogger.forClass(EditPersonaInfoActivity.class);
    /**
     * Null when the intent has no EXTRA_PERSONA_INFO; submitEmail then does nothing.
     */
    private Persona persona;
    protected CustomTextView saveButton;
    private View progressView;
    private CustomTextView titleView;
    private CustomEditText emailField;
    private String originalEmail;
    /**
     * -1 means no card was passed, in which case submitEmail uses the persona's default payment
     * method.
     */
    private long selectedCardId = -1;

    private ObservableTextWatcher emailWatcher = new ObservableTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            boolean shouldEnable = emailField.getText().toString().trim().length() > 0 &&
                    !emailField.getText().toString().equals(originalEmail);

            saveButton.setEnabled(shouldEnable);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("via.rider.activities.EditAccountActivity.EXTRA_PERSONA_INFO")) {
            persona = (Persona) getIntent().getSerializableExtra("via.rider.activities.EditAccountActivity.EXTRA_PERSONA_INFO");
        }

        if (getIntent().hasExtra("via.rider.activities.EditAccountActivity.EXTRA_SELECTED_CARD_ID")) {
            selectedCardId = getIntent().getLongExtra("via.rider.activities.EditAccountActivity.EXTRA_SELECTED_CARD_ID", -1L);
        }

        emailField = (CustomEditText) findViewById(R.id.etEmail);
        emailField.addTextChangedListener(emailWatcher);
        progressView = findViewById(R.id.progress_layout);
        saveButton = (CustomTextView) findViewById(R.id.btnAction);

        titleView = (CustomTextView) findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.profile_edit_email));

        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection a dialog is shown, and save is re-enabled when it is
                    // dismissed; otherwise the email is submitted.
                    if (!NetworkUtils.isNetworkConnected(EditPersonaInfoActivity.this)) {
                        AlertDialogs.showConnectionErrorDialog(EditPersonaInfoActivity.this, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveButton.setEnabled(true);

                            }
                        });
                    } else {
                        submitEmail();
                    }


                }
            });
        }

        if (persona != null) {
            originalEmail = persona.getEmail();
            emailField.setText(originalEmail);
            // Save starts disabled because the field holds the unchanged original email. The
            // cursor is placed at the end of the text.
            saveButton.setEnabled(false);
            findViewById(R.id.email).setVisibility(View.VISIBLE);
            emailField.setSelection(emailField.getText().length());
        }


        // The footer image appears only when the remote profile config turns it on.
        findViewById(R.id.ivBottom).setVisibility(RemoteConfigs.ProfileConfig.showFooterImage() ? View.VISIBLE : View.GONE);

    }

    public void submitEmail() {
        if (persona != null) {
            progressView.setVisibility(View.VISIBLE);
            long selectedPaymentId = selectedCardId;

            // When no card id was passed, the persona's default payment method id is looked up
            // from its persona id.
            if (selectedCardId == -1) {
                selectedPaymentId = ProfileUtils.getPersonaDefaultPaymentMethodId(persona.getPersonaId());
            }

            // Only the email and payment method id come from this screen; the id, type, autorenew
            // and autorefill flags are copied from the original persona.
            Persona personaForUpdate = new Persona(
                    persona.getPersonaId(),
                    emailField.getText().toString(),
                    selectedPaymentId,
                    persona.getPersonaType(),
                    persona.isAutorenew(),
                    persona.isAutorefill()
            );

            new UpdatePersonaRequest(getCredentials(), getCityId(), getRegionInfoProvider(), personaForUpdate, null, response -> {
                // The server's persona list replaces the one in shared state before the new email
                // is returned in the result and the screen closes.
                ViaRiderApplication.getInstance().getSharedState().setPersonas(response.getPersonas());
                progressView.setVisibility(View.GONE);
                Intent resultData = new Intent();
                resultData.putExtra("via.rider.activities.EditAccountActivity.EXTRA_EMAIL", emailField.getText().toString());
                setResult(RESULT_OK, resultData);
                finish();
            }, error -> {
                progressView.setVisibility(View.GONE);

                // Rethrowing the error sorts it by its concrete type: an AuthError logs the rider
                // out, and other APIErrors show an error dialog. The screen stays open in both
                // cases.
                try {
                    throw error;
                } catch (AuthError e) {
                    AnalyticsEvents.logLogout("auth_error", "/account/rider/get");
                    UiHelper.logout(EditPersonaInfoActivity.this);
                } catch (APIError e) {
                    showErrorDialog(error, null);
                }

            }).send();
        }
    }


    @Override
    public int getAppsFlyerId() {
        // Returns the content layout for this screen.
        return R.layout.edit_account_activity;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar_edit_account;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }
}
