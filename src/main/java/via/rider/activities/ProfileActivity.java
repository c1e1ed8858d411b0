/*
 * Drives the rider's account screen, showing name, phone, email, the default payment method,
 * persona rows, a wheelchair-accessible (WAV) toggle and an email-verification resend prompt.
 * Nothing is fetched in onCreate. When the API client connects, or fails to connect, the activity
 * calls fetchCityForLocation with a listener that calls reportFailure, which sends GetAccount.
 * ProfileResponseListener then saves the account in shared state, fills the form and acts on
 * results that onActivityResult kept back. removePhoto redraws persona rows and payment details
 * from shared state, both on every resume and after each account response. The progress overlay is
 * shown when a request starts and hidden through startImageCrop.
 */
package via.rider.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.google.android.gms.common.ConnectionResult;
import com.mparticle.MParticle;

import java.util.ArrayList;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.PaymentMethodAdapter3;
import via.rider.components.CustomTextView;
import via.rider.components.calendar.EmailVerificationResendView;
import via.rider.config.Country;
import via.rider.dialogs.EmailVerificationDialog;
import via.rider.eventbus.event.EmailVerifiedEvent;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.ActionButton;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.dto.CardAction;
import via.rider.frontend.card.ViewableCardDetails;
import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;
import via.rider.frontend.account2.ProfileUpdateRequest;
import via.rider.frontend.account2.WavRequirement;
import via.rider.frontend.verification.VerificationState;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.ChoosePersona;
import via.rider.frontend.request.GetAccount;
import via.rider.frontend.request.LogOut;
import via.rider.frontend.request.ResendEmailVerificationRequest;
import via.rider.frontend.request.UpdateProfileRequest;
import via.rider.frontend.response.AccountResponse;
import via.rider.listeners.ToggleListener;
import via.rider.listeners.CompleteListener;
import via.rider.model.GetAccountFailure;
import via.rider.model.StopWithTier;
import via.rider.repository.EmailVerificationRepository;
import via.rider.share.HeartBeatManager;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.CountryUtils;
import via.rider.util.IntentUtils;
import via.rider.util.Optional;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * The checked-change callback only acts for the WAV switch, and it is registered on that switch
 * only through setWavSwitchChecked.
 */
public class ProfileActivity extends BasePhotoActivity implements CompoundButton.OnCheckedChangeListener {

    private static final ViaLogger log = ViaLogger.forClass(ProfileActivity.class);

    private View profileForm;
    private View nameLayout;
    private View phoneNumberLayout;
    private View emailLayout;
    private CustomTextView nameText;
    private CustomTextView phoneText;
    private CustomTextView emailText;
    private View changePasswordLink;
    private CustomTextView cardNameText;
    private CustomTextView cardDigitsText;
    private ImageView cardLogo;
    private View dotsLayout;
    private ImageView defaultLogo;
    private RecyclerView profilesList;
    private View bottomView;
    private CustomTextView profilesTitle;
    /**
     * Holds a request-code-23 result until the next account response uses it. A null value means
     * nothing is waiting, and the field is cleared as soon as the confirm dialog is shown.
     */
    private Intent paymentChangeIntent = null;
    protected View logoutButton;
    private View progressLayout;
    private PaymentMethodAdapter3 profileAdapter;
    private LinearLayout emailSection;
    private LinearLayout paymentMethodLayout;
    private RelativeLayout wavToggleContainer;
    private CustomTextView wavToggleDescription;
    private Switch wavToggle;
    /**
     * Null until the first account response. It is then replaced by each account response and by
     * each successful WAV update, sent to EditAccountInfoActivity, and changed in place by the WAV
     * toggle before the update request goes out.
     */
    private ProfileUpdateRequest riderProfile;
    private CustomTextView countryPhoneCode;
    private ImageView countryCodeImage;
    /**
     * Holds a request-code-25 result until the next account response shows its dialog. A null
     * value means nothing is waiting.
     */
    private Intent editAccountResultIntent = null;
    private EmailVerificationResendView resendEmailView;
    /**
     * Keeps the flag for whether a verification email was resent. resendEmailView's visibility is
     * always taken from this flag.
     */
    private EmailVerificationRepository emailVerificationRepository;

