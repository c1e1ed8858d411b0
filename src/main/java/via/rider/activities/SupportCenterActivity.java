/*
 * Shows the rider support screen. It holds either a server-provided list of support actions under
 * a sticky header, or a fixed fallback block with an email button, and below them a footer with
 * version, legal links and social icons. onCreate wires the views, starts the contact-email
 * configuration request (whose callbacks also create the share helper) and, when the feature
 * toggle allows, fetches the action list through loadSupportActions. onSupportActionClick routes
 * action taps by type to a details request, the feedback email flow, the Zendesk help center or a
 * web view. A details screen can return a reload flag, which refreshes the list showing only the
 * progress overlay, and view heights are measured so the options area shrinks enough for the
 * footer to fit.
 */
package via.rider.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brandongogetap.stickyheaders.StickyLayoutManager;
import com.mparticle.MParticle;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.ViaRiderApplication;
import via.rider.adapters.SupportCenterAdapter;
import via.rider.components.CustomTextView;
import via.rider.components.DelayedPressListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.account2.RiderAccount;
import via.rider.frontend.support.model.ActionDetails;
import via.rider.frontend.support.model.ActionListItem;
import via.rider.frontend.support.model.SupportOptions;
import via.rider.frontend.support.model.action.ActionType;
import via.rider.frontend.request.GetConfiguration;
import via.rider.frontend.request.GetSupportActionDetails;
import via.rider.frontend.request.GetSupportActionsList;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.model.sections.SectionItem;
import via.rider.model.sections.SimpleSectionItem;
import via.rider.model.sections.StickyHeaderItem;
import via.rider.share.HeartBeatManager;
import via.rider.share.RemoteConfigs;
import via.rider.share.ShareHelper;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DeviceInfo;
import via.rider.util.IntentUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;
import zendesk.support.UiConfig;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.HelpCenterUiConfig;
import zendesk.support.guide.ViewArticleActivity;
import zendesk.support.request.RequestActivity;

/**
 * Acts as the one click handler for footer, toolbar and fallback views, switching on the view id
 * in onClick, and as the row callback that SupportCenterAdapter invokes for action taps.
 */
