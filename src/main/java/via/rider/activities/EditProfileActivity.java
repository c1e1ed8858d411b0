/*
 * Shows a screen for one rider profile with its icon, name, email and the card list from the base
 * payment-methods screen, and lets the user edit the email or remove the profile. Tapping the
 * email row opens EditPersonaInfoActivity with request code 26, and onActivityResult reads the new
 * email back under that same code. Removal runs removeProfile, then the confirm dialog, then
 * deleteProfile, which sends a DeletePersona request. On success the shared persona list is
 * replaced and the screen finishes with RESULT_OK. On failure the error's type decides between
 * logout, a titled dialog or the generic error dialog.
 */
package via.rider.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.dialogs.ConfirmDialog;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.InvalidPersona;
import via.rider.frontend.request.DeletePersona;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.KeyboardVisibilityObserver;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;

/**
 * profileFlowType, personaInfo, defaultCardId and recyclerView are not declared here, so they come
 * from BasePaymentMethodsActivity; this class reads and updates them.
 */
public class EditProfileActivity extends BasePaymentMethodsActivity {
    // ui
    private ImageView profileLogo;
    private CustomTextView profileName;
    private CustomTextView emailView;
    private CustomTextView paymentMethodsDescription;
    private View removeProfileButton;
    /**
     * Placeholder for the remove button: it is shown while the keyboard is hidden, and the real
     * button takes its place while the keyboard is up.
     */
    private View removeProfileFakeButton;
    /**
     * Full-screen progress view, shown only while the delete request is in flight and hidden again
     * in both callbacks.
     */
    private View progressLayout3;

    // dialogs
    private ConfirmDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class call comes first; every view lookup and inherited field below is used
        // only after it.
        super.onCreate(savedInstanceState);

        progressLayout3 = findViewById(R.id.progress_layout);

        profileLogo = (ImageView) findViewById(R.id.ivProfileLogo);
        profileName = (CustomTextView) findViewById(R.id.tvProfileName);

        emailView = (CustomTextView) findViewById(R.id.tvEmail);
        paymentMethodsDescription = (CustomTextView) findViewById(R.id.tvPaymentMethodsDescription);
        paymentMethodsDescription.setText(getString(R.string.edit_cards_select_card));

        removeProfileButton = findViewById(R.id.btnRemoveProfile);
        removeProfileFakeButton = findViewById(R.id.btnRemoveProfileFake);
        // Turns off nested scrolling on the inherited card list, so the list scrolls with the page
        // that holds it rather than on its own.
        recyclerView.setNestedScrollingEnabled(false);

        if (profileFlowType != null) {
            profileLogo.setImageResource(profileFlowType.getPersonaType().getPrimaryStatesIconId());
            profileName.setText(profileFlowType.getPersonaType().getTextId());

            // Removal is offered only for a non-PERSONAL profile when the rider has more than one
            // persona. In the offered case the real button is INVISIBLE, not GONE, so it keeps its
            // layout space under the visible placeholder.
            if (profileFlowType.getPersonaType() == PersonaType.PERSONAL || !ProfileUtils.hasMultiplePersonas()) {
                removeProfileFakeButton.setVisibility(View.GONE);
                removeProfileButton.setVisibility(View.GONE);
            } else {
                removeProfileFakeButton.setVisibility(View.VISIBLE);
                removeProfileButton.setVisibility(View.INVISIBLE);
            }
        }

        if (personaInfo != null) {
            emailView.setText(personaInfo.getEmail());
        }