    /**
     * Used by the name, email and phone rows. The view id picks the edit type, and an id outside
     * the switch starts the editor with no edit type extra. Request code 25 is the code that
     * onActivityResult matches to keep the result.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Intent i = new Intent(ProfileActivity.this, EditAccountInfoActivity.class);
            i.putExtra("via.rider.activities.EditAccountActivity.EXTRA_RIDER_PROFILE", riderProfile);
            switch (v.getId()) {
                case R.id.llPhoneNumber:
                    i.putExtra("via.rider.activities.EditAccountActivity.EXTRA_EDIT_TYPE", EditAccountInfoActivity.EditType.PHONE);
                    break;
                case R.id.llName:
                    i.putExtra("via.rider.activities.EditAccountActivity.EXTRA_EDIT_TYPE", EditAccountInfoActivity.EditType.NAME);
                    break;
                case R.id.llEmail:
                    i.putExtra("via.rider.activities.EditAccountActivity.EXTRA_EDIT_TYPE", EditAccountInfoActivity.EditType.EMAIL);
                    break;
            }
            startActivityForResultWithSlide(i, 25);
        }
    };

    /**
     * Called when a persona row in the adapter is tapped, and opens that persona's profile editing
     * through ProfileUtils.
     */
    private PaymentMethodAdapter3.PaymentSelectListener announcementListener = new PaymentMethodAdapter3
            .PaymentSelectListener
            () {

        @Override
        public void onPaymentSelected(final StopWithTier announcement) {
            ProfileUtils.startProfileEdit(ProfileActivity.this, announcement, true);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view setup because the resend view's first visibility, set at the end
        // of onCreate, reads it.
        emailVerificationRepository = new EmailVerificationRepository(this);

        this.profileForm = findViewById(R.id.profile_form);

        this.nameLayout = findViewById(R.id.llName);
        this.nameLayout.setOnClickListener(editClickListener);

        this.emailLayout = findViewById(R.id.llEmail);
        this.emailLayout.setOnClickListener(editClickListener);

        this.phoneNumberLayout = findViewById(R.id.llPhoneNumber);
        this.phoneNumberLayout.setOnClickListener(editClickListener);

        this.nameText = (CustomTextView) findViewById(R.id.tvName);
        this.profilesTitle = (CustomTextView) findViewById(R.id.tvProfilesTitle);

        this.phoneText = (CustomTextView) findViewById(R.id.cell_phone);
        this.emailText = (CustomTextView) findViewById(R.id.tvEmail);

        this.changePasswordLink = findViewById(R.id.change_password_link);

        this.bottomView = findViewById(R.id.ivBottom);

        this.bottomView.setVisibility(RemoteConfigs.ProfileConfig.showFooterImage() ? View.VISIBLE : View.GONE);

        this.cardNameText = (CustomTextView) findViewById(R.id.tvCardName);
        this.cardDigitsText = (CustomTextView) findViewById(R.id.tvCardDigits);
        this.cardLogo = (ImageView) findViewById(R.id.ivCardLogo);
        this.dotsLayout = findViewById(R.id.llDots);
        // Looks up the same id as emailLayout, so hiding emailSection in removePhoto also hides
        // the tappable email row.
        this.emailSection = (LinearLayout) findViewById(R.id.llEmail);

        paymentMethodLayout = (LinearLayout) findViewById(R.id.llPaymentMethod);
        paymentMethodLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                ProfileUtils.startChangePaymentMethod(ProfileActivity.this, "Account", false);
            }
        });
        // Only a first value. removePhoto recomputes it on every resume and also hides the row
        // when personas can be switched.
        paymentMethodLayout.setVisibility(RemoteConfigs.BillingConfig.canAddPaymentMethod() ? View.VISIBLE :
                View.GONE);

        this.progressLayout = findViewById(R.id.progress_layout);

        this.countryPhoneCode = (CustomTextView) findViewById(R.id.country_phone_code);
        this.countryCodeImage = (ImageView) findViewById(R.id.ivCountryCode);

        // Starts with the current country's code and flag. handleProfileResponse replaces them
        // with the country of the account's phone number.
        onOptionSelected(CountryUtils.getCurrentCountry(this));

        this.logoutButton = findViewById(R.id.btnLogout);
        // findViewById returns null when the layout has no such view, so the logout wiring is
        // skipped in that case.
        if (this.logoutButton != null) {
            this.logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Asks for confirmation first. Choosing yes sends LogOut, sets RESULT_OK and
                    // finishes without waiting for the server, while choosing no has no listener
                    // and only closes the dialog.
                    AlertDialogs.showTitledDialog(ProfileActivity.this, getString(R.string.logout_message),
                            getString(R.string.logout_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    logout();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }, getString(R.string.logout_no), null, false);
                }
            });
        }

        loadAvatar(savedInstanceState);

        // A caller can pass this extra to open the photo options as soon as the screen is created.
        if (getIntent().getBooleanExtra("profile.activity.edit.photo.action", false)) {
            showPhotoOptions();
        }

        this.profilesList = (RecyclerView) findViewById(R.id.rvProfiles);
        // Disabling nested scrolling lets the persona list scroll together with the surrounding
        // form instead of on its own.
        this.profilesList.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.profilesList.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable ResourcesCompat = ContextCompat.getDrawable(this, R.drawable.payment_items_divider);
        itemDecoration.setDrawable(ResourcesCompat);
        this.profilesList.addItemDecoration(itemDecoration);
        // The adapter starts empty and gets its rows from removePhoto on resume.
        this.profileAdapter = new PaymentMethodAdapter3(this, new ArrayList<StopWithTier>(), true,
                                                        announcementListener);
        this.profilesList.setAdapter(profileAdapter);

        wavToggleContainer = (RelativeLayout) findViewById(R.id.rlWavToggleContainer);
        wavToggleDescription = (CustomTextView) findViewById(R.id.tvWavToggleDescription);
        wavToggle = (Switch) findViewById(R.id.wavToggle);
        resendEmailView = (EmailVerificationResendView) findViewById(R.id.resendEmailView);
        resendEmailView.setResendButtonClickListener(v -> resendVerificationEmail());
        // Restores the resend prompt's visibility from the saved flag, so it holds across
        // recreations of the activity.
        resendEmailView.updateVisibility(emailVerificationRepository.isEmailResent());
    }

    @Override
    protected void onResume() {
        // Runs removePhoto on every return to the foreground, so the persona rows and payment
        // details follow any changes made in screens this activity started.
        super.onResume();
        removePhoto();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends GetAccount carrying the given failure record. Its result goes to
     * ProfileResponseListener or ProfileErrorListener, and the response path is the only place in
     * this file that makes the form visible.
     */
    protected void reportFailure(GetAccountFailure getAccountFailure) {
        new GetAccount(getCredentials(), getCityId(), getRegionInfoProvider(), false, new ProfileResponseListener(this),
                new ProfileErrorListener(this)).setFailureInvestigation(getAccountFailure).send();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The switch stays unclickable while the update is in flight, so a second tap cannot send
        // an overlapping request. Clicks are turned back on in both the success and the failure
        // path.
        if (buttonView.getId() == R.id.wavToggle) {
            wavToggle.setClickable(false);
            riderProfile.setWavRequired(buttonView.isChecked());
            // On success the server's returned profile replaces the local one, and its message is
            // shown.
            new UpdateProfileRequest(getCredentials(), getCityId(), riderProfile, getRegionInfoProvider(), response -> {
                log.debug("WAVToggle: state changed");
                riderProfile = response.getRiderProfile();
                wavToggle.setClickable(true);
                AlertDialogs.showMessageDialog(this, response.getMessage());
            }, error -> {
                log.errorWithThrowable("WAVToggle: can't change state", error);
                // If the error carries an announcement with a body, the switch is reverted only
                // after the user taps the dialog's button. Otherwise it is reverted at once.
                if (error.getAnnouncement() != null && !TextUtils.isEmpty(error.getAnnouncement().getBody())) {
                    String dismiss = this.getString(R.string.ok);
                    if (error.getAnnouncement().getButtons() != null && !error.getAnnouncement().getButtons().isEmpty()) {
                        for (ActionButton button : error.getAnnouncement().getButtons()) {
                            // The label of the last DISMISS button wins, and the string resource
                            // R.string.ok is used when there is none.
                            if (CardAction.DISMISS.equals(button.getAction())) {
                                dismiss = button.getLabel();
                            }
                        }
                    }

                    AlertDialogs.showMessageDialog(this, error.getAnnouncement().getBody(), dismiss,
                            (dialog, which) -> {
                                wavToggle.setClickable(true);
                                // Puts the switch back to its state before the change without
                                // notifying the listener. For example, turning it on (true) and
                                // then failing sets it back to false without sending a second
                                // request.
                                setWavSwitchChecked(!buttonView.isChecked(), false);
                            });
                } else {
                    wavToggle.setClickable(true);
                    setWavSwitchChecked(!buttonView.isChecked(), false);
                }
            }).send();
        }
    }

    /**
     * Changes the state of the switch; unless notifyListener is set, onCheckedChanged() is not triggered
     */
    private void setWavSwitchChecked(final boolean isChecked, final boolean notifyListener) {
        if (notifyListener) {
            wavToggle.setChecked(isChecked);
        } else {
            // Removing the listener around setChecked keeps a programmatic change from sending an
            // UpdateProfileRequest.
            wavToggle.setOnCheckedChangeListener(null);
            wavToggle.setChecked(isChecked);
            // This line is also the only one in this file that registers the activity as the
            // switch's listener. So the listener first appears when showWavToggle runs during an
            // account response, and by then riderProfile is about to be set.
            wavToggle.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Null WAV info hides the whole toggle row. Otherwise the title and server state are shown
     * without firing an update.
     */
    private void showWavToggle(@Nullable final WavRequirement wavRequirement) {
        if (wavRequirement != null) {
            wavToggleContainer.setVisibility(View.VISIBLE);
            wavToggleDescription.setText(wavRequirement.getWavTitle());
            setWavSwitchChecked(wavRequirement.isWav(), false);
        } else {
            wavToggleContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onApiClientConnected(final Bundle arg0) {
        super.onApiClientConnected(arg0);
        log.debug("onConnected()");
        // The overlay stays up until the account response or error listener hides it.
        progressLayout.setVisibility(View.VISIBLE);

        fetchCityForLocation(new ToggleListener() {
            @Override
            public void onToggle(final boolean b) {
                // Whenever fetchCityForLocation toggles this listener, the account is loaded,
                // tagged with this callback's name.
                reportFailure(new GetAccountFailure(getClass(), "onApiClientConnected"));
            }
        }, new GetAccountFailure(getClass(), "onApiClientConnected"));
    }

    @Override
    public void onApiClientConnectionFailed(final ConnectionResult result) {
        super.onApiClientConnectionFailed(result);
        log.debug("onConnectionFailed()");
        progressLayout.setVisibility(View.VISIBLE);
        // When a resolution exists it is started with request code 9000. When none exists, the
        // overlay is hidden and the error code is logged.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, 9000);
            } catch (final IntentSender.SendIntentException e) {
                log.error("connection failed: " + e);
            }
        } else {
            startImageCrop();
            log.error("onConnectionFailed() with error: " + result.getErrorCode());
        }

        // The city fetch and account load run in both branches, whether or not a resolution was
        // started.
        fetchCityForLocation(new ToggleListener() {
            @Override
            public void onToggle(final boolean b) {
                reportFailure(new GetAccountFailure(getClass(), "onApiClientConnectionFailed"));
            }
        }, new GetAccountFailure(getClass(), "onApiClientConnectionFailed"));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        log.debug("onActivityResult()");
        // Results are kept and handled once the account has been reloaded
        switch(requestCode) {
            case 23:
                // A change-payment result is kept only when both the announcement and the new
                // persona id are present, so handleProfileResponse can read both.
                if (resultCode == Activity.RESULT_OK &&
                        (data != null) &&
                        (data.hasExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_ANNOUNCEMENT_EXTRA") &&
                         (data.hasExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_NEW_PERSONA_ID_EXTRA")))) {
                    paymentChangeIntent = data;
                }
                break;
            case 25:
                // Code 25 is the request code editClickListener uses. The result is kept only if
                // it carries a message or an announcement.
                if (resultCode == Activity.RESULT_OK && (data.hasExtra(
                        "via.rider.activities.EditAccountActivity.EXTRA_MESSAGE") || data.hasExtra(
                        "via.rider.activities.EditAccountActivity.EXTRA_ANNOUNCEMENT"))) {
                    editAccountResultIntent = data;
                }
            break;
            default:
                break;
        }
        // Every request code, including ones handled above, is still passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The Country object is also stored as the code view's tag, next to its displayed phone code
     * and flag.
     */
    private void onOptionSelected(final Country country) {
        this.countryPhoneCode.setText(country.getPhoneCode());
        this.countryPhoneCode.setTag(country);
        this.countryCodeImage.setImageResource(country.getFlagResId());
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.profile;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar_profile;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    @Override
    protected void onPhotoStateChanged(final boolean hasPhoto) {
        super.onPhotoStateChanged(hasPhoto);
        if (defaultLogo != null && avatarView != null) {
            defaultLogo.setVisibility(hasPhoto ? View.GONE : View.VISIBLE);
            avatarView.setVisibility(!hasPhoto ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void loadAvatar(final Bundle savedInstanceState) {
        // The default logo is bound before the base call, so it is set for anything that call
        // triggers.
        defaultLogo = (ImageView) findViewById(R.id.ivDefaultLogo);
        defaultLogo.setOnClickListener(avatarClickListener);
        super.loadAvatar(savedInstanceState);
    }

    @Override
    protected String getScreenName() {
        return "edit_account";
    }

    /**
     * Rebuilds the persona rows and the payment summary from shared state only, with no network
     * request. The title shows only for more than one persona, so a single row appears without a
     * title, and a null or empty list clears the adapter.
     */
    public void removePhoto() {
        ArrayList<StopWithTier> announcements = ProfileUtils.buildPersonaSelections(true);
        if (announcements != null && !announcements.isEmpty()) {
            profileAdapter.setPayments(announcements);
            profilesTitle.setVisibility(announcements.size() > 1 ? View.VISIBLE : View.GONE);
        } else {
            profileAdapter.clearPayments();
            profilesTitle.setVisibility(View.GONE);
        }

        // When personas can be switched, the email row and the payment row are hidden, because
        // persona rows stand in for them.
        emailSection.setVisibility(ProfileUtils.canSwitchPersonas() ? View.GONE : View.VISIBLE);
        paymentMethodLayout.setVisibility(RemoteConfigs.BillingConfig.canAddPaymentMethod() &&
                       !ProfileUtils.canSwitchPersonas() ? View.VISIBLE : View.GONE);

        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();

        // Before the first account load the shared account is null, so the email and payment views
        // keep their current content.
        if (accountResponse != null && accountResponse.getRiderAccount() != null) {

            if (accountResponse.getRiderAccount().getRiderProfile().getContact() != null) {
                emailText.setText(accountResponse.getRiderAccount().getRiderProfile().getContact().getEmail());
            }

            PaymentMethod method = ProfileUtils.getDefaultPaymentMethod(accountResponse.getRiderAccount());

            emailText.setText(accountResponse.getRiderAccount().getRiderProfile().getContact().getEmail());

            // A null default method leaves the text views as they are, but the logo below is still
            // set from the null method.
            if (null != method) {
                switch (method.getPaymentMethod()) {
                    case CREDIT_CARD:
                        if ((null != method.getViewableCardDetails())) {
                            ViewableCardDetails creditCard = method.getViewableCardDetails();
                            // A corporate-only card shows the card name and hides the digits, and
                            // the dots view is not changed.
                            if (creditCard.isCorporateOnly()) {
                                this.cardNameText.setText(creditCard.getCCName());
                                this.cardDigitsText.setVisibility(View.GONE);
                            } else {
                                // A known card type shows the brand name in place of the dots, and
                                // an unknown type shows the dots and hides the name. The last four
                                // digits are shown in both cases.
                                if (creditCard.getCreditCardType() != null) {
                                    this.cardNameText.setText(getString(creditCard.getCreditCardType().getCardNameId()));
                                    this.dotsLayout.setVisibility(View.GONE);
                                    this.cardNameText.setVisibility(View.VISIBLE);
                                } else {
                                    this.dotsLayout.setVisibility(View.VISIBLE);
                                    this.cardNameText.setVisibility(View.GONE);
                                }
                                this.cardDigitsText.setText(creditCard.getLastFourDigits());
                                this.cardDigitsText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Any method other than a credit card shows only its label, with no digits.
                    default:
                        this.cardNameText.setText(ProfileUtils.getPaymentMethodLabel(method));
                        this.cardNameText.setVisibility(View.VISIBLE);
                        this.cardDigitsText.setVisibility(View.GONE);
                        break;
                }
            }

            this.cardLogo.setImageResource(ProfileUtils.getPaymentIconResId(method, true, false));
        }
    }

    /**
     * Shows the overlay, reports the switch from the active persona to the target persona along
     * with the ride status, and sends ChoosePersona. On success the returned personas go into
     * shared state and the overlay is hidden.
     */
    public void loadPersonas(final Long newPersonaId) {
        progressLayout.setVisibility(View.VISIBLE);
        ProfileUtils.reportProfileSwitch(ProfileUtils.getActivePersona(), ProfileUtils.findPersonaById(newPersonaId),
                "Account", HeartBeatManager.getInstance().getRideStatus());
        new ChoosePersona(getCredentials(), getCityId(), getRegionInfoProvider(), newPersonaId,
                personasResponse -> {
                    ViaRiderApplication.getInstance().getSharedState().setPersonas(personasResponse.getPersonas());
                    startImageCrop();
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(final APIError error) {
                startImageCrop();
                try {
                    // Rethrowing lets the catch clauses pick a handler by the error's runtime
                    // type. The AuthError clause has to stay before APIError.
                    throw error;
                } catch (final AuthError e) {
                    AnalyticsEvents.logEvent("auth_error", "/account/rider/get");
                    UiHelper.logout(ProfileActivity.this);
                } catch (final APIError e) {
                    showErrorDialog(error, null);
                }
            }
        }).send();
    }

    /**
     * Hides the progress overlay. It is called when an account load, a persona choice or a
     * connection failure without a resolution finishes.
     */
    private void startImageCrop() {
        progressLayout.setVisibility(View.GONE);
    }

    private void resendVerificationEmail() {
        AnalyticsEvents.logEvent("email_validation_resend_email", "origin", "account",
                MParticle.EventType.Transaction);
        Optional<AccountSession> accountSessionOptional = credentialsRepository.getCredentials();
        // Made transparent so the form stays visible behind the spinner. Both outcomes set it back
        // to white, the background used when the overlay covers the form during a load.
        progressLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        progressLayout.setVisibility(View.VISIBLE);
        // With no stored session the request is not sent and only a warning is logged.
        if (accountSessionOptional.isPresent()) {
            new ResendEmailVerificationRequest(accountSessionOptional.get(), getCityId(), getRegionInfoProvider(), response -> {
                log.error("requestResendVerificationEmail SUCCEED");
                // The verification state is written into the shared account only when it has a
                // rider account.
                if (ViaRiderApplication.getInstance().getSharedState().getAccount().getRiderAccount() !=
                        null) {
                    ViaRiderApplication.getInstance().getSharedState().getAccount().getRiderAccount()
                            .setEmailVerificationState(response.getEmailVerificationState());
                }
                progressLayout.setVisibility(View.GONE);
                progressLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                // Marking the email as resent changes the prompt's visibility right away.
                emailVerificationRepository.setEmailResent(true);
                resendEmailView.updateVisibility(emailVerificationRepository.isEmailResent());
            }, error -> {
                log.error("requestResendVerificationEmail onErrorResponse: " + error.getMessage());
                progressLayout.setVisibility(View.GONE);
                progressLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                showErrorDialog(error, null);
            }).send();
        } else {
            log.warn("requestResendVerificationEmail was called while user is not logged in");
        }
    }

    /**
     * The request is not awaited and both outcomes are only logged, because the caller finishes
     * the activity right after calling this.
     */
    private void logout() {
        log.debug("logout button clicked");
        progressLayout.setVisibility(View.VISIBLE);
        new LogOut(getCredentials(), getCityId(), getRegionInfoProvider(), response ->
                log.debug("Logout: response received"),
                error -> log.debug("Logout: error received")).send();
    }

    private class ProfileResponseListener implements ResponseListener<AccountResponse> {
        /**
         * Used as the context of the change-password intent.
         */
        private Context context;

        @Override
        public void onResponse(final AccountResponse response) {
            handleProfileResponse(response);
        }

        private ProfileResponseListener(final Context context) {
            this.context = context;
        }

        public void handleProfileResponse(final AccountResponse response) {
            // Shared state is updated first, because removePhoto further down reads the account
            // from there.
            ViaRiderApplication.getInstance().getSharedState().setAccount(response);
            ViaRiderApplication.getInstance().getEventBus().post(response);

            // Runs before riderProfile is reassigned, and setting the switch here does not fire an
            // update.
            showWavToggle(response.getWavInfo());

            riderProfile = response.getRiderAccount().getRiderProfile();

            final PersonName name = riderProfile.getName();
            onOptionSelected(CountryUtils.findCountryByIso(ProfileActivity.this, riderProfile.getContact()
                    .getPhoneDetails().getISOCountyCode()));
            nameText.setText(getString(R.string.profile_user_name, name.getFirstName(), name.getLastName()));

            final ContactInfo contact = riderProfile.getContact();
            // The phone text is rewritten only when it differs from the account's number.
            if (!phoneText.getText().toString().equals(contact.getPhone())) {
                phoneText.setText(contact.getPhone());
            }
            changePasswordLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent i = new Intent(context, ChangePasswordActivity.class);
                    i.putExtra("via.rider.activities.ChangePasswordActivity.START_FROM_FORGOT_PASSWORD", false);
                    startActivityWithSlide(i);
                }
            });

            startImageCrop();

            profileForm.setVisibility(View.VISIBLE);

            removePhoto();

            // A change-payment result takes precedence. Because of the else-if, an edit result
            // waiting at the same time stays for the next account response.
            if (paymentChangeIntent != null) {
                // The -1 fallback is never used in practice, because onActivityResult keeps only
                // intents that have this extra.
                final long newPersonaId = paymentChangeIntent.getLongExtra(
                        "via.rider.activities.ChangePaymentMethodActivity.PROFILE_NEW_PERSONA_ID_EXTRA", -1);
                final Announcement announcement = (Announcement)paymentChangeIntent.getSerializableExtra(
                        "via.rider.activities.ChangePaymentMethodActivity.PROFILE_ANNOUNCEMENT_EXTRA");

                // The persona is switched only after the user completes the confirm dialog.
                ProfileUtils.showConfirmDialog(ProfileActivity.this, announcement, new CompleteListener() {
                    @Override
                    public void onComplete() {
                        loadPersonas(newPersonaId);
                    }
                });

                paymentChangeIntent = null;
            } else if (editAccountResultIntent != null) {
                // An announcement takes precedence over a plain message. It clears the resent flag
                // and opens a dialog whose actions open the mail app or resend the email.
                if (editAccountResultIntent.hasExtra("via.rider.activities.EditAccountActivity.EXTRA_ANNOUNCEMENT")) {
                    emailVerificationRepository.setEmailResent(false);
                    new EmailVerificationDialog(ProfileActivity.this,
                            (Announcement)editAccountResultIntent.getSerializableExtra(
                                    "via.rider.activities.EditAccountActivity.EXTRA_ANNOUNCEMENT"), null, null, action -> {
                        if (CardAction.OPEN_MAIL.equals(action)) {
                            IntentUtils.openEmailApp((Context) ProfileActivity.this);
                        } else if (CardAction.RESEND_EMAIL.equals(action)) {
                            resendVerificationEmail();
                        }
                    }).show();
                } else if (editAccountResultIntent.hasExtra("via.rider.activities.EditAccountActivity.EXTRA_MESSAGE")) {
                    AlertDialogs.showMessageDialog(ProfileActivity.this, editAccountResultIntent.getStringExtra
                            ("via.rider.activities.EditAccountActivity.EXTRA_MESSAGE"));
                }
                editAccountResultIntent = null;
            }

            // Any state other than NOT_VERIFIED clears the resent flag, which hides the prompt. A
            // null state leaves the flag unchanged.
            if (response.getRiderAccount().getEmailVerificationState() != null &&
                    !VerificationState.NOT_VERIFIED.equals(response.getRiderAccount().getEmailVerificationState()
                    .getState())) {
                emailVerificationRepository.setEmailResent(false);
            }
            resendEmailView.updateVisibility(emailVerificationRepository.isEmailResent());

            // Posted after every account response, whatever the verification state is.
            ViaRiderApplication.getInstance().getEventBus().post(new EmailVerifiedEvent());
        }
    }

    /**
     * Handles GetAccount errors. An AuthError logs an analytics event and logs the user out
     * through the given activity, and any other error shows a dialog.
     */
    private class ProfileErrorListener implements ErrorListener {
        private final Activity activity;

        private ProfileErrorListener(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(final APIError error) {
            startImageCrop();
            try {
                throw error;
            } catch (final AuthError e) {
                AnalyticsEvents.logEvent("auth_error", "/account/rider/get");
                UiHelper.logout(activity);
            } catch (final APIError e) {
                showErrorDialog(error, null);
            }
        }
    }
}