public class SupportCenterActivity extends BaseToolbarActivity
                                   implements View.OnClickListener,
                                              SupportCenterAdapter.OnSupportActionListener {

    private static final ViaLogger log = ViaLogger.forClass(SupportCenterActivity.class);

    /**
     * mainLayout and progressLayout are toggled in opposite directions by setLoadingState, while
     * setProgressVisible changes only progressLayout, so the progress can either replace the
     * content or lie over it.
     */
    private View          mainLayout;
    private RelativeLayout progressLayout;

    private View                supportOptions;
    private ImageView           platformLogo;
    private RecyclerView        itemsList;
    private LinearLayout        platformOptionsLayout;
    private LinearLayout        platformsEmailButton;
    /**
     * Filled only from a successful configuration response with a non-empty address; the fallback
     * email button and email actions that carry no address of their own send to this value.
     */
    private String              contactEmail;
    private View                versionContainer;
    private CustomTextView      versionText;
    private CustomTextView      serverText;
    private CustomTextView      copyrightText;
    private CustomTextView      termsOfUseText;
    private CustomTextView      privacyPolicyText;
    private CustomTextView      additionalLinkText;
    private ImageView           referFriendsIcon;
    private View                followUsBar;
    private ImageView           twitterIcon;
    private ImageView           facebookIcon;
    private ImageView           instagramIcon;
    /**
     * Assigned either right away in onCreate when offline or in one of the two callbacks of
     * loadContactEmail, so it stays null until the configuration request answers; the follow icons
     * check for that.
     */
    private ShareHelper         socialMedia;

    private Disposable disposable;

    /**
     * Replaced on every successful non-empty list response, so a refresh swaps in a fresh adapter
     * rather than updating the old one.
     */
    private SupportCenterAdapter actionsAdapter;

    /**
     * Full display size captured once in onCreate and used as the measuring bounds in
     * getAvailableHeight and getOptionsHeight.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Its result callback only fires because onRequestPermissionsResult forwards the system result
     * to it.
     */
    private PermissionsHelper permissionHelper = new PermissionsHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The display size must be read before anything else, because showPlatformOptions, which
        // can run later in this same method, measures views against screenWidth and screenHeight.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        mainLayout = findViewById(R.id.llMainLayout);
        progressLayout = findViewById(R.id.rlProgressLayout);

        supportOptions = findViewById(R.id.llSupportOptions);
        itemsList = findViewById(R.id.rvSupportItemsList);

        versionContainer = findViewById(R.id.llSupportVersionContainer);

        followUsBar = findViewById(R.id.llBottomBarFollowUs);
        // The bar is visible when at least one network is enabled, and each icon below gets the
        // same per-network switch, so a visible bar always holds at least one visible icon.
        followUsBar.setVisibility(
                (RemoteConfigs.AboutConfig.isInstagramEnabled() ||
                 RemoteConfigs.AboutConfig.isFacebookEnabled() ||
                 RemoteConfigs.AboutConfig.isTwitterEnabled()) ? View.VISIBLE : View.GONE);

        // Online, the configuration request fills contactEmail and creates socialMedia
        // asynchronously; offline, no request is made and socialMedia is taken from the
        // application at once.
        if (NetworkUtils.isNetworkConnected(this)) {
            loadContactEmail();
        } else {
            socialMedia = ViaRiderApplication.getInstance().getLocationTracker();
        }

        platformLogo = findViewById(R.id.ivSupportPlatformLogo);
        // INVISIBLE rather than GONE keeps the logo's space in the layout when it is hidden.
        platformLogo.setVisibility(RemoteConfigs.AboutConfig.
                showTopAppLogo() ? View.VISIBLE : View.INVISIBLE);

        platformOptionsLayout = findViewById(R.id.llSupportPlatformOptions);
        platformsEmailButton = findViewById(R.id.llPlatformsEmailBtn);
        platformsEmailButton.setOnClickListener(this);

        // With the toggle on, the full-screen loading state stays until the action list answers;
        // with it off, the content is shown at once with the fallback block.
        if (featureToggleRepository.showAdditionalSupportOptions()) {
            loadSupportActions(false);
        } else {
            setLoadingState(false);
            showPlatformOptions(true);
        }

        versionText = findViewById(R.id.about_version);
        // The version line is formatted from the installed version name and version code.
        versionText.setText(getString(R.string.version_new_style,
                DeviceInfo.getVersionName(this), DeviceInfo.getVersionCode(this)));

        serverText = findViewById(R.id.tvServerUrl);
        serverText.setText(locationService.getServerBaseUrl());
        // The server URL and the revision text are filled in but kept hidden.
        serverText.setVisibility(View.GONE);

        serverText = findViewById(R.id.tvGitRevision);
        serverText.setText(getString(R.string.git_revision, "HEAD", "51ac802"));
        serverText.setVisibility(View.GONE);

        twitterIcon = findViewById(R.id.ivFollowTwitter);
        twitterIcon.setOnClickListener(this);

        facebookIcon = findViewById(R.id.ivFollowFacebook);
        facebookIcon.setOnClickListener(this);

        instagramIcon = findViewById(R.id.ivFollowInstagram);
        instagramIcon.setOnClickListener(this);
        instagramIcon.setVisibility(
                RemoteConfigs.AboutConfig.isInstagramEnabled() ? View.VISIBLE : View.GONE);
        facebookIcon.setVisibility(
                RemoteConfigs.AboutConfig.isFacebookEnabled() ? View.VISIBLE : View.GONE);
        twitterIcon.setVisibility(
                RemoteConfigs.AboutConfig.isTwitterEnabled() ? View.VISIBLE : View.GONE);

        copyrightText = findViewById(R.id.tvCopyright);
        copyrightText.setText(
                getResources().getString(R.string.about_copyright,
                        Calendar.getInstance().get(Calendar.YEAR)));

        termsOfUseText = findViewById(R.id.tvTermsOfUSe);
        // OR-ing the underline flag into the current paint flags keeps any flags already set on
        // the view.
        termsOfUseText.setPaintFlags(termsOfUseText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsOfUseText.setOnClickListener(this);
        privacyPolicyText = findViewById(R.id.tvPrivacyPolicy);
        privacyPolicyText.setPaintFlags(privacyPolicyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyText.setOnClickListener(this);

        final LinearLayout copyrightInfo = findViewById(R.id.llCopyrighInfo);
        copyrightInfo.setGravity(RemoteConfigs.AboutConfig.getBottomLinksGravity());

        // The title is applied only when a link type is configured. The link shows only when both
        // the config switch is on and a type exists, and onClick reads the type again at tap time.
        final RemoteConfigs.AboutConfig.AboutLinkType linkType = RemoteConfigs.AboutConfig.getAdditionalLink();
        additionalLinkText = findViewById(R.id.tvAdditionalLink);
        if (linkType != null) {
            additionalLinkText.setText(linkType.getTitleResId());
        }
        additionalLinkText.setPaintFlags(additionalLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        additionalLinkText.setOnClickListener(this);

        if (RemoteConfigs.AboutConfig.showAdditionalLink()) {
            additionalLinkText.setVisibility(linkType != null ? View.VISIBLE : View.GONE);
        } else {
            additionalLinkText.setVisibility(View.GONE);
        }

        // The refer-friends icon lives inside the toolbar layout, so both null checks cover
        // layouts without it; it shows only when the menu share item and the toolbar option are
        // both enabled.
        if (toolbar != null) {
            referFriendsIcon = toolbar.findViewById(R.id.ivGoToReferFriends);
            if (referFriendsIcon != null) {
                referFriendsIcon.setImageResource(RemoteConfigs.ReferFriendsConfig.getMenuIconId());
                boolean visible = RemoteConfigs.MenuConfig.shouldShowShareItem() &&
                                  RemoteConfigs.AboutConfig.shouldShowReferFriendsInToolbar();
                referFriendsIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
                referFriendsIcon.setOnClickListener(this);
            }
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
    public int getAppsFlyerId() {
        return R.layout.activity_support_center;
    }

    @Override
    public void onClick(@NonNull View v) {
        // Every click is gated on connectivity, including legal links and social icons; offline,
        // only the connection error dialog appears.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, null);
        } else {
            switch (v.getId()) {

                case R.id.tvTermsOfUSe:
                    log.info("SupportCenter: onTermsOfUseClick");
                    // Legal pages open in LegalAgreementsWebViewActivity, which receives the title
                    // and the URL (from riderConfigurationRepository) as extras.
                    Intent termsOfUseIntent = new Intent(this, LegalAgreementsWebViewActivity.class);
                    termsOfUseIntent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE",
                            getResources().getString(R.string.terms_of_use_title));
                    termsOfUseIntent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD",
                            riderConfigurationRepository.getTermsOfUseLink());
                    startActivityWithSlide(termsOfUseIntent);
                    break;

                case R.id.tvPrivacyPolicy:
                    log.info("SupportCenter: onPrivacyPolicyClick");
                    Intent privacyPolicyIntent = new Intent(this, LegalAgreementsWebViewActivity.class);
                    privacyPolicyIntent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD",
                                                riderConfigurationRepository.getPrivacyPolicyLink());
                    privacyPolicyIntent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE",
                                                    getResources().getString(R.string.privacy_policy_title));
                    startActivityWithSlide(privacyPolicyIntent);
                    break;

                case R.id.tvAdditionalLink:
                    // The link type is read again here; if none is configured the tap does
                    // nothing.
                    final RemoteConfigs.AboutConfig.AboutLinkType l = RemoteConfigs.AboutConfig.getAdditionalLink();
                    if (l != null) {
                        final Intent i = new Intent(this, LegalAgreementsWebViewActivity.class);
                        i.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD", l.getUrl());
                        i.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE",
                                getResources().getString(l.getTitleResId()));
                        startActivityWithSlide(i);
                    }
                    break;

                case R.id.llPlatformsEmailBtn:
                    log.info("SupportCenter: click on platforms email");
                    // Sends to whatever address loadContactEmail has stored by the time of the tap
                    // and records the incident as "fallback_email".
                    sendFeedbackEmail(contactEmail);
                    logIncidentClick("fallback_email");
                    break;

                case R.id.ivGoToReferFriends:

                    // Passes the current share helper, which is null until loadContactEmail
                    // answers or the offline branch of onCreate sets it.
                    openSpreadTheLove(socialMedia);

                    break;

                case R.id.ivFollowTwitter:
                    log.info("SupportCenter: onClickFollowTwitter");
                    // The share helper is created asynchronously, so taps before it exists are
                    // ignored.
                    if (socialMedia != null) {
                        socialMedia.openTwitterPage();
                    }
                    break;

                case R.id.ivFollowFacebook:
                    log.info("SupportCenter: onClickLikeFacebook");
                    if (socialMedia != null) {
                        socialMedia.openFacebookPage();
                    }
                    break;

                case R.id.ivFollowInstagram:
                    log.info("SupportCenter: onClickFollowInstagram");
                    if (socialMedia != null) {
                        socialMedia.openInstagramProfile();
                    }
                    break;
            }
        }
    }

    /**
     * refresh is false for the first load from onCreate and true after a details screen asks for a
     * reload. A first load swaps the whole content for the spinner and falls back to platform
     * options on error or an empty list. A refresh only overlays the progress and leaves the
     * current content in place on error or empty.
     */
    private void loadSupportActions(final boolean refresh) {
        if (NetworkUtils.isNetworkConnected(this)) {
            Optional<AccountSession> credentials = credentialsRepository.getCredentials();
            // Without stored credentials no request is sent and no view state changes.
            if (credentials.isPresent()) {
                setProgressState(refresh, true);
                new GetSupportActionsList(credentials.get(), getCityId(), getRegionInfoProvider(), "1", null,
                        supportActionsListResponse -> {
                            log.debug("SupportCenter: get support actions list response");
                            // The impression is logged on every successful response, including
                            // refreshes and empty lists.
                            trackSupportImpression();
                            if (supportActionsListResponse.getActions() != null && !supportActionsListResponse.getActions().isEmpty()) {
                                // Items are assembled in order: a top section item carrying the
                                // logo flag, one sticky header, then one section item per action.
                                // For example, 3 actions give 5 items. All sources are in-memory,
                                // so blockingGet returns at once on this thread.
                                List actionItems = (List)
                                        Observable.concat(
                                                Observable.fromCallable((Callable<SectionItem>) () -> new SimpleSectionItem(RemoteConfigs.AboutConfig.showTopAppLogo())),
                                                Observable.fromCallable((Callable<StickyHeaderItem>) StickyHeaderItem::new),
                                                Observable.fromIterable(supportActionsListResponse.getActions()).
                                                        map(action -> new SimpleSectionItem(true, action))
                                        ).toList().blockingGet();
                                actionsAdapter = new SupportCenterAdapter(actionItems, this);
                                StickyLayoutManager stickyLayoutManager = new StickyLayoutManager((Context) this, actionsAdapter);
                                // A new layout manager is attached together with each new adapter.
                                itemsList.setLayoutManager(stickyLayoutManager);
                                itemsList.setAdapter(actionsAdapter);
                                // A non-empty list replaces the fallback block.
                                showPlatformOptions(false);
                            } else if (!refresh) {
                                showPlatformOptions(true);
                            }
                            // Progress is cleared in both success branches, matching the
                            // setProgressState call made before the request.
                            setProgressState(refresh, false);
                        }, loadSupportActionsError -> {
                    log.error("SupportCenter: get support actions list error");
                    if (!refresh) {
                        showPlatformOptions(true);
                    }
                    setProgressState(refresh, false);
                }).send();
            }
        } else if (!refresh) {
            AlertDialogs.showConnectionErrorDialog(this);
            showPlatformOptions(true);
            setLoadingState(false);
        }
    }

    private void showPlatformOptions(boolean show) {
        // The list and the fallback block are mutually exclusive; whichever is hidden is GONE.
        itemsList.setVisibility(show ? View.GONE : View.VISIBLE);
        platformOptionsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // A touch on the fallback layout sends an email action with no parameters.
        // onSupportActionClick then uses contactEmail as the address.
        platformOptionsLayout.setOnTouchListener(show ? new DelayedPressListener
                (v -> onSupportActionClick(new ActionListItem
                        (null,null,null,
                                new ActionDetails(ActionType.ActionTypeEmail, null, null))),
                        AppConstants.pollIntervalMillis) : null);
        // Heights are re-checked after each switch because the visible content of the options area
        // has changed.
        adjustSupportOptionsHeight();
    }

    // Shrinks the support options so that the footer still fits on screen
    private void adjustSupportOptionsHeight() {
        int availableHeight = getAvailableHeight();
        int supportOptionsHeight = getOptionsHeight();
        int footerHeight = getFooterHeight();
        // Only shrinks. For example, with 1500 px available, options of 1300 and a footer of 400,
        // the sum 1700 exceeds 1500, so the options get 1100. When the sum fits, the layout params
        // are left untouched.
        if (availableHeight < supportOptionsHeight + footerHeight) {
            int reducedHeight = availableHeight - footerHeight;
            supportOptions.setLayoutParams(
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, reducedHeight));
        }
    }

    private int getAvailableHeight() {
        // A measure spec of 0 is UNSPECIFIED with size 0, so the toolbar reports its natural
        // height.
        toolbar.measure(0, 0);
        mainLayout.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY));
        // The main layout is measured at exactly the screen height, so with a 1920 px screen, a 72
        // px status bar and a 168 px toolbar this returns 1680.
        return mainLayout.getMeasuredHeight() - UiHelper.getStatusBarHeight(this) - toolbar.getMeasuredHeight();
    }

    private int getFooterHeight() {
        versionContainer.measure(0, 0);
        int followPlaceHeight = 0;
        // The follow bar counts toward the footer only while visible, so a hidden bar adds 0.
        if (followUsBar.getVisibility() == View.VISIBLE) {
            followUsBar.measure(0, 0);
            followPlaceHeight = followUsBar.getMeasuredHeight();
        }
        return followPlaceHeight + versionContainer.getMeasuredHeight();
    }

    private int getOptionsHeight() {
        // Exact screen width and at most screen height give the content's natural height, capped
        // at the screen.
        supportOptions.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        return supportOptions.getMeasuredHeight();
    }

    private void setLoadingState(boolean isLoading) {
        progressLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mainLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void setProgressVisible(boolean isVisible) {
        progressLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    // A refresh only overlays the progress, a first load hides the main layout
    private void setProgressState(boolean refresh, boolean show) {
        if (refresh) {
            setProgressVisible(show);
        } else {
            setLoadingState(show);
        }
    }

    private void setProgressVisibleDelayed(final boolean visible, final long delay) {
        // Keeps the overlay for the given milliseconds after starting another activity, then
        // changes it on the main thread.
        UiHelper.runOnMainThreadDelayed(() -> setProgressVisible(visible), delay);
    }

    private void startHelpCenter(@Nullable SupportOptions supportOptions) {
        log.debug("SupportCenter: Start zendesk activity");
        // Null parameters make the tap a no-op. Zendesk is initialized before the help center
        // starts, and the category id narrows the articles when present.
        if (supportOptions != null) {
            setProgressVisible(true);
            initZendesk(supportOptions);
            startZendeskActivity(supportOptions.getCategoryId(),
                    RequestActivity.builder().config());
        }
    }

    private void startZendeskActivity(@Nullable Long categoriesOnly, @NonNull final UiConfig uiConfig) {
        // The contact-us buttons and the conversations menu are turned off in both the help center
        // list and the article view.
        final  HelpCenterUiConfig.Builder builder = HelpCenterActivity.builder()
                .withCategoriesCollapsed(false)
                .withContactUsButtonVisible(false)
                .withShowConversationsMenuButton(false);

        // A null id leaves all categories shown.
        if (categoriesOnly != null) {
            builder.withArticlesForCategoryIds(categoriesOnly);
        }

        startActivityWithSlide(builder
                .intent(this, uiConfig,
                        ViewArticleActivity.builder()
                                .withContactUsButtonVisible(false)
                                .config()));
        // The overlay shown by startHelpCenter is hidden 500 ms after the help center is started.
        setProgressVisibleDelayed(false, 500);

        AnalyticsEvents.logEvent("help_center_click", MParticle.EventType.Transaction, new HashMap<String, String>() {{
            // Ride id and ride status are sent only when the screen was started in a ride and a
            // ride id exists; otherwise both are the literal "NULL". The origin comes from an
            // intent extra and defaults to "menu".
            put("Ride_id", isStartedInRide() && rideRepository.getRideId().isPresent() ? String.valueOf(rideRepository.getRideId().orElse(null)) : "NULL");
            put("ride_status", isStartedInRide() && rideRepository.getRideId().isPresent() ?
                    AnalyticsEvents.rideStatusToString(HeartBeatManager.getInstance().getRideStatus()) : "NULL");
            put("origin", getOrigin());
        }});
    }

    private void initZendesk(final @NonNull SupportOptions data) {
        // An empty help center URL skips all initialization, but startHelpCenter still opens the
        // help center afterwards.
        if (!TextUtils.isEmpty(data.getHelpCenterUrl())) {
            log.debug("SupportCenter: init zendesk");

            com.zendesk.logger.Logger.setLoggable(false);

            final boolean useLiveZendeskKeys = useZendeskLiveKeys();
            log.debug("SupportCenter: useZendeskLiveKeys" + useLiveZendeskKeys);

            Zendesk.INSTANCE.init(
                    this,
                    data.getHelpCenterUrl().startsWith("https://") ? data.getHelpCenterUrl() : "https://" + data.getHelpCenterUrl(),
                    useLiveZendeskKeys ? getString(R.string.string_zendesk_app_id) : getString(R.string.string_zendesk_sandbox_app_id),
                    useLiveZendeskKeys ? getString(R.string.string_zendesk_oauth_client_id) : getString(R.string.string_zendesk_sandbox_oauth_client_id));

            // Without a signed-in account the anonymous identity gets empty name and email
            // strings.
            RiderAccount account = ViaRiderApplication.getInstance().getSharedState().getAccount() != null ?
                    ViaRiderApplication.getInstance().getSharedState().getAccount().getRiderAccount()
                    : null;

            Zendesk.INSTANCE.setIdentity(new AnonymousIdentity.Builder()
                    .withNameIdentifier(account != null ? account.getRiderProfile().getName().getFullName() : "")
                    .withEmailIdentifier(account != null ? account.getRiderProfile().getContact().getEmail() : "")
                    .build());

            // Support is initialized only after the Zendesk core has been initialized and given an
            // identity.
            Support.INSTANCE.init(Zendesk.INSTANCE);
        }
    }

    @SuppressLint("MissingPermission")
    private void sendFeedbackEmail(@NonNull final String contactEmail) {
        log.info("SupportCenter: onSendUsFeedbackClick");
        // The button is blocked for a second and the overlay is shown;
        // sendEmailUsingCurrentCredentials hides the overlay once the email intent is built.
        disableViewBriefly(platformsEmailButton);
        setProgressVisible(true);
        // Asks for storage permission with a rationale, using request code 2. The callback
        // receives whether it was granted, and the result reaches permissionHelper through
        // onRequestPermissionsResult.
        permissionHelper.requestPermissionWithRationale(this,
                getString(R.string.permission_storage_prompt_for_logs),
                2,
                isAllowed -> {
                    sendEmailUsingCurrentCredentials(contactEmail, isAllowed);
                }, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private void sendEmailUsingCurrentCredentials(@NonNull final String contactEmail, final boolean isAllowed) {
        // IntentUtils builds the email from the credentials, the address, the last known ride id
        // and the permission flag, then hands back the intent to launch.
        IntentUtils.sendSupportEmail(credentialsRepository.getCredentials(), contactEmail, getLastKnownRideId(),
                intent -> {
                    disableViewBriefly(platformsEmailButton);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, getString(R.string.couldnt_start_email_app),
                                Toast.LENGTH_LONG).show();
                    }
                    setProgressVisible(false);
                }, isAllowed);
    }

    private void disableViewBriefly(@NonNull View view) {
        view.setClickable(false);
        // Re-enables the view after 1000 ms by posting to the view itself.
        view.postDelayed(() -> view.setClickable(true), 1000);
    }

    private void loadContactEmail() {
        // Only the contact-us email key is requested. The share helper is created in both the
        // success and the error path, so the social icons work either way.
        new GetConfiguration(getCredentials(), getCityId(), getRegionInfoProvider(),
                Collections.singletonList("contact_us_email_address"),
                response -> {
                    final String contactUsEmailAddress = response.getShareConfiguration().get("contact_us_email_address");
                    // An empty or missing value leaves contactEmail unchanged.
                    if (!TextUtils.isEmpty(contactUsEmailAddress)) {
                        contactEmail = contactUsEmailAddress;
                    }
                    socialMedia = new ShareHelper(this, getCredentials());
                },
                error -> {
                    socialMedia = new ShareHelper(this, getCredentials());
                    try {
                        // Rethrowing lets the catch clauses sort the error by type: an auth error
                        // logs the rider out, and another API error shows a dialog.
                        throw error;
                    } catch (AuthError e) {
                        AnalyticsEvents.logLogout("auth_error", "/account/general/config/get");
                        UiHelper.logout(SupportCenterActivity.this);
                    } catch (APIError e) {
                        showErrorDialog(e, null);
                    }
                }
        ).send();
    }

    private void logIncidentClick(final String incidentType) {
        // A null or empty type logs nothing. The remaining fields follow the same "NULL" rule for
        // ride id as the other events.
        if (!TextUtils.isEmpty(incidentType)) {
            AnalyticsEvents.logEvent("support_center_incident_click", MParticle.EventType.Transaction, new HashMap<String, String>() {{
                put("origin", getIncidentOrigin());
                put("incident_type", incidentType);
                put("Ride_id", isStartedInRide() && rideRepository.getRideId().isPresent() ? String.valueOf(rideRepository.getRideId().orElse(null)) : "NULL");
            }
            });
        }
    }
    private void trackSupportImpression() {
        // Sent with the same ride id, ride status and origin fields as the help center event.
        AnalyticsEvents.logEvent("support_center_impression", MParticle.EventType.Other, new HashMap<String, String>() {{
            put("Ride_id", isStartedInRide() && rideRepository.getRideId().isPresent() ? String.valueOf(rideRepository.getRideId().orElse(null)) : "NULL");
            put("ride_status", isStartedInRide() && rideRepository.getRideId().isPresent() ? AnalyticsEvents.rideStatusToString(HeartBeatManager.getInstance().getRideStatus()) : "NULL");
            put("origin", getOrigin());
        }});
    }

    private String getIncidentOrigin() {
        String incidentOrigin = getIntent().getStringExtra("via.rider.activities.SupportCenterActivity.EXTRA_ACTIVITY_INCIDENT_ORIGIN");
        // Defaults to "support_center" when the caller supplied no incident origin.
        return  TextUtils.isEmpty(incidentOrigin)? "support_center" : incidentOrigin;
    }

    private String getOrigin() {
        String origin = getIntent().getStringExtra("via.rider.activities.SupportCenterActivity.EXTRA_ACTIVITY_ORIGIN");
        return  TextUtils.isEmpty(origin) ? "menu" : origin;
    }


    @Override
    public void finish() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.finish();
    }

    @Override
    public void onSupportActionClick(@NonNull final ActionListItem actionListItem) {
        log.debug("SupportCenter: onSupportActionClick "+ actionListItem);
        // The action id is logged as the incident type before dispatch, and offline taps only show
        // the connection error dialog.
        if (NetworkUtils.isNetworkConnected(this)) {
            logIncidentClick(actionListItem.getActionId());
            switch (actionListItem.getActionInfo().getActionListType()) {
                case ActionTypeView:
                    openActionDetails(actionListItem);
                    break;
                case ActionTypeEmail:
                    log.info("SupportCenter: click on platforms email");
                    // Uses the action's own support email when its parameters carry a non-empty
                    // one, else contactEmail. For example, the fallback block's touch item has
                    // null parameters, so it sends to contactEmail.
                    sendFeedbackEmail(actionListItem.getActionInfo().getActionParameters() != null &&
                                    !TextUtils.isEmpty(actionListItem.getActionInfo().getActionParameters().getSupportEmail()) ?
                            actionListItem.getActionInfo().getActionParameters().getSupportEmail() : contactEmail);
                    break;
                case ActionTypeHelpCenter:
                    log.info("SupportCenter: click on faq");
                    // Null parameters reach startHelpCenter, which then does nothing.
                    startHelpCenter(actionListItem.getActionInfo().getActionParameters());
                    break;
                case ActionTypeWeb:
                    // A web action without parameters does nothing.
                    if (actionListItem.getActionInfo().getActionParameters() != null) {
                        setProgressVisible(true);
                        Intent webIntent = new Intent(this, SupportCenterWebViewActivity.class);
                        webIntent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD",
                                        actionListItem.getActionInfo().getActionParameters().getUrl());
                        webIntent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE", getString(R.string.support_title));
                        startActivityWithSlide(webIntent);
                        setProgressVisibleDelayed(false, 500);
                    }
                    break;
            }
        } else {
            AlertDialogs.showConnectionErrorDialog(this);
        }
    }

    private void openActionDetails(@NonNull ActionListItem actionListItem) {
        Optional<AccountSession> credentials = credentialsRepository.getCredentials();
        // Without credentials nothing happens. On success, SupportActionActivity gets the tapped
        // item, the details response and a copy of this screen's own intent extras, so the origin
        // extras carry over.
        if (credentials.isPresent()) {
            setProgressVisible(true);
            new GetSupportActionDetails(credentials.get(), getCityId(), getRegionInfoProvider(), "1",
                    null, actionListItem.getActionId(),
                    response -> {
                        log.debug("Support: get action details response");
                        Intent intent = new Intent(this, SupportActionActivity.class);
                        intent.putExtra("via.rider.activities.SupportActionActivity.SUPPORT_ORIGINAL_ACTION_EXTRA", actionListItem);
                        intent.putExtra("via.rider.activities.SupportActionActivity.SUPPORT_ACTION_DETAILS_EXTRA", response);
                        intent.putExtras(getIntent());
                        // Request code 2048 is matched in onActivityResult to detect the reload
                        // request.
                        startActivityForResultWithSlide(intent, 2048);
                        setProgressVisibleDelayed(false, 500);
                    }, error -> {
                log.error("Support: get action details error");
                // On failure the overlay is hidden at once and an error dialog is shown.
                setProgressVisible(false);
                showErrorDialog(error, null);
            }).send();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list reloads only for this request code, with RESULT_OK, a non-null intent and the
        // reload extra set to true; it then runs as a refresh, keeping the current list if the
        // reload fails.
        if (requestCode == 2048 && resultCode == RESULT_OK && data != null &&
                data.getBooleanExtra("via.rider.activities.SupportCenterActivity.RELOAD_ACTIONS_EXTRA", false)) {
            loadSupportActions(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets the pending callback from sendFeedbackEmail run.
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private boolean useZendeskLiveKeys() {
        // Makes initZendesk pick the live app id and client id.
        return true;
    }
}
