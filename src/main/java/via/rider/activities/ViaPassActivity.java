/*
 * Shows the rider's pass screen: it either lists subscription plans to buy or, once a plan is
 * active, shows its details together with an auto-renew toggle. onCreate binds the views and shows
 * the progress overlay, and the account fetch starts from the API-client callbacks once the city
 * is resolved. ViaPassResponseCallback then fills the screen from the response. A plan click asks
 * for confirmation and sends MakePurchase, paying by Google Pay nonce or by card. The auto-renew
 * toggle is confirmed in a dialog and sent with SetAutoRenewSubscriptionRequest. The
 * purchaseInProgress flag and the visibility of the progress overlay are shared state that blocks
 * overlapping requests.
 */
package via.rider.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.adapters.SubscriptionOptionsAdapter;
import via.rider.components.AutofitTextView;
import via.rider.components.CheckableImageView;
import via.rider.components.CustomLinkerBar;
import via.rider.components.CustomTextView;
import via.rider.dialogs.ViaPassDialog;
import via.rider.frontend.account2.AccountBalance;
import via.rider.frontend.account2.RiderAccount;
import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.subscription.AutoRenewPage;
import via.rider.frontend.subscription.ExpirationOption;
import via.rider.frontend.subscription.PlanOption;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.TException;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.GetAccount;
import via.rider.frontend.request.MakePurchase;
import via.rider.frontend.request.SetAutoRenewSubscriptionRequest;
import via.rider.frontend.response.AccountMessageUpdate;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.RiderAccountNotice;
import via.rider.listeners.api.NonceListener;
import via.rider.model.GetAccountFailure;
import via.rider.repository.RideCounterRepository;
import via.rider.share.AccountManager;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.CurrencyHelper;
import via.rider.util.NetworkUtils;
import via.rider.util.ProfileUtils;
import via.rider.util.SpringInterpolator;
import via.rider.util.TextHelper;
import via.rider.util.TypefaceCache;
import via.rider.util.ViaLogger;

/**
 * Activity for buying and managing the subscription pass. It handles its own clicks and
 * plan-option clicks, and inherits payment-view and profile handling from ProfilePaymentActivity.
 */
public class ViaPassActivity extends ProfilePaymentActivity implements View.OnClickListener, SubscriptionOptionsAdapter.OnOptionClickListener {
    private static final ViaLogger logger = ViaLogger.forClass(ViaPassActivity.class);
    /**
     * Display width in pixels, read once in onCreate. It serves as the off-screen x position from
     * which the auto-renew panel slides in and to which it slides out.
     */
    private int screenWidth;
    private CustomTextView screenTitle;

    private View bottomLayout;
    private RelativeLayout subscriptionOptionsLayout;
    private RelativeLayout subscriptionLayout;
    private SubscriptionOptionsAdapter subscriptionAdapter;

    private RecyclerView subscriptionOptionsList;

    private ImageView rideCreditBackground;
    private ImageView brandImage;
    private CustomTextView subscriptionTitle;
    private AutofitTextView expirationTerm;
    private AutofitTextView subscriptionInfo;
    private RelativeLayout autoRenewInfoLayout;
    private RelativeLayout autoRenewCheckLayout;
    private CustomTextView autoRenewInfoHeader;
    private CustomTextView autoRenewInfoDescription;
    private CustomTextView autoRenewCheckHeader;
    private CustomTextView autoRenewCheckDescription;
    private CustomTextView termsOfServiceText;
    private CheckableImageView autoRenewCheckbox;
    private ImageView closeArrow;
    private CustomTextView purchasedViaPassText;

    /**
     * Payment view inside the active-pass layout. It is hidden when the profiles config is off,
     * and its visibility decides the last argument passed to startChangePaymentMethod.
     */
    private ProfilePaymentView paymentView2;
    private CustomTextView cardLastDigits;
    private RelativeLayout cardPurchaseLayout;
    private ImageView cardTypeIcon;
    private View secondDivider;

    private CustomLinkerBar openRideCredit;

    /**
     * Request code passed to requestGooglePaymentNonce when a plan is paid with Google Pay.
     */
    private static final int GOOGLE_PAYMENT_REQUEST_CODE = 3;

    private RelativeLayout progressLayout;
    /**
     * True from the moment a plan click is accepted until the confirm dialog is declined, the
     * network check fails, the nonce fails, or the purchase succeeds or fails. While it is true,
     * onOptionClicked ignores further clicks.
     */
    private Boolean purchaseInProgress = false;
    private RelativeLayout screenContainer;
    private String confirmationText;
    /**
     * Dialog holding a server message after a purchase. While it is showing, handleAccountResponse
     * returns early so a second update cannot stack another dialog.
     */
    private ViaPassDialog newMessageDialog;

    private RideCounterRepository rideCounterRepository;

    // PERSONA
    private boolean isPersonal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes the screen width from the default display size; for example, a 1080x1920 screen
        // gives screenWidth = 1080.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        paymentView2 = findViewById(R.id.profileActiveViaPassPaymentView);

