/*
 * Builds the logged-out entry screen and sends the rider on to log-in or sign-up. onCreateView
 * reads the remote onboarding template and inflates its layout, or the default one. It then looks
 * up the views, gives them transition names, restyles them through applyConfig when a template
 * exists, fills the pager and wires both buttons to open. open is the only way out: it checks that
 * the host is still alive, copies any pending proposal extra into the new intent and starts the
 * activity. setupTransitions only affects a fragment transaction that comes after it; nothing else
 * here depends on it.
 */
package via.rider.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import singapore.lta.R;

import via.rider.activities.LoginActivity;
import via.rider.activities.RiderBaseActivity;
import via.rider.activities.SignUpActivity;
import via.rider.adapters.OnboardingPagerAdapter;
import via.rider.config.OnboardingTemplateConfig;
import via.rider.config.TemplatesConfig;
import via.rider.share.RemoteConfigs;

/**
 * The screen a logged-out rider sees after the splash: the service logos, the onboarding pages
 * and the way in, Log in (LoginActivity) or Sign up (SignUpActivity). Its layout and background
 * come from the onboarding template config when one is loaded. The logos and backgrounds carry
 * the splash screen's shared-element names, so they move over from the splash when
 * {@link #setupTransitions()} was called before the fragment replaces it.
 */
public class OnboardingFragment extends Fragment {

    /**
     * Set only in onCreateView. The transition names and applyConfig both read these views, so
     * both steps must stay after the lookups.
     */
    private View topBackground;
    private View bottomBackground;
    private View customBackground;
    private View serviceLogo;
    private View additionalLogos;
    private View separator;
    private View header;
    private View subheader;
    private ViewPager pager;

    /**
     * Lets the splash logos and backgrounds move into place when this fragment replaces the
     * splash, and fades the rest of the screen in.
     */
    public void setupTransitions() {
        TransitionSet sharedElements = new TransitionSet();
        // Together ordering runs bounds, transform and image-matrix changes at once, so a logo
        // moves and rescales in one motion rather than in steps.
        sharedElements.setOrdering(TransitionSet.ORDERING_TOGETHER);
        sharedElements.addTransition(new ChangeBounds());
        sharedElements.addTransition(new ChangeTransform());
        sharedElements.addTransition(new ChangeImageTransform());
        setSharedElementEnterTransition(sharedElements);
        setEnterTransition(new Fade());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TemplatesConfig configs = RemoteConfigs.getTemplates();
        OnboardingTemplateConfig onboardingConfig = configs != null ? configs.getOnboardingConfigs() : null;
        // Falls back to the default layout when either the templates or their onboarding part is
        // missing. Whichever layout is used must contain every id looked up below, because the
        // views are used without null checks.
        int layoutId = onboardingConfig != null ? onboardingConfig.getLayoutId() : R.layout.fragment_onboarding;
        View root = inflater.inflate(layoutId, container, false);

        topBackground = root.findViewById(R.id.bgTop);
        bottomBackground = root.findViewById(R.id.bgBottom);
        customBackground = root.findViewById(R.id.ivCustomBackground);
        serviceLogo = root.findViewById(R.id.ivLogoOfService);
        additionalLogos = root.findViewById(R.id.ivAdditionalLogos);
        separator = root.findViewById(R.id.ivSeparator);
        header = root.findViewById(R.id.tvOnboardingHeader);
        subheader = root.findViewById(R.id.tvOnboardingSubheader);
        pager = root.findViewById(R.id.vpOnboarding);

        // The names match the ones SplashFragment.addSharedElements gives its views.
        ViewCompat.setTransitionName(serviceLogo, getString(R.string.shared_element_logo_of_service));
        ViewCompat.setTransitionName(additionalLogos, getString(R.string.shared_element_additional_logos));
        ViewCompat.setTransitionName(separator, getString(R.string.shared_element_line));
        ViewCompat.setTransitionName(topBackground, getString(R.string.shared_element_background_top));
        ViewCompat.setTransitionName(bottomBackground, getString(R.string.shared_element_background_bottom));
        ViewCompat.setTransitionName(customBackground, getString(R.string.shared_element_background_custom));

        // With no template, the layout's own visibilities and backgrounds stay as inflated.
        if (onboardingConfig != null) {
            applyConfig(onboardingConfig);
        }

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        pager.setAdapter(new OnboardingPagerAdapter(getChildFragmentManager()));

        // Each click builds a fresh intent from the current activity, and open decides whether it
        // can still be started.
        root.findViewById(R.id.btnLogin).setOnClickListener(v -> open(new Intent(getActivity(), LoginActivity.class)));
        root.findViewById(R.id.btnSignUp).setOnClickListener(v -> open(new Intent(getActivity(), SignUpActivity.class)));
        return root;
    }

    private void applyConfig(OnboardingTemplateConfig config) {
        header.setVisibility(config.showHeader() ? View.VISIBLE : View.GONE);
        subheader.setVisibility(config.showSubheader() ? View.VISIBLE : View.GONE);
        separator.setVisibility(config.showOptionalSeparator() ? View.VISIBLE : View.GONE);
        customBackground.setVisibility(config.showCustomBackground() ? View.VISIBLE : View.GONE);

        String startColor = config.getBackgroundStartColor();
        String endColor = config.getBackgroundEndColor();
        // The top gets a gradient only when the type is GRADIENT and both colours are present.
        // With type GRADIENT, start "#112233" and an empty end, it falls to the solid branch and
        // paints "#112233". With no start colour, the layout's background stays. Color.parseColor
        // throws IllegalArgumentException on a string it cannot parse.
        if (config.getBackgroundType() == TemplatesConfig.BackgroundType.GRADIENT
                && !TextUtils.isEmpty(startColor) && !TextUtils.isEmpty(endColor)) {
            topBackground.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(startColor), Color.parseColor(endColor)}));
        } else if (!TextUtils.isEmpty(startColor)) {
            topBackground.setBackgroundColor(Color.parseColor(startColor));
        }

        String bottomStartColor = config.getBackgroundBottomStartColor();
        String bottomEndColor = config.getBackgroundBottomEndColor();
        // Unlike the top, the bottom checks no background type: two colours always make a
        // gradient, and a start colour alone makes a solid fill.
        if (!TextUtils.isEmpty(bottomStartColor) && !TextUtils.isEmpty(bottomEndColor)) {
            bottomBackground.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(bottomStartColor), Color.parseColor(bottomEndColor)}));
        } else if (!TextUtils.isEmpty(bottomStartColor)) {
            bottomBackground.setBackgroundColor(Color.parseColor(bottomStartColor));
        }
    }

    private void open(Intent intent) {
        FragmentActivity activity = getActivity();
        // A click can arrive after the fragment is detached (no activity) or while the host is
        // finishing; nothing is started then.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A proposal link followed while logged out waits in Home's intent; log-in and sign-up hand it to the map.
        if (activity.getIntent() != null && activity.getIntent().hasExtra("proposal_deeplink_extra")) {
            // The Parcelable cast selects the putExtra(String, Parcelable) overload, because
            // getParcelableExtra has a generic return type.
            intent.putExtra("proposal_deeplink_extra", (Parcelable) activity.getIntent().getParcelableExtra("proposal_deeplink_extra"));
        }
        // Hosts that are RiderBaseActivity start with their slide animation; any other host gets a
        // plain start.
        if (activity instanceof RiderBaseActivity) {
            ((RiderBaseActivity) activity).startActivityWithSlide(intent);
        } else {
            activity.startActivity(intent);
        }
    }
}