        // confirm dialog
        confirmDialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deleteProfile();
            }
        });
        // Back presses and outside taps do not dismiss the dialog, so it closes only through its
        // own buttons.
        confirmDialog.setCancelable(false);

        // swap the real and the placeholder remove buttons as the keyboard shows and hides
        KeyboardVisibilityObserver.addKeyboardListener(this, new KeyboardVisibilityObserver.KeyboardListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible, int keyboardHeight) {
                // Uses the same test as onCreate, so the buttons swap only on screens where
                // removal is offered at all.
                if (profileFlowType != null && profileFlowType.getPersonaType() != PersonaType.PERSONAL && ProfileUtils.hasMultiplePersonas()) {
                    if (keyboardVisible) {
                        findViewById(R.id.btnRemoveProfileFake).setVisibility(View.GONE);
                        findViewById(R.id.btnRemoveProfile).setVisibility(View.VISIBLE);
                    } else {
                        // Restoring the placeholder waits 100 ms after the keyboard hides, while
                        // showing the real button happens at once.
                        UiHelper.runOnMainThreadDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                findViewById(R.id.btnRemoveProfileFake).setVisibility(View.VISIBLE);
                                                                findViewById(R.id.btnRemoveProfile).setVisibility(View.INVISIBLE);
                                                            }
                                                        },
                                100L);
                    }
                }
            }
        });

        findViewById(R.id.llEmail).setOnClickListener(
                view -> {
                    Intent intent = new Intent(EditProfileActivity.this,
                                               EditPersonaInfoActivity.class);

                    // Sends the current persona and the card id last stored by selectCardById;
                    // request code 26 must match the check in onActivityResult.
                    intent.putExtra("via.rider.activities.EditAccountActivity.EXTRA_PERSONA_INFO", personaInfo);
                    intent.putExtra("via.rider.activities.EditAccountActivity.EXTRA_SELECTED_CARD_ID", defaultCardId);
                    startActivityForResultWithSlide(intent, 26);
                });
    }

    public void removeProfile(View view) {
        // Logs the click before anything else, so the event is recorded even when the dialog is
        // not shown. The guard skips the dialog while the activity is finishing or the dialog is
        // already open, so repeated taps open only one.
        AnalyticsEvents.logEvent("delete_profile_click", MParticle.EventType.Other, new HashMap<String, String>() {
            {
                put("profile_type", "Business");
            }
        });
        // show the confirmation dialog
        if (!isFinishing() && confirmDialog != null && !confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    @Override
    public ProfileUtils.ProfileFlowType getProfileFlowType() {
        return profileFlowType;
    }

    @Override
    public void selectCardById(final long cardId) {
        // Only records the id; it goes out as an extra the next time the email screen is opened.
        defaultCardId = cardId;
    }

    public void deleteProfile() {
        if (personaInfo != null) {
            // Nothing happens when personaInfo is null, because the request needs its persona id.
            progressLayout3.setVisibility(View.VISIBLE);

            DeletePersona request = new DeletePersona(getCredentials(),
                                                        getCityId(),
                                                        getRegionInfoProvider(),
                                                        personaInfo.getPersonaId(),
                                                        response -> {
                                                            // update personas
                                                            ViaRiderApplication.getInstance()
                                                                               .getSharedState()
                                                                               .setPersonas(response.getPersonas());
                                                            AnalyticsEvents.logEvent("delete_profile_success", MParticle.EventType.Other, new HashMap<String, String>() {
                                                                {
                                                                    put("profile_type", "Business");
                                                                }
                                                            });
                                                            progressLayout3.setVisibility(View.GONE);
                                                            setResult(RESULT_OK);
                                                            finish();
                                                        },
                                                        error -> {
                                                            progressLayout3.setVisibility(View.GONE);

                                                            AnalyticsEvents.logEvent("delete_profile_failure", MParticle.EventType.Other, new HashMap<String, String>() {
                                                                {
                                                                    put("profile_type", "Business");
                                                                    if (error != null) {
                                                                        // The message is chosen in order: frontend error,
                                                                        // then the exception message, then the literal
                                                                        // "NULL". For example, an empty frontend error with
                                                                        // the message "timeout" logs "timeout", and two
                                                                        // empty values log "NULL".
                                                                        put("error_message",
                                                                            TextUtils.isEmpty(error.getFrontendError()) ? TextUtils.isEmpty(error.getMessage()) ? "NULL" : error.getMessage() : error.getFrontendError());
                                                                    }
                                                                }
                                                            });
                                                            // Rethrowing the error lets the catch clauses pick
                                                            // the handling by its runtime type. AuthError and
                                                            // InvalidPersona are tried before the APIError
                                                            // fallback, and the logging above has already run
                                                            // for every case.
                                                            try {
                                                                throw error;
                                                            }
                                                            catch (AuthError e) {
                                                                AnalyticsEvents.logLogout("auth_error",
                                                                                          "/account/rider/get");
                                                                UiHelper.logout(
                                                                        EditProfileActivity.this);
                                                            }
                                                            catch (InvalidPersona e) {
                                                                // Shows the server's message when there is one;
                                                                // otherwise it shows the generic server-error
                                                                // string.
                                                                AlertDialogs.showTitledDialog(
                                                                        EditProfileActivity.this,
                                                                        null,
                                                                        TextUtils.isEmpty(error
                                                                                                  .getMessage())
                                                                        ? getString(R
                                                                                            .string
                                                                                            .error_server)
                                                                        : error.getMessage(),
                                                                        getString(R.string
                                                                                          .got_it));
                                                            }
                                                            catch (APIError e1) {
                                                                // Any other APIError falls through to the base
                                                                // class's error dialog.
                                                                showErrorDialog(error, null);
                                                            }
                                                        });
            request.send();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        // Acts only on a successful return from the email screen that carries the email extra. The
        // shown email comes straight from the extra.
        if (requestCode == 26 && resultCode == RESULT_OK && data.hasExtra(
                "via.rider.activities.EditAccountActivity.EXTRA_EMAIL")) {
            emailView.setText(data.getStringExtra("via.rider.activities.EditAccountActivity.EXTRA_EMAIL"));
            if (personaInfo != null) {
                // personaInfo is re-read from ProfileUtils by the same id, so a later delete or
                // email edit uses the refreshed record.
                personaInfo = ProfileUtils.findPersonaById(personaInfo.getPersonaId());
            }
        }
        // The base class still gets every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void loadCards() {
    }

    @Override
    public int getAppsFlyerId() {
        // Returns the layout resource for this screen, profile_edit_layout, from the method named
        // getAppsFlyerId.
        return R.layout.profile_edit_layout;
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
    public boolean isGooglePayAvailable() {
        // Always reports Google Pay as available for this screen, whatever the device.
        return true;
    }
}