        // With the profiles config off, the profile divider and the active-pass payment view are
        // removed. Otherwise the view gets the add-payment listener and profile switching is
        // disabled, so the payment shown is the active one.
        if (!RemoteConfigs.ViaPassConfig.shouldShowProfiles()) {
            findViewById(R.id.profileDivider).setVisibility(View.GONE);
            paymentView2.setVisibility(View.GONE);
        } else {
            findViewById(R.id.profileDivider).setVisibility(View.VISIBLE);

            paymentView2.setPaymentMethodClickListener(getAddPaymentClickListener());
            paymentView2.setProfilesSwitchable(false);

            ProfileUtils.updatePaymentViewWithOptions(this, paymentView2, false, true, true, false);
        }

        rideCounterRepository = new RideCounterRepository(this);

        // The toolbar title starts as the layout default and is replaced by the pass name only
        // when the shared state holds a non-empty one.
        if(toolbar != null) {
            screenTitle = toolbar.findViewById(R.id.tvScreenTitle);

            AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();

            if (!TextUtils.isEmpty(accountManager.getViaPassName())) {
                screenTitle.setText(accountManager.getViaPassName());
            }
        }

        progressLayout = findViewById(R.id.progress_layout);
        screenContainer = findViewById(R.id.viapass_screen_container);

        bottomLayout = findViewById(R.id.llBottom);
        subscriptionOptionsLayout = findViewById(R.id.llSubscriptionOptions);
        subscriptionLayout = findViewById(R.id.llSubscription);

        subscriptionOptionsList = findViewById(R.id.subscription_options_list);
        // Turning off the item animator means notifyDataSetChanged in the response handler redraws
        // the options without change animations.
        subscriptionOptionsList.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        subscriptionOptionsList.setLayoutManager(layoutManager);

        brandImage = findViewById(R.id.ivBrand);
        rideCreditBackground = findViewById(R.id.ivRideCreditBackground);
        subscriptionTitle = findViewById(R.id.tvSubscriptionTitle);
        expirationTerm = findViewById(R.id.tvSubscriptionExpirationTerm);
        subscriptionInfo = findViewById(R.id.tvSubscriptionInfo);

        autoRenewInfoLayout = findViewById(R.id.rlAutoRenewInfo);
        autoRenewInfoLayout.setOnClickListener(this);
        // With auto-renew turned off in config, the info row and its divider are removed;
        // expandAutoRenewCheck makes the same check, so the panel can never open.
        if(!RemoteConfigs.ViaPassConfig.shouldShowAutorenew()) {
            findViewById(R.id.firstDivider).setVisibility(View.GONE);
            autoRenewInfoLayout.setVisibility(View.GONE);
        }
        autoRenewCheckLayout = findViewById(R.id.rlAutoRenewCheck);

        autoRenewInfoHeader = findViewById(R.id.tvAutoRenewInfoHeader);
        autoRenewInfoDescription = findViewById(R.id.tvAutoRenewInfoDescription);
        autoRenewCheckbox = findViewById(R.id.ivCheckAutoRenew);
        autoRenewCheckbox.setOnClickListener(this);
        autoRenewCheckHeader = findViewById(R.id.tvAutoRenewCheckHeader);
        autoRenewCheckDescription = findViewById(R.id.tvAutoRenewCheckDescription);

        closeArrow = findViewById(R.id.ivCloseArrow);
        closeArrow.setOnClickListener(this);
        purchasedViaPassText = findViewById(R.id.tvPurchasedViaPass);

        AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();
        purchasedViaPassText.setText(getString(R.string.viapass_purchased, accountManager.getViaPassName()));

        // setLetterSpacing exists only on API 21 and later, so older devices keep the default
        // spacing.
        if (Build.VERSION.SDK_INT >= 21) {
            expirationTerm.setLetterSpacing(0.05f);
            autoRenewCheckDescription.setLetterSpacing(0.05f);
            subscriptionInfo.setLetterSpacing(0.05f);
            autoRenewInfoDescription.setLetterSpacing(0.05f);
        }
        cardTypeIcon = findViewById(R.id.ivCardType);
        cardLastDigits = findViewById(R.id.tvCardLastDigits);
        secondDivider = findViewById(R.id.secondDivider);
        cardPurchaseLayout = findViewById(R.id.rlCardForPurchase);
        // Tapping the card row opens the card editor and leaves this screen in the back stack.
        cardPurchaseLayout.setOnClickListener(v -> startActivityWithSlide(new Intent(this, EditCreditCardActivity.class)));

        termsOfServiceText = findViewById(R.id.btnTermsOfService);
        termsOfServiceText.setOnClickListener(this);
        termsOfServiceText.setText(getTermsOfServiceText());

        openRideCredit = findViewById(R.id.open_ride_credit);
        // The switch-to-credit link stays visible only when its config is on and there are credit
        // purchase options to show. A null account also keeps it visible with a listener, because
        // the options cannot be checked yet. Opening credit finishes this screen so the two do not
        // stack.
        if(RemoteConfigs.ViaPassConfig.isSwitchToRideCreditEnabled()) {
            if(ViaRiderApplication.getInstance().getSharedState().getAccount() == null ||
                    ViaRiderApplication.getInstance().getSharedState().getAccount().getCreditPurchaseOptions().size() != 0) {
                openRideCredit.setOnClickListener(v -> {
                startActivityWithSlide(new Intent(this, RideCreditActivity.class));
                finish();
                });
            } else {
                openRideCredit.setVisibility(View.GONE);
            }
        } else {
            openRideCredit.setVisibility(View.GONE);
        }

