/*
 * Sets up the app toolbar: a menu button with a badge, a logo and shadow governed by
 * RemoteConfigs.ToolbarConfig, a refer-friends button, controls to cancel a proposal, close
 * address suggestions or cancel a ride, and the profile icon. refreshToolbarVisibility hides the
 * logo, shadow and menu button while any of those three controls is showing. animateContentAlpha
 * fades between the normal content and the close-suggestions button, and applyFinalState fixes the
 * end state on end or cancel. All logo and shadow changes go through two private setters that
 * apply the remote config flags.
 */
package via.rider.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.components.map.BaseCustomView;
import via.rider.config.MarkerType;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.share.RemoteConfigs;
import via.rider.util.ProfileUtils;
import via.rider.util.ViaLogger;

public class ToolbarView extends BaseCustomView {
    private final static ViaLogger log = ViaLogger.forClass(ToolbarView.class);
    private View drawerMenuButton;
    private View menuDrawerBadge;
    private View toolbarShadow;
    private ImageView logo;
    private View profileIcon;
    private ImageView referFriendsButton;
    private ImageView cancelProposalButton;
    private ImageView closeAddressSuggestionsButton;
    private CustomTextView cancelRideText;
    
    public ToolbarView(Context context) {
        super(context);
    }

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToolbarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.toolbar;
    }

    @Override
    protected void initViews() {
        super.initViews();

        drawerMenuButton = findViewById(R.id.rlDrawerMenuButton);
        menuDrawerBadge = findViewById(R.id.menuDrawerBadge);
        toolbarShadow = findViewById(R.id.toolbarShadow);

        logo = (ImageView) findViewById(R.id.ivLogo);
        profileIcon = findViewById(R.id.ivToolbarProfileIcon);

        // The logo drawable is the seasonal APP_LOGO icon; it is set whichever branch below runs.
        logo.setImageDrawable(SeasonalConfigRepository.getInstance().getIcon(MarkerType.APP_LOGO));


        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        // With showLogoNearHamburger on, the logo moves from horizontal centre to the right of the
        // menu button. With it off, logo and shadow start GONE, and setLogoVisibility keeps the
        // logo GONE from then on.
        if (RemoteConfigs.ToolbarConfig.showLogoNearHamburger()) {
            setToolbarShadowVisibility(VISIBLE);
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.rlDrawerMenuButton);
            logo.setLayoutParams(params);
        }
        else {
            setToolbarShadowVisibility(GONE);
            setLogoVisibility(GONE);
        }

        referFriendsButton = (ImageView) findViewById(R.id.ivGoToReferFriends);
        referFriendsButton.setImageResource(RemoteConfigs.ReferFriendsConfig.getMenuIconId());
        // The always-disabled remote flag outranks any later visibility request, as
        // setGoToReferFriendsButtonVisibility shows.
        referFriendsButton.setVisibility(RemoteConfigs.ReferFriendsConfig.isAlwaysDisabled() ? GONE : VISIBLE);

        cancelProposalButton = (ImageView) findViewById(R.id.ivCancelProposal);
        closeAddressSuggestionsButton = (ImageView) findViewById(R.id.ivCloseAddressSuggestions);
        cancelRideText = (CustomTextView) findViewById(R.id.toolbar_cancel_ride);
    }

    public void setOpenMenuClickListener(OnClickListener listener){
        // One listener serves both the menu button and the logo, so a tap on either has the same
        // effect.
        drawerMenuButton.setOnClickListener(listener);
        logo.setOnClickListener(listener);
    }

    /**
     * Opens the menu, as a tap on the menu button does.
     */
    public void showMenu() {
        // Does nothing visible unless setOpenMenuClickListener has given the button a listener.
        drawerMenuButton.performClick();
    }

    public void setGoToReferFriendsClickListener(OnClickListener listener) {
        referFriendsButton.setOnClickListener(listener);
    }

    public void setGoToReferFriendsButtonVisibility(int visibility) {
        // When the remote flag disables the button, the requested visibility is ignored and GONE
        // is used.
        referFriendsButton.setVisibility(RemoteConfigs.ReferFriendsConfig.isAlwaysDisabled() ? GONE : visibility);
    }

    public void setToolbarBadgeVisibility(int visibility) {
        menuDrawerBadge.setVisibility(visibility);
    }
    
    public ImageView getCancelProposalButton() {
        return cancelProposalButton;
    }

    public ImageView getCloseAddressSuggestionsButton() {
        return closeAddressSuggestionsButton;
    }

    /**
     * The profile/payment chip: the toolbar's profile icon view.
     */
    public ToolbarProfilePaymentView getProfilePaymentView() {
        // Throws ClassCastException if the layout's ivToolbarProfileIcon view is not a
        // ToolbarProfilePaymentView.
        return (ToolbarProfilePaymentView) profileIcon;
    }

    public void refreshToolbarVisibility() {
        // The normal content appears only when all three controls are GONE; an INVISIBLE control
        // counts as showing and hides the normal content.
        if (cancelProposalButton.getVisibility() == GONE &&
            closeAddressSuggestionsButton.getVisibility() == GONE &&
            cancelRideText.getVisibility() == GONE) {
            setToolbarShadowVisibility(VISIBLE);
            setLogoVisibility(VISIBLE);
            drawerMenuButton.setVisibility(VISIBLE);
        }
        else {
            setToolbarShadowVisibility(GONE);
            setLogoVisibility(GONE);
            drawerMenuButton.setVisibility(GONE);
        }
        // A visible cancel-ride text brings the menu button back, overriding the branch above.
        if(cancelRideText.getVisibility() == VISIBLE) {
            drawerMenuButton.setVisibility(VISIBLE);
        }
    }

    private void setToolbarShadowVisibility(int visible){
        // The shadow follows the request only when showLogoShadow is on; otherwise it is always
        // GONE.
        if(RemoteConfigs.ToolbarConfig.showLogoShadow()){
            toolbarShadow.setVisibility(visible);
        }else {
            toolbarShadow.setVisibility(GONE);
        }
    }

    private void setLogoVisibility(int visible){
        // The logo follows the request only when showLogoNearHamburger is on; otherwise it is
        // always GONE.
        if(RemoteConfigs.ToolbarConfig.showLogoNearHamburger()){
            logo.setVisibility(visible);
        }else {
            logo.setVisibility(GONE);
        }
    }

    public void animateContentAlpha(final boolean hide) {
        // When hide is true, the logo, menu button, shadow and, with more than one persona, the
        // profile icon fade from maxFraction to minFraction, and then the close-suggestions button
        // fades in. When hide is false, the order and the directions are reversed. The persona
        // count is read once, so the fade set and the start listener use the same value.
        final boolean multiplePersonasAvailable = ProfileUtils.getPersonaCount() > 1;

        final float startAlpha = hide ? AppConstants.maxFraction : AppConstants.minFraction;
        final float endAlpha = hide ? AppConstants.minFraction : AppConstants.maxFraction;

        final ObjectAnimator logoAnimator = ObjectAnimator.ofFloat(logo, "alpha", startAlpha, endAlpha);
        final ObjectAnimator menuDrawerButtonAnimator = ObjectAnimator.ofFloat(drawerMenuButton, "alpha", startAlpha, endAlpha);
        final ObjectAnimator profileIconAnimator = ObjectAnimator.ofFloat(profileIcon, "alpha", startAlpha, endAlpha);
        final ObjectAnimator shadowAnimator = ObjectAnimator.ofFloat(toolbarShadow, "alpha", startAlpha, endAlpha);
        // This animator runs opposite to the others, from endAlpha to startAlpha.
        final ObjectAnimator showEndAddressAnimator = ObjectAnimator.ofFloat(closeAddressSuggestionsButton, "alpha", endAlpha, startAlpha);

        AnimatorSet showHideAnimator = new AnimatorSet();
        final AnimatorSet animatorSet = new AnimatorSet();

        // With one persona or none, the profile icon is left out of the fade, and the start
        // listener makes it GONE.
        if (multiplePersonasAvailable) {
            animatorSet.playTogether(
                    logoAnimator,
                    menuDrawerButtonAnimator,
                    profileIconAnimator,
                    shadowAnimator
            );
        } else {

            animatorSet.playTogether(
                    logoAnimator,
                    menuDrawerButtonAnimator,
                    shadowAnimator
            );
        }

        if (!hide) {
            showHideAnimator.playSequentially(
                    showEndAddressAnimator,
                    animatorSet);
        } else {
            showHideAnimator.playSequentially(
                    animatorSet,
                    showEndAddressAnimator
            );
        }

        showHideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // At start each view is set to its starting alpha and made visible, so the fade
                // can be seen even on views that were GONE.
                logo.setAlpha(startAlpha);
                drawerMenuButton.setAlpha(startAlpha);
                profileIcon.setAlpha(startAlpha);
                toolbarShadow.setAlpha(startAlpha);
                closeAddressSuggestionsButton.setAlpha(endAlpha);

                setLogoVisibility(VISIBLE);
                drawerMenuButton.setVisibility(VISIBLE);
                profileIcon.setVisibility(multiplePersonasAvailable ? VISIBLE : GONE);
                if(RemoteConfigs.ToolbarConfig.showLogoShadow()){
                    toolbarShadow.setVisibility(VISIBLE);
                }else {
                    toolbarShadow.setVisibility(GONE);
                }
                closeAddressSuggestionsButton.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // End and cancel both call applyFinalState, so an interrupted fade still reaches
                // its target state.
                applyFinalState(hide);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                applyFinalState(hide);
            }
        });

        // Setting the duration on the set gives each child 150 ms, so the two sequential phases
        // take about 300 ms in all.
        showHideAnimator.setDuration(150);
        showHideAnimator.start();

    }

    /**
     * Resets every alpha to maxFraction and leaves the result to visibility alone: hiding makes
     * the content GONE and the close button VISIBLE, and showing does the reverse. The persona
     * count is read again here and can differ from the value used when the animation started.
     */
    private void applyFinalState(boolean shouldHide) {
        logo.setAlpha(AppConstants.maxFraction);
        drawerMenuButton.setAlpha(AppConstants.maxFraction);
        profileIcon.setAlpha(AppConstants.maxFraction);
        toolbarShadow.setAlpha(AppConstants.maxFraction);
        closeAddressSuggestionsButton.setAlpha(AppConstants.maxFraction);

        boolean multiplePersonasAvailable = ProfileUtils.getPersonaCount() > 1;
        setLogoVisibility(shouldHide ? GONE : VISIBLE);

        drawerMenuButton.setVisibility(shouldHide ? GONE : VISIBLE);
        profileIcon.setVisibility(shouldHide ? GONE : multiplePersonasAvailable ? VISIBLE : GONE);
        if(RemoteConfigs.ToolbarConfig.showLogoShadow()){
            toolbarShadow.setVisibility(shouldHide ? GONE : VISIBLE);
        }else {
            toolbarShadow.setVisibility(GONE);
        }
        closeAddressSuggestionsButton.setVisibility(shouldHide ? VISIBLE : GONE);
    }

    public int getHeightForProposal() {
        // Measures the profile icon unconstrained and adds half of the remaining toolbar height.
        // Example: a 56 px toolbar and a 40 px icon give 40 + 8 = 48. Before this view is measured
        // its height is 0, so the result is half the icon height.
        profileIcon.measure(0, 0);
        int height = profileIcon.getMeasuredHeight();
        return height + ((getMeasuredHeight() - height) / 2);
    }

}
