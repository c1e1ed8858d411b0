/*
 * Builds the side menu and sends each click to the host activity as a DrawerItem; onAttach makes
 * the host implement ItemSelectedListener. onViewCreated looks up every view and applies remote
 * menu config and feature toggles. Event bus subscribers, registered from onCreate to onDestroy,
 * update the profile header, ViaPass entry, inbox badge and next-journeys badge. onResume reloads
 * the profile from shared state and stored credentials, and logs out when there are none. Picked
 * and cropped images pass through onActivityResult into saveProfilePhoto, with imageUri kept in
 * saved state across recreation.
 */
package via.rider.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CircleImageView;
import via.rider.components.CustomTextView;
import via.rider.eventbus.event.EmailVerifiedEvent;
import via.rider.eventbus.event.InboxCountEvent;
import via.rider.eventbus.event.PositionEvent;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.account2.ProfileUpdateRequest;
import via.rider.frontend.subscription.PlanOption;
import via.rider.frontend.verification.VerificationState;
import via.rider.frontend.response.AccountResponse;
import via.rider.listeners.ItemSelectedListener;
import via.rider.model.DrawerItem;
import via.rider.model.IdLabelPair;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.FeatureToggleRepository;
import via.rider.repository.NewViaPassRepository;
import via.rider.repository.UserPhotoRepository;
import via.rider.share.AccountManager;
import via.rider.share.RemoteConfigs;
import via.rider.util.InboxBadgeManager;
import via.rider.util.MediaUtils;
import via.rider.util.Optional;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {
    private static final ViaLogger log = ViaLogger.forClass(NavigationDrawerFragment.class);
    private RelativeLayout topLayout;
    private CircleImageView profilePhotoView;
    private ImageView attentionIcon;
    private CustomTextView usernameView;
    private CustomTextView phoneView;

    private RelativeLayout favoritesButton;
    private RelativeLayout promoCodesButton;
    private RelativeLayout shareButton;
    private RelativeLayout billingButton;
    private RelativeLayout rideCreditsButton;
    private RelativeLayout viaPassButton;
    private RelativeLayout historyButton;
    private RelativeLayout feedbackButton;
    private RelativeLayout rateUsButton;
    private RelativeLayout inboxButton;

    private CustomTextView inboxBadgeView;
    private CustomTextView inboxTextView;
    private CustomTextView viaPassTitle;
    private CustomTextView promoCodeTitle;

    private ImageView referFriendsImage;
    private ImageView supportCenterIcon;
    private RelativeLayout nextJourneysButton;
    private RelativeLayout supportCenterButton;

    private TextView nextJourneysBadgeView;
    /**
     * Set only in onAttach; every menu click is sent to it through notifyDrawerItemSelected.
     */
    private ItemSelectedListener drawerListener;

    private UserPhotoRepository userPhotoRepository;
    private CredentialsRepository credentialsRepository;
    private NewViaPassRepository newViaPassRepository;
    /**
     * Created in onViewCreated, so updateDrawerItem and onInboxCountChange depend on the view
     * having been created first.
     */
    protected FeatureToggleRepository featureToggleRepository;
    private LinearLayout buttonsContainer;

    /**
     * Shared across the pick, capture and crop steps of onActivityResult, and saved and restored
     * so a recreated fragment can finish the flow.
     */
    protected Uri imageUri;

    private ImageView backgroundImage;

    private View bottomLogoView;

    /**
     * Only inflates the layout; all view lookups and setup happen in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }
    /**
     * A host that does not implement ItemSelectedListener makes the cast fail, and attaching then
     * throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            drawerListener = ((ItemSelectedListener) context);
        } catch (ClassCastException e) {
            throw new IllegalAccessError("Activity MUST implement IDrawerItemSelectedListener");
        }
    }

    /**
     * Inbox and next-journeys visibility comes from feature toggles and every other item from
     * remote menu config. A hidden item also loses its click listener, so a GONE view never sends
     * a selection; a null view is skipped.
     */
    protected void updateDrawerItem(DrawerItem drawerItem, View itemView) {
        boolean showItem;

        switch (drawerItem) {
            case DRAWER_INBOX:
                showItem = featureToggleRepository.showNotificationsCenter();
                break;

            case DRAWER_MY_NEXT_JOURNEYS:
                showItem = featureToggleRepository.allowPreschedulingRides();
                break;

            default:
                showItem = RemoteConfigs.MenuConfig.isItemVisible(drawerItem);
                break;
        }

        if (itemView != null) {
            itemView.setOnClickListener(showItem ? this : null);
            itemView.setVisibility(showItem ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both repositories must exist before updateAllDrawerItems and the inbox check below use
        // them.
        userPhotoRepository = new UserPhotoRepository(getActivity());
        featureToggleRepository = new FeatureToggleRepository(getActivity());
        buttonsContainer = (LinearLayout) view.findViewById(R.id.drawer_buttons_container);
        usernameView = (CustomTextView) view.findViewById(R.id.drawer_username);
        phoneView = (CustomTextView) view.findViewById(R.id.drawer_phone);
        topLayout = (RelativeLayout) view.findViewById(R.id.menuTopLayout);
        topLayout.setOnClickListener(this);
        profilePhotoView = (CircleImageView) view.findViewById(R.id.drawer_profile_photo);
        attentionIcon = (ImageView) view.findViewById(R.id.ivAttention);
        favoritesButton = (RelativeLayout) view.findViewById(R.id.drawer_favorites_btn);
        promoCodesButton = (RelativeLayout) view.findViewById(R.id.drawer_promocodes_btn);
        shareButton = (RelativeLayout) view.findViewById(R.id.drawer_share_btn);
        rideCreditsButton = (RelativeLayout) view.findViewById(R.id.drawer_ridecredits_btn);
        viaPassButton = (RelativeLayout) view.findViewById(R.id.drawer_via_pass_btn);
        billingButton = (RelativeLayout) view.findViewById(R.id.drawer_billing_btn);
        historyButton = (RelativeLayout) view.findViewById(R.id.drawer_history_btn);
        inboxButton = (RelativeLayout) view.findViewById(R.id.drawer_inbox_btn);
        supportCenterButton = (RelativeLayout) view.findViewById(R.id.rlDrawerSupportCenter);
        viaPassTitle = (CustomTextView) view.findViewById(R.id.tvViaPassTitle);
        promoCodeTitle = (CustomTextView) view.findViewById(R.id.tvPromoCodeTitle);

        supportCenterIcon = (ImageView) view.findViewById(R.id.ivDrawerSupportCenter);
        supportCenterIcon.setVisibility(RemoteConfigs.MenuConfig.showMenuContactIcon() ? View.VISIBLE : View.GONE);
        // With the contact icon hidden, the help text gets a left padding from a dimension
        // resource; with the icon shown, the padding is 0.
        view.findViewById(R.id.tvHelpCenter).setPadding(RemoteConfigs.MenuConfig.showMenuContactIcon() ? 0 :
                        getResources().getDimensionPixelOffset(R.dimen.help_center_text_margin),
                0, 0, 0);

        // Top padding equal to the status bar height keeps the header content below the status
        // bar.
        int statusBarHeight = UiHelper.getStatusBarHeight(getActivity());
        topLayout.setPadding(0, statusBarHeight, 0, 0);
        nextJourneysButton = (RelativeLayout) view.findViewById(R.id.drawer_my_next_journeys_btn);
        nextJourneysBadgeView = (TextView) view.findViewById(R.id.tvDrawerNextJourneysBadge);
        feedbackButton = (RelativeLayout) view.findViewById(R.id.rlDrawerFeedbackBtn);
        rateUsButton = (RelativeLayout) view.findViewById(R.id.rlDrawerRateUsBtn);
        backgroundImage = (ImageView)view.findViewById(R.id.ivBackground);
        backgroundImage.setImageResource(RemoteConfigs.MenuConfig.getBgIconId());
        backgroundImage.setVisibility(RemoteConfigs.MenuConfig.showMenuBgImage() ? View.VISIBLE : View.GONE);
        bottomLogoView = view.findViewById(R.id.rlBottomLogo);
        bottomLogoView.setVisibility(RemoteConfigs.MenuConfig.showMenuBottomImage() ? View.VISIBLE : View.GONE);
        referFriendsImage = (ImageView) view.findViewById(R.id.drawer_referfriends);
        referFriendsImage.setImageResource(RemoteConfigs.ReferFriendsConfig.getMenuIconId());

        // These layout params are changed in place: a zero top margin when the inbox row is shown,
        // and a dimension-based top margin when it is hidden.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonsContainer.getLayoutParams();
        // The badge and label views are looked up only in this branch, so with the notifications
        // center off they stay null and updateInboxBadge returns at once.
        if (featureToggleRepository.showNotificationsCenter()) {
            inboxButton.setVisibility(View.VISIBLE);
            inboxBadgeView = (CustomTextView) view.findViewById(R.id.tvDrawerInboxBadge);
            inboxTextView = (CustomTextView)view.findViewById(R.id.tvInbox);
            layoutParams.setMargins(0, 0, 0, 0);
            int count = InboxBadgeManager.countUnreadMessages();
            updateInboxBadge(count);
            log.debug("INBOX_CHECK, setInboxBadge1 = " + count);
        } else {
            layoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.menu_var_margin_top), 0, 0);
            inboxButton.setVisibility(View.GONE);
        }

        // Runs after the inbox block and sets visibility and click listeners for every item, the
        // inbox row included, from the same toggles.
        updateAllDrawerItems();

        ((ImageView) view.findViewById(R.id.drawer_ridecredit_iv)).setImageResource(R.drawable.ic_menu_ride_credit);
    }

    /**
     * Pairs each DrawerItem with its row view; the ViaPass row set here can later be changed by
     * onGetAccountResponse.
     */
    private void updateAllDrawerItems() {
        updateDrawerItem(DrawerItem.DRAWER_INBOX, inboxButton);
        updateDrawerItem(DrawerItem.DRAWER_BILLING, billingButton);
        updateDrawerItem(DrawerItem.DRAWER_HISTORY, historyButton);
        updateDrawerItem(DrawerItem.DRAWER_VIAPASS, viaPassButton);
        updateDrawerItem(DrawerItem.DRAWER_RIDECREDIT, rideCreditsButton);
        updateDrawerItem(DrawerItem.DRAWER_FAVORITES, favoritesButton);
        updateDrawerItem(DrawerItem.DRAWER_PROMO_CODES, promoCodesButton);
        updateDrawerItem(DrawerItem.DRAWER_SHARE, shareButton);
        updateDrawerItem(DrawerItem.DRAWER_MY_NEXT_JOURNEYS, nextJourneysButton);
        updateDrawerItem(DrawerItem.DRAWER_FEEDBACK, feedbackButton);
        updateDrawerItem(DrawerItem.DRAWER_RATE_US, rateUsButton);
        updateDrawerItem(DrawerItem.DRAWER_SUPPORT_CENTER, supportCenterButton);
    }

    /**
     * Reloads the header each time the fragment comes back, so name, phone and photo changes made
     * elsewhere appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUserProfile();
    }

    /**
     * Created on first use, because saveProfilePhoto and refreshUserProfile may both need it.
     */
    private CredentialsRepository getCredentialsRepository() {
        if (credentialsRepository == null) {
            this.credentialsRepository = new CredentialsRepository(getActivity());
        }
        return credentialsRepository;
    }

    /**
     * Built with the application context rather than the activity.
     */
    private NewViaPassRepository getNewViaPassRepository() {
        if (newViaPassRepository == null) {
            this.newViaPassRepository = new NewViaPassRepository(ViaRiderApplication.getInstance().getApplicationContext());
        }
        return newViaPassRepository;
    }

    /**
     * Rebuilds the photo repository on each call, binds name and phone from the shared account,
     * then uses the stored rider id to find that rider's photo. The photo's label holds the image
     * path or URL that Glide loads, and the border colour shows whether a custom photo is set.
     * Without credentials the user is logged out.
     */
    public void refreshUserProfile() {
        userPhotoRepository = new UserPhotoRepository(getActivity());
        bindRiderProfile(ViaRiderApplication.getInstance().getSharedState().getAccount());
        Optional<AccountSession> accountSessionOptional =
                getCredentialsRepository().getCredentials();

        if (accountSessionOptional.isPresent()) {
            long riderId = accountSessionOptional.get().getId();

            IdLabelPair photo = userPhotoRepository.getUserPhotoById(riderId);
            // A missing entry or an empty label falls back to the default icon with the unselected
            // border colour.
            if (photo != null && !TextUtils.isEmpty(photo.getLabel())) {
                Glide.with(ViaRiderApplication.getInstance())
                        .load(photo.getLabel())
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                        .placeholder(R.drawable.ic_default_user_icon)
                        .crossFade()
                        .centerCrop()
                        .into(profilePhotoView);

                profilePhotoView.setBorderColor(ContextCompat.getColor(getContext(), R.color.profile_photo_selected_bg_color));
            } else {
                profilePhotoView.setImageResource(R.drawable.ic_default_user_icon);
                profilePhotoView.setBorderColor(ContextCompat.getColor(getContext(), R.color.profile_photo_unselected_bg_color));
            }
        } else {
            UiHelper.logout(getActivity());
        }
    }

    /**
     * Each known view id maps to exactly one DrawerItem; clicks from other ids are ignored. Inbox
     * clicks are the only ones not logged.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.drawer_billing_btn: {
                log.info("Click on Billing");
                notifyDrawerItemSelected(DrawerItem.DRAWER_BILLING);
            }
            break;
            case R.id.drawer_favorites_btn: {
                log.info("Click on Favorites");
                notifyDrawerItemSelected(DrawerItem.DRAWER_FAVORITES);
            }
            break;
            case R.id.drawer_history_btn: {
                log.info("Click on History");
                notifyDrawerItemSelected(DrawerItem.DRAWER_HISTORY);
            }
            break;
            case R.id.drawer_my_next_journeys_btn: {
                log.info("Click on My Next Journeys");
                notifyDrawerItemSelected(DrawerItem.DRAWER_MY_NEXT_JOURNEYS);
            }
            break;
            case R.id.drawer_inbox_btn: {
                notifyDrawerItemSelected(DrawerItem.DRAWER_INBOX);
            }
            break;
            case R.id.drawer_promocodes_btn: {
                log.info("Click on Promo Code");
                notifyDrawerItemSelected(DrawerItem.DRAWER_PROMO_CODES);
            }
            break;
            case R.id.drawer_ridecredits_btn: {
                log.info("Click on Ride Credits");
                notifyDrawerItemSelected(DrawerItem.DRAWER_RIDECREDIT);
            }
            break;
            case R.id.drawer_share_btn: {
                log.info("Click on Share");
                notifyDrawerItemSelected(DrawerItem.DRAWER_SHARE);
            }
            break;
            case R.id.drawer_via_pass_btn: {
                log.info("Click on ViaPass");
                // Records that ViaPass has been seen before the host handles the selection.
                getNewViaPassRepository().setViaPassShown(true);
                notifyDrawerItemSelected(DrawerItem.DRAWER_VIAPASS);
            }
            break;
            // A tap on the header area opens profile editing.
            case R.id.menuTopLayout: {
                log.info("Click on Menu");
                notifyDrawerItemSelected(DrawerItem.DRAWER_EDIT_PROFILE);
            }
            break;
            case R.id.rlDrawerFeedbackBtn: {
                log.info("Click on Send feedback");
                notifyDrawerItemSelected(DrawerItem.DRAWER_FEEDBACK);
            }
            break;
            case R.id.rlDrawerRateUsBtn: {
                log.info("Click on Rate Us");
                notifyDrawerItemSelected(DrawerItem.DRAWER_RATE_US);
            }
            break;
            case R.id.rlDrawerSupportCenter: {
                log.info("Click on support center");
                notifyDrawerItemSelected(DrawerItem.DRAWER_SUPPORT_CENTER);
            }
            break;
        }
    }

    /**
     * Guarded because the listener is assigned only in onAttach.
     */
    protected void notifyDrawerItemSelected(DrawerItem item) {
        if (drawerListener != null) {
            drawerListener.onItemChosen(item);
        }
    }

    /**
     * A null account changes nothing. The name and phone views are null-checked because this can
     * run before onViewCreated has looked them up.
     */
    public void bindRiderProfile(@Nullable AccountResponse account) {
        if (account != null) {
            ProfileUpdateRequest profile = account.getRiderAccount().getRiderProfile();
            if (usernameView != null) {
                // First and last name joined by one space, e.g. "Ann" and "Lee" give "Ann Lee".
                usernameView.setText(profile.getName().getFirstName() + " " + profile.getName().getLastName());
            }
            // The phone line is set only when phone details exist, and shows the E.164 form.
            if(phoneView != null && profile.getContact().getPhoneDetails() != null) {
                phoneView.setText(profile.getContact().getPhoneDetails().getE164Format());
            }
            // The attention icon is shown only when the email verification state exists and is
            // NOT_VERIFIED; every other case hides it.
            if (account != null &&
                    account.getRiderAccount().getEmailVerificationState() != null &&
                    VerificationState.NOT_VERIFIED.equals(account.getRiderAccount().getEmailVerificationState().getState())) {
                attentionIcon.setVisibility(View.VISIBLE);
            } else {
                attentionIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as a string and parsed back in onCreate, so a capture or crop started before
        // recreation can still find its image.
        if (imageUri != null) {
            outState.putString("selected_image", imageUri.toString());
        }
    }

    /**
     * MediaUtils launches the crop screen through this fragment's startActivityForResult, so the
     * crop result comes back to onActivityResult here.
     */
    private MediaUtils.ResultCallback2 imagePickerCallback = this::startActivityForResult;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that is not RESULT_OK ends here, before the request code is looked at.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // image picked, its uri comes with the result
            case 10:
                // Replaces imageUri with the picked image before cropping it.
                imageUri = data.getData();
                MediaUtils.startCrop(getActivity(), imageUri, imagePickerCallback);
                break;

            // image written to the previously stored uri
            case 11:
                // Relies on imageUri having been set before the capture started, or restored from
                // saved state.
                MediaUtils.startCrop(getActivity(), imageUri, imagePickerCallback);
                break;

            // crop finished
            case 6709:
                handleCropResult(resultCode, data);
                break;
        }
    }

    /**
     * On success imageUri becomes the cropped output. saveProfilePhoto runs in every case and
     * saves whatever imageUri currently holds.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            imageUri = com.soundcloud.android.crop.Crop.getOutput(result);
        } else if (resultCode == 404) {
            Toast.makeText(this.getActivity(), com.soundcloud.android.crop.Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }

        saveProfilePhoto();
    }

    /**
     * Turns imageUri into a file path, stores it under the rider id so refreshUserProfile finds it
     * later, and shows it at once.
     */
    public void saveProfilePhoto() {

        String imageAbsPath = MediaUtils.getFilePath(getActivity(), imageUri);

        // No resolvable path means nothing is saved.
        if (TextUtils.isEmpty(imageAbsPath)) {
            return;
        }

        CredentialsRepository credentialsRepository = getCredentialsRepository();
        // Returns without saving when there are no usable credentials to key the photo by.
        if (credentialsRepository == null || credentialsRepository.getCredentials() == null || credentialsRepository.getCredentials().get() == null) {
            return;
        }

        long riderId = getCredentialsRepository().getCredentials().get().getId();

        // The label is the absolute file path, the same value refreshUserProfile later hands to
        // Glide.
        userPhotoRepository.add(new IdLabelPair(riderId, imageAbsPath));
        Glide.with(ViaRiderApplication.getInstance())
                .load(imageAbsPath)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                .placeholder(R.drawable.ic_default_user_icon)
                .crossFade()
                .centerCrop()
                .into(profilePhotoView);
    }


    /**
     * Restores imageUri saved by onSaveInstanceState, then subscribes to the event bus for the
     * fragment's whole lifetime.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("selected_image") != null) {
            imageUri = Uri.parse(savedInstanceState.getString("selected_image"));
        }
        ViaRiderApplication.getInstance().getEventBus().register(this);
    }

    /**
     * Unregisters to match the registration in onCreate; the bus would otherwise keep delivering
     * events to this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        ViaRiderApplication.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Returns when the inbox views were never looked up. Otherwise the badge is visible only for a
     * count above 0, and the label switches between the plural unread text and the plain inbox
     * title.
     */
    private void updateInboxBadge(int count){
        if (inboxBadgeView == null || inboxTextView == null) {
            return;
        }

        inboxBadgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        // The count is passed both as the quantity and as the format argument, e.g. 3 picks the
        // plural form for 3 and inserts "3".
        String labelText = getResources().getQuantityString(R.plurals.unreadNotifications, count, count);

        if(count > 0)
            inboxTextView.setText(labelText);
        else
            inboxTextView.setText(getResources().getString(R.string.action_inbox));

    }

    /**
     * Runs on the main thread for every AccountResponse posted on the bus; it rebinds the header
     * and decides whether the ViaPass row is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 0)
    public void onGetAccountResponse(AccountResponse response) {
        bindRiderProfile(response);

        // Because && binds tighter than ||, the row is shown when purchase options exist and are
        // non-empty, or when an active subscription exists.
        if (response.getSubscriptionPurchaseOptions() != null && !response.getSubscriptionPurchaseOptions().isEmpty()
                || response.getRiderAccount().getActiveSubscription() != null) {
            viaPassButton.setVisibility(View.VISIBLE);
            viaPassButton.setOnClickListener(this);

            // preload the plan header images
            final Context appContext = ViaRiderApplication.getInstance().getApplicationContext();
            // Sizes and the application context are captured before the background task, so that
            // work uses only these values and does not touch the fragment.
            final int iconWidth = getResources().getDimensionPixelSize(R.dimen.viapass_brand_icon_width);
            final int iconHeight = getResources().getDimensionPixelSize(R.dimen.viapass_brand_icon_height);
            // Prefetches plan header images to disk one at a time on a background thread. Each
            // get() blocks until its download finishes; a failure is logged and the loop
            // continues.
            AsyncTask.execute(()->{
                // Checked again because an active subscription alone can reach this branch while
                // the options are null.
                if (response.getSubscriptionPurchaseOptions() == null) {
                    return;
                }
                for (PlanOption option : response.getSubscriptionPurchaseOptions()) {
                    if (!TextUtils.isEmpty(option.getHeaderImageUrl())) {
                        com.bumptech.glide.request.FutureTarget<File> futureTarget = Glide.with(appContext).load(option.getHeaderImageUrl())
                                .downloadOnly(iconWidth, iconHeight);
                        try {
                            futureTarget.get();
                        } catch (InterruptedException | ExecutionException e) {
                            log.error(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            viaPassButton.setVisibility(View.GONE);
        }
        // Titles are replaced only when shared state has non-empty text, so the layout's default
        // titles stay otherwise.
        AccountManager sharedState = ViaRiderApplication.getInstance().getSharedState();
        if (!TextUtils.isEmpty(sharedState.getViaPassName())) {
            viaPassTitle.setText(sharedState.getViaPassName());
        }
        if (!TextUtils.isEmpty(sharedState.getPromoCodeTitle())) {
            promoCodeTitle.setText(sharedState.getPromoCodeTitle());
        }
    }

    /**
     * Ignores the event's contents and recounts unread messages, and only when the notifications
     * center is enabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInboxCountChange(InboxCountEvent event) {
        if(featureToggleRepository.showNotificationsCenter()) {
            int count = InboxBadgeManager.countUnreadMessages();
            updateInboxBadge(count);
            log.debug("INBOX_CHECK, setInboxBadge2 = " + count);
        }
    }

    /**
     * The event's position is used directly as the number of upcoming journeys.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNextJourneysCountChange(PositionEvent event) {
        log.debug("Prescheduled rides badge count change. New value = " + event.getPosition());
        updateNextJourneysBadge(event.getPosition());
    }

    /**
     * Reads the account from shared state instead of the event and applies the same NOT_VERIFIED
     * rule as bindRiderProfile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailVerifiedEvent(EmailVerifiedEvent event) {
        AccountResponse response = ViaRiderApplication.getInstance().getSharedState().getAccount();
        if (response != null &&
                response.getRiderAccount().getEmailVerificationState() != null &&
                VerificationState.NOT_VERIFIED.equals(response.getRiderAccount().getEmailVerificationState().getState())) {
            attentionIcon.setVisibility(View.VISIBLE);
        } else {
            attentionIcon.setVisibility(View.GONE);
        }

    }

    /**
     * The badge is hidden for counts of 0 or less, but its text is still updated.
     */
    private void updateNextJourneysBadge(int count) {
        String countValue = String.valueOf(count);
        nextJourneysBadgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        Spannable text = new SpannableString(getString(R.string.menu_next_journeys_counter, countValue));
        // Colours the characters from index 1 to countValue.length(), which covers the count when
        // the format string puts it after exactly one leading character; e.g. 12 colours indices 1
        // and 2.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorNotification)),
                1,
                countValue.length() + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nextJourneysBadgeView.setText(text);
    }
}