        // With no connection, a dialog is shown and the activity finishes when it is dismissed.
        // Returning here skips showing the progress overlay and reading the persona.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> finish());
            return;
        }
        // The overlay stays up until the account response or error callback hides it. onClick also
        // treats its visibility as "request in flight".
        progressLayout.setVisibility(View.VISIBLE);

        Persona persona = ProfileUtils.getActivePersona();
        if (persona != null) {
            isPersonal = persona.getPersonaType().equals(PersonaType.PERSONAL);
        }
    }

    /**
     * Refreshes the active-pass payment view with the same options used in onCreate. The inherited
     * profile payment view is shown through the base logic only when profiles are enabled, and is
     * hidden otherwise.
     */
    @Override
    public void refreshPaymentVisibility() {
        ProfileUtils.updatePaymentViewWithOptions(this, paymentView2, false, true, true, false);

        if (RemoteConfigs.ViaPassConfig.shouldShowProfiles()) {
            super.refreshPaymentVisibility();
        } else {
            profilePaymentView.setVisibility(View.GONE);
        }
    }

    /**
     * Left empty, so changes in the inherited payment view's visibility cause no extra layout work
     * here.
     */
    @Override
    protected void onPaymentVisibilityChanged(boolean isVisible) {

    }

    @Override
    public void openAddPayment() {
        // The last argument tells the change-payment flow whether the active-pass payment view is
        // on screen.
        ProfileUtils.startChangePaymentMethod(this,"ViaPass", paymentView2.getVisibility() == View.VISIBLE);
    }

    /**
     * Shows the overlay and sends GetAccount with the current credentials, city and region. The
     * failure investigation only tags which callback started the fetch. The response and error
     * callbacks are both bound to this activity.
     */
    private void sendFetchRequest(GetAccountFailure failureInvestigation) {
        progressLayout.setVisibility(View.VISIBLE);
        new GetAccount(getCredentials(), getCityId(), getRegionInfoProvider(), false,
                new ViaPassResponseCallback(this), new ViaPassErrorCallback(this))
                .setFailureInvestigation(failureInvestigation)
                .send();
    }

    private void purchaseWithPaymentMethod(@NonNull PlanOption option,
                                           @NonNull PaymentMethodType methodType,
                                           @Nullable String paymentData) {
        // Sends the purchase for the plan's id. An empty or null paymentData means no nonce is
        // attached, which is the credit-card path; a Google Pay nonce is wrapped with its method
        // type. Both callbacks keep the option so they can track the result for analytics.
        new MakePurchase(getCredentials(),
                getCityId(),
                option.getId(), true,
                getRegionInfoProvider(),
                TextUtils.isEmpty(paymentData) ? null : new PaymentNonce(paymentData, methodType),
                new PurchaseResponseCallback(this, option),
                new PurchaseErrorCallback(this, option))
                .send();
    }

    // SUBSCRIPTION OPTIONS CLICK LISTENER

    @Override
    public void onOptionClicked(PlanOption option) {
        // Accepts a click only when no purchase is pending and the persona is personal. The flag
        // is raised at once so a quick second tap cannot open a second confirm dialog.
        if (!purchaseInProgress && isPersonal) {
            purchaseInProgress = true;

            // Runs on Confirm. It checks the network again because time may have passed since the
            // click, and on failure it clears the flag so the user can retry.
            DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
                if (!NetworkUtils.isNetworkConnected(ViaPassActivity.this)) {
                    AlertDialogs.showConnectionErrorDialog(ViaPassActivity.this, null);
                    purchaseInProgress = false;
                    return;
                }
                progressLayout.setVisibility(View.VISIBLE);

                // With Google Pay as the default, a nonce is first requested for the plan's price
                // in cents, formatted through CurrencyHelper, and its currency code. The purchase
                // is sent only from onNonce. Otherwise the purchase goes straight out with no
                // nonce.
                if (isGooglePayDefault()) {
                    requestGooglePaymentNonce(CurrencyHelper.formatAmount(option.getAmountToPayInCents().intValue()),
                            CurrencyHelper.getCurrencyCode(option.getCurrency()), GOOGLE_PAYMENT_REQUEST_CODE, false, new NonceListener<GooglePaymentCardNonce>() {

                        @Override
                        public void onNonce(@NonNull GooglePaymentCardNonce paymentMethodNonce, @Nullable String deviceData) {
                           purchaseWithPaymentMethod(option, PaymentMethodType.GOOGLE_PAY, paymentMethodNonce.getNonce());
                        }

                        @Override
                        public void onNonceError(@Nullable Exception exception, @Nullable Integer tag) {
                            // On nonce failure the error dialog appears only when an exception is
                            // given; a null exception just hides the overlay and clears the flag,
                            // without a message.
                            logger.error("Unable to generate nonce");
                            if (exception != null) {
                                AlertDialogs.showMessageDialog(ViaPassActivity.this, getString(R.string.gpay_regular_error));
                            }
                            progressLayout.setVisibility(View.GONE);
                            purchaseInProgress = false;
                        }
                    });
                } else {
                    purchaseWithPaymentMethod(option, PaymentMethodType.CREDIT_CARD, null);
                }
            };

            // Cancelling the confirm dialog only releases the in-progress flag. The final false
            // argument is passed through to AlertDialogs.showTitledDialog.
            DialogInterface.OnClickListener negativeListener = (dialog, which) -> purchaseInProgress = false;

            AlertDialogs.showTitledDialog(ViaPassActivity.this,
                    option.getOptionConfirmation(),
                    getString(R.string.confirm),
                    positiveListener,
                    getString(R.string.cancel),
                    negativeListener, false);
        }
    }

    // VIEWS UPDATER ===============================================================================
    private void updateCardDetails(RiderAccount account) {
        // Fills the card row from the account's default payment method. A null account or method
        // leaves the row unchanged, and missing card details leave the old last digits in place.
        // The persona is re-read here because the icon differs for personal and non-personal
        // payment.
        if(account != null) {
            PaymentMethod method = ProfileUtils.getDefaultPaymentMethod(account);

            if(method != null) {
                if(method.getViewableCardDetails() != null) {
                    cardLastDigits.setText(method.getViewableCardDetails().getLastFourDigits());
                }

                Persona persona = ProfileUtils.getActivePersona();
                if (persona != null) {
                    isPersonal = persona.getPersonaType().equals(PersonaType.PERSONAL);
                }

                cardTypeIcon.setImageResource(ProfileUtils.getPaymentIconResId(method, isPersonal, false));
            }
        }
    }

    /**
     * Switches the screen to active-pass mode when a subscription is given. The header image is
     * loaded only for a non-empty URL. Title, term and info are each hidden when empty, and plans,
     * the credit link and the second divider are hidden. It returns true in that case. A null
     * subscription returns false and touches no view, leaving the caller to show the plan list.
     */
    public boolean bindSubscriptionInfo(ExpirationOption activeSubscription) {
        if (activeSubscription != null) {
            String title = activeSubscription.getTitle();
            String term = activeSubscription.getExpirationTerm();
            String info = activeSubscription.getInfo();

            if(!TextUtils.isEmpty(activeSubscription.getHeaderImageUrl()))
                loadHeaderImage(activeSubscription.getHeaderImageUrl(), brandImage);
            else
                brandImage.setVisibility(View.GONE);

            subscriptionTitle.setVisibility(!TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
            subscriptionTitle.setText(!TextUtils.isEmpty(title)? title : "");
            expirationTerm.setVisibility(!TextUtils.isEmpty(term)? View.VISIBLE : View.GONE);
            expirationTerm.setText(!TextUtils.isEmpty(term) ? term : "");
            subscriptionInfo.setVisibility(!TextUtils.isEmpty(info)? View.VISIBLE : View.GONE);
            subscriptionInfo.setText(!TextUtils.isEmpty(info)? info : "");

            subscriptionLayout.setVisibility(View.VISIBLE);
            subscriptionOptionsLayout.setVisibility(View.GONE);
            openRideCredit.setVisibility(View.GONE);
            secondDivider.setVisibility(View.GONE);
            paymentView.setVisibility(View.VISIBLE);

            bottomLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.payment_bg_color));

            return true;
        }

        return false;
    }

    /**
     * Does nothing if the activity is finishing. The load uses the application context, so it is
     * not tied to this activity's lifecycle. Results are cached on disk and shown with the slide
     * animation. A failed load hides the image view, so no empty header remains.
     */
    private void loadHeaderImage(@Nullable String headerImageUrl, ImageView headerImage) {
        if(!isFinishing()) {
            headerImage.setVisibility(View.VISIBLE);

            Glide.with(ViaRiderApplication.getInstance())
                    .load(headerImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .animate(R.anim.viapass_logo_slide_anim)
                    .into(new ViewTarget<ImageView, GlideDrawable>(headerImage) {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            headerImage.setVisibility(View.VISIBLE);
                            // getCurrent takes the drawable's current frame rather than the
                            // wrapper itself.
                            headerImage.setImageDrawable(resource.getCurrent());
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            headerImage.setVisibility(View.GONE);
                        }
                    });
        }
    }
    
    // ON CLICK ====================================================================================

    @Override
    public void onClick(View v) {
        // Routes clicks from the views registered with this listener in onCreate. The card row and
        // the credit link use their own lambdas.
        switch (v.getId()) {
            case R.id.btnTermsOfService:
                openTermsOfService();
                break;
            case R.id.rlAutoRenewInfo:
               expandAutoRenewCheck();
                break;
            case R.id.ivCheckAutoRenew:
                logger.debug("VIAPASS_DEBUG, click on autorenew");
                // The checkbox is flipped at once and the prior state is kept to choose the
                // dialog. For example, from unchecked it becomes checked and the activation dialog
                // appears. Yes then sends checked = true, and No flips it back to unchecked.
                boolean previousAutoRenewState = autoRenewCheckbox.isChecked();
                setAutoRenewChecked(!autoRenewCheckbox.isChecked());
                AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();

                // check if in progress and block if needed
                if (progressLayout.getVisibility() == View.VISIBLE) {
                    setAutoRenewChecked(!autoRenewCheckbox.isChecked());
                } else if (!previousAutoRenewState) {
                    AlertDialogs.showTitledDialog(this,
                            getString(R.string.viapass_autorenew_confirmation_text, accountManager.getViaPassName()),
                            getString(R.string.yes),
                            (dialog, which) -> {
                                logger.debug("Confirm autorenew activation");
                                submitAutoRenew();
                            },
                            getString(R.string.no),
                            (dialog, which) -> {
                                logger.debug("Decline autorenew activation");
                                setAutoRenewChecked(!autoRenewCheckbox.isChecked());
                            }, false);
                } else if (previousAutoRenewState) {
                    AlertDialogs.showTitledDialog(this,
                            getString(R.string.viapass_autorenew_cancellation_text, accountManager.getViaPassName()),
                            getString(R.string.yes),
                            (dialog, which) -> {
                                logger.debug("Confirm autorenew cancellation");
                                submitAutoRenew();
                            },
                            getString(R.string.no),
                            (dialog, which) -> {
                                logger.debug("Decline autorenew cancellation");
                                setAutoRenewChecked(!autoRenewCheckbox.isChecked());
                            }, false);
                } else {
                    submitAutoRenew();
                }
                break;
            case R.id.ivCloseArrow:
               collapseAutoRenewCheck();
                break;
        }
    }

    /**
     * Keeps the checkbox and the info header text in step; every toggle of auto-renew goes through
     * here.
     */
    public void setAutoRenewChecked(boolean checked) {
        autoRenewCheckbox.setChecked(checked);
        autoRenewInfoHeader.setText(getResources().getText(checked ? R.string.autorenew_is_activated : R.string.autorenew_is_deactivated));
    }

    /**
     * Shows the check panel and slides it from the right edge to x = 0 over 700 ms with a spring
     * curve. On a 1080 px screen it moves from 1080 to 0. The info row is made unclickable so it
     * cannot re-trigger the slide while the panel is open.
     */
    public void expandAutoRenewCheck() {
        if(RemoteConfigs.ViaPassConfig.shouldShowAutorenew()) {
            autoRenewCheckLayout.setVisibility(View.VISIBLE);
            autoRenewInfoLayout.setClickable(false);

            ObjectAnimator animationShow = ObjectAnimator.ofFloat(autoRenewCheckLayout, "x", screenWidth, 0);
            animationShow.setDuration(700);
            animationShow.setInterpolator(new SpringInterpolator());
            animationShow.start();
        }
    }

    /**
     * Slides the panel from x = 0 back to screenWidth over 300 ms. The end and cancel handlers
     * both restore the info row's clickability and set the panel INVISIBLE, so it keeps its layout
     * space but stops drawing and taking touches.
     */
    public void collapseAutoRenewCheck() {
        ObjectAnimator animationHide = ObjectAnimator.ofFloat(autoRenewCheckLayout, "x", 0, screenWidth);
        animationHide.setDuration(300);
        animationHide.setInterpolator(new AccelerateDecelerateInterpolator());
        animationHide.start();
        animationHide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                autoRenewInfoLayout.setClickable(true);
                autoRenewCheckLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                autoRenewInfoLayout.setClickable(true);
                autoRenewCheckLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    // BACKEND RESPONSE HANDLERS ===================================================================

    private void trackPurchase(PlanOption option, boolean is_success) {
        // Logs one transaction event per purchase result with term, status, pre-tax cents, tax
        // flag, city and plan type. A null option logs nothing.
        if (option != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("Term_days", String.valueOf(option.getTermDays()));
            params.put("Status", is_success ? "Success" : "Failure");
            params.put("Cost_pre_tax", String.valueOf(option.getAmountToPayInCents()));
            params.put("Tax_included", option.getIncludesTax() ? "yes" : "no");
            params.put("city_id", String.valueOf(getCityId()));
            params.put("Viapass_type", option.getType());

            AnalyticsEvents.logEvent("Viapass_purchase", MParticle.EventType.Transaction, params);
        }
    }

    /**
     * Applies the account from a purchase result. It skips everything while a message dialog is up
     * or the activity is finishing. Otherwise it sets the auto-renew toggle, stores the account
     * and switches to active-pass mode.
     */
    private void handleAccountResponse(final AccountMessageUpdate update) {
        if((newMessageDialog != null && newMessageDialog.isShowing()) || isFinishing())
            return;

        if (update.getAccount() != null) {
            setAutoRenewChecked(update.getAccount().isAutoRenewSubscription());

            if (update.getAccount() != null) {
                ViaRiderApplication.getInstance().getSharedState().setRiderAccount(update.getAccount());
            }

            bindSubscriptionInfo(update.getAccount().getActiveSubscription());

            // A new message is shown only when header, title and subtitle are all non-empty.
            // Dismissing it sets the activity result with the account balance; with no message,
            // newMessageDialog is cleared.
            if (update.getNewMessage() != null &&
                    !TextUtils.isEmpty(update.getNewMessage().getHeader()) &&
                    !TextUtils.isEmpty(update.getNewMessage().getTitle()) &&
                    !TextUtils.isEmpty(update.getNewMessage().getSubtitle())) {

                newMessageDialog = new ViaPassDialog(ViaPassActivity.this, update.getNewMessage(), new ViaPassDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        if (newMessageDialog != null && newMessageDialog.isShowing()) {
                            newMessageDialog.dismissIfActive();
                        }

                        returnBalanceResult(update.getAccount().getAccountBalance());
                    }
                });

            } else {
                newMessageDialog = null;
            }
        }

        if (newMessageDialog != null) {
            // The message dialog cannot be cancelled, so it closes only through its own dismiss
            // path, which also sets the result.
            newMessageDialog.setCancelable(false);
            if(!isFinishing()) {
                newMessageDialog.show();
            }
        }
    }

    /**
     * Sets RESULT_OK with the balance string under the ride-credit balance extra key. It is called
     * after each successful fetch, auto-renew change or message dismissal, so the caller sees the
     * latest balance when this screen closes.
     */
    private void returnBalanceResult(AccountBalance accountBalance) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("via.rider.activities.RideCreditActivity.EXTRA_RIDE_CREDIT_BALANCE", accountBalance.getBalanceAsString());
        setResult(Activity.RESULT_OK, returnIntent);
    }

    // BACKEND ACTION METHODS ======================================================================

    private void submitAutoRenew() {

        // Reads the toggle after onClick has already flipped it, so checked is the state being
        // requested.
        final boolean checked = autoRenewCheckbox.isChecked();

        // Without a connection the toggle is flipped back and nothing is sent.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, null);
            setAutoRenewChecked(!checked);
            return;
        }

        AnalyticsEvents.logEvent(checked ? "enable_via_pass_auto_renew" : "disable_via_pass_auto_renew", MParticle.EventType.Other, new HashMap<String, String>() {
            {

                // The analytics ride id is the current ride id when the screen was started from a
                // ride and an id is present. Otherwise it is the literal "NULL".
                put("Ride_id", isStartedInRide() && rideRepository.getRideId().isPresent() ?
                        String.valueOf(rideRepository.getRideId().orElse(null)) : "NULL");
            }
        });

        // Showing the overlay also makes onClick reject further toggles until the response hides
        // it.
        progressLayout.setVisibility(View.VISIBLE);

        logger.debug("VIAPASS_DEBUG, send request for autorenew");
        new SetAutoRenewSubscriptionRequest(getCredentials(), checked, getCityId(), getRegionInfoProvider(),
                new ResponseListener() {

                    @Override
                    public void onResponse(Object object) {
                        handleAutoRenewResponse((RiderAccountNotice) object);
                    }

                    // Hides the overlay first. With a server message, the balance result is set
                    // only after the message dialog is clicked; without one, it is set at once
                    // when an account came back.
                    public void handleAutoRenewResponse(RiderAccountNotice response) {
                        progressLayout.setVisibility(View.GONE);

                        if (response.getMessage() != null) {
                            AlertDialogs.showMessageDialog(ViaPassActivity.this, response.getMessage(), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (response.getRiderAccount() != null) {
                                        returnBalanceResult(response.getRiderAccount().getAccountBalance());
                                    }
                                }
                            });
                        } else if (response.getRiderAccount() != null) {
                            returnBalanceResult(response.getRiderAccount().getAccountBalance());
                        }
                    }
                }, new AutoRenewErrorCallback(ViaPassActivity.this, checked))
                .send();
    }

    /**
     * Opens the subscription terms page in the legal web view, titled with the same text as the
     * button. It does nothing beyond the connection dialog when offline.
     */
    private void openTermsOfService() {
        if (!checkNetworkAvailable()) return;

        Intent intent = new Intent(this, LegalAgreementsWebViewActivity.class);
        intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD", riderConfigurationRepository.getSubscriptionTermsOfUseLink());
        intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE", getTermsOfServiceText());
        startActivityWithSlide(intent);
    }

    /**
     * Uses the generic terms label unless the shared state holds a pass name, in which case the
     * name is formatted into the server-based string.
     */
    public String getTermsOfServiceText() {
        String termsOfService = getResources().getString(R.string.viapass_terms_of_service);
        AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();

        if(!TextUtils.isEmpty(accountManager.getViaPassName())) {
            termsOfService = String.format(getResources().getString(R.string.viapass_terms_of_service_from_server),
                    accountManager.getViaPassName());
        }

        return termsOfService;
    }

    /**
     * Once the API client connects, the city is resolved first and only then is the account
     * fetched. Each failure record is tagged with this callback's name.
     */
    @Override
    public void onApiClientConnected(Bundle bundle) {
        super.onApiClientConnected(bundle);
        logger.debug("onConnected()");
        fetchCityForLocation((successListener) -> sendFetchRequest(new GetAccountFailure(getClass(), "onApiClientConnected")),
                new GetAccountFailure(getClass(), "onApiClientConnected"));
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        super.onApiClientConnectionFailed(connectionResult);
        logger.debug("onConnectionFailed()");

        // When the failure has a resolution, its resolution intent is started for result with
        // request code 9000. The account fetch below runs either way, so the screen still loads
        // without the API client.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                logger.error("connection failed: " + e);
            }
        } else {
            logger.debug("onConnectionFailed() with error: " + connectionResult.getErrorCode());
        }

        fetchCityForLocation((successListener) -> sendFetchRequest(new GetAccountFailure(getClass(), "onApiClientConnectionFailed")),
                new GetAccountFailure(getClass(), "onApiClientConnectionFailed"));
    }

    /**
     * Returns false after showing the connection dialog when offline, letting callers return in
     * one line.
     */
    private boolean checkNetworkAvailable() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, null);
            return false;
        }
        return true;
    }

    @Override
    public void onPersonaSelected(PersonaType type) {
        if(subscriptionAdapter != null) {
            subscriptionAdapter.setPurchaseEnabled(PersonaType.PERSONAL.equals(type));
        }

        if(type.equals(PersonaType.PERSONAL)) {
            isPersonal = true;
        }
    }

    // ERROR LISTENER DEFINITION ===================================================================

    private class PurchaseErrorCallback implements ErrorListener {
        private Activity activity;
        private PlanOption purchaseOption;

        private PurchaseErrorCallback(Activity activity, PlanOption purchaseOption) {
            this.activity = activity;

            this.purchaseOption = purchaseOption;
        }

        @Override
        public void onErrorResponse(APIError error) {
            // A failed purchase is tracked, and the flag and overlay are cleared before the
            // dialog, so the user can try another plan right away.
            trackPurchase(purchaseOption, false);
            purchaseInProgress = false;
            progressLayout.setVisibility(View.GONE);

            // Rethrowing lets the catch clause select the handling by error type; every APIError
            // gets a plain error dialog here.
            try {
                throw error;
            } catch (APIError e) {
                showErrorDialog(error, null);
            }
        }
    }

    // RESPONSE LISTENER DEFINITION ================================================================

    private class PurchaseResponseCallback implements ResponseListener {
        private Activity activity;
        private PlanOption purchaseOption;

        private PurchaseResponseCallback(Activity activity, PlanOption purchaseOption) {
            this.activity = activity;

            this.purchaseOption = purchaseOption;
        }

        @Override
        public void onResponse(Object object) {
            handlePurchaseSuccess((AccountMessageUpdate) object);
        }

        public void handlePurchaseSuccess(final AccountMessageUpdate update) {
           // A success is tracked first. The returned account is then stored and used to refresh
           // the card row before handleAccountResponse binds it to the screen.
           trackPurchase(purchaseOption, true);

            if (update.getAccount() != null) {
                ViaRiderApplication.getInstance().getSharedState().setRiderAccount(update.getAccount());
            }

            updateCardDetails(update.getAccount());

            purchaseInProgress = false;
            progressLayout.setVisibility(View.GONE);
            handleAccountResponse(update);

            // Saves the new ride-credit balance and resets the shown flag for the
            // balance-goes-to-zero notice, so it can appear again for this balance.
            rideCounterRepository.setLastBalanceValue(update.getAccount().getAccountBalance().getBalanceRideCredit());
            rideCounterRepository.setBalanceGoesToZeroShown(false);
        }
    }

    private class AutoRenewErrorCallback implements ErrorListener {
        private Activity activity;
        /**
         * The state that was requested; declining the error dialog flips the toggle back to its
         * opposite.
         */
        private final boolean checked;

        private AutoRenewErrorCallback(Activity activity, boolean checked) {
            this.activity = activity;
            this.checked = checked;
        }

        @Override
        public void onErrorResponse(APIError error) {
            // Only the overlay is hidden here. The toggle is reverted only when the error dialog
            // is clicked, through DeclineListener.
            progressLayout.setVisibility(View.GONE);

            try {
                throw error;
            } catch (APIError e) {
                showErrorDialog(error, new DeclineListener());
            }
        }

        private class DeclineListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setAutoRenewChecked(!checked);
            }
        }
    }

    // RESPONSE LISTENERS ==========================================================================

    private class ViaPassResponseCallback implements ResponseListener {
        private Context context;

        private ViaPassResponseCallback(Context activity) {
            this.context = activity;
        }

        @Override
        public void onResponse(Object o) {
            handleSubscriptionResponse((AccountResponse) o);
        }

        /**
         * Stores the account response and posts it on the event bus, sets the balance result and
         * refreshes the card row. It then fills the auto-renew texts from the buy-subscription
         * page, each one only when non-empty. Finally it shows either the active pass or the plan
         * list.
         */
        public void handleSubscriptionResponse(final AccountResponse response) {
            ViaRiderApplication.getInstance().getSharedState().setAccount(response);
            ViaRiderApplication.getInstance().getEventBus().post(response);

            AccountBalance accountBalance = response.getRiderAccount().getAccountBalance();
            returnBalanceResult(accountBalance);

            updateCardDetails(response.getRiderAccount());

            AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();

            if (response.getBuySubscriptionInfo() != null) {
                AutoRenewPage page = response.getBuySubscriptionInfo();
                confirmationText = page.getAutoRenewConfirmationText();

                if (!TextUtils.isEmpty(page.getAutoRenewHeader())) {
                    autoRenewInfoHeader.setText(page.getAutoRenewHeader());
                }

                if (!TextUtils.isEmpty(page.getAutoRenewHeaderInternal())) {
                    autoRenewCheckHeader.setText(page.getAutoRenewHeaderInternal());
                }

                if (!TextUtils.isEmpty(page.getAutoRenewSubheader())) {
                    autoRenewInfoDescription.setText(page.getAutoRenewSubheader());
                    autoRenewCheckDescription.setText(page.getAutoRenewSubheader());
                }

                if (!TextUtils.isEmpty(accountManager.getViaPassName())) {
                    screenTitle.setText(accountManager.getViaPassName());

                    termsOfServiceText.setText(String.format(getResources().getString(R.string.viapass_terms_of_service_from_server), accountManager.getViaPassName()));
                }
            }

            Boolean isAutoRenewChecked = response.getRiderAccount().isAutoRenewSubscription();
            // A null auto-renew flag from the server counts as unchecked.
            setAutoRenewChecked(isAutoRenewChecked != null && isAutoRenewChecked);
            logger.debug("VIAPASS_DEBUG, autorenew = " + response.getRiderAccount().isAutoRenewSubscription());

            // Measures each plan price in the big-price text size and light typeface so the
            // adapter can give every price column the same width.
            TextPaint paint = new TextPaint();
            paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.ride_big_price_size));
            paint.setTypeface(TypefaceCache.getTypeface(ViaPassActivity.this, getResources().getString(R.string.typeface_robotoLight)));

            int maxPriceWidth = 0;
            float itemWidth = 0;

            for (PlanOption option : response.getSubscriptionPurchaseOptions()) {
                itemWidth = 0;

                if (option != null && option.getAmountToPayInCents() != null) {
                    itemWidth = paint.measureText(TextHelper.formatHundredths(option.getAmountToPayInCents().intValue()));
                }

                // Keeps the widest price plus one density unit, truncated to int. For example,
                // with density 2.0, a width of 83.4 gives (int) 85.4 = 85. A later width of 84.0
                // does not beat 85 and leaves it unchanged.
                if (maxPriceWidth < itemWidth) maxPriceWidth = (int) (itemWidth + getResources().getDisplayMetrics().density);
            }

            Persona persona = ProfileUtils.getActivePersona();
            if (persona != null) {
                isPersonal = persona.getPersonaType().equals(PersonaType.PERSONAL);
            }

            progressLayout.setVisibility(View.GONE);
            // With an active subscription, bindSubscriptionInfo has already switched the layout.
            // Otherwise the adapter is created once and refreshed on later fetches with the new
            // options, width and persona.
            if (bindSubscriptionInfo(response.getRiderAccount().getActiveSubscription())) {
                bottomLayout.setBackgroundColor(ContextCompat.getColor(ViaPassActivity.this, R.color.payment_bg_color));
            } else {
                if (subscriptionAdapter == null) {
                    subscriptionAdapter = new SubscriptionOptionsAdapter(ViaPassActivity.this, response.getSubscriptionPurchaseOptions(),
                            ViaPassActivity.this, maxPriceWidth, isPersonal);
                    subscriptionOptionsList.setAdapter(subscriptionAdapter);
                    subscriptionAdapter.notifyDataSetChanged();
                } else {
                    subscriptionAdapter.updateOptions(response.getSubscriptionPurchaseOptions(), maxPriceWidth, isPersonal);
                    subscriptionAdapter.notifyDataSetChanged();
                }

                subscriptionLayout.setVisibility(View.GONE);
                subscriptionOptionsLayout.setVisibility(View.VISIBLE);
                cardPurchaseLayout.setVisibility(View.GONE);
                secondDivider.setVisibility(View.VISIBLE);

                // The credit link reappears only when its config is on and the stored account has
                // credit purchase options.
                if(RemoteConfigs.ViaPassConfig.isSwitchToRideCreditEnabled()) {
                    if (ViaRiderApplication.getInstance().getSharedState().getAccount().getCreditPurchaseOptions().size() > 0) {
                        openRideCredit.setVisibility(View.VISIBLE);
                    }
                }

                refreshPaymentVisibility();
                bottomLayout.setBackgroundColor(ContextCompat.getColor(ViaPassActivity.this, R.color.white));
            }

            // With no plans to buy and no active pass, the screen content is hidden and a message
            // offers only closing the activity. Otherwise the content is made visible, since the
            // response has something to show.
            if ((response.getSubscriptionPurchaseOptions() == null || response.getSubscriptionPurchaseOptions().isEmpty()) &&
                    response.getRiderAccount().getActiveSubscription() == null &&
                        !isFinishing()) {
                AlertDialogs.showMessageDialog(ViaPassActivity.this,
                        getResources().getString(R.string.viapass_unavailable_message, accountManager.getViaPassName()),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                screenContainer.setVisibility(View.GONE);
            } else {
                screenContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private class ViaPassErrorCallback implements ErrorListener {
        private final Activity activity;

        private ViaPassErrorCallback(Activity context) {
            this.activity = context;
        }

        /**
         * Hides the overlay and rethrows to dispatch on type. A TException shows a dialog whose
         * click finishes the activity, while any other APIError shows a dialog that leaves the
         * screen open.
         */
        @Override
        public void onErrorResponse(APIError error) {
            progressLayout.setVisibility(View.GONE);

            try {
                throw error;
            } catch (TException e) {
                showErrorDialog(error, (dialogInterface, i) -> finish());
            } catch (APIError e) {
                showErrorDialog(error, null);
            }
        }
    }

    @Override
    public int getAppsFlyerId() {
        // Returns the pass activity layout resource as this screen's id.
        return R.layout.viapass_activity;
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
    protected boolean isProfileAllowed() {
        // Returning false marks this screen as one where profiles are not allowed, for the base
        // activity.
        return false;
    }
}
