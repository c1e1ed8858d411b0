/*
 * Builds a splash screen: it picks a layout from remote template configs, then either binds a
 * rotating logo and a per-city logo, or restyles a ConstraintLayout's backgrounds, logos and
 * separator from those configs. Both layout paths load images by resource name at run time, so a
 * missing image falls back to what the layout already shows. Callers then drive animations (a
 * rotate-and-move pair or a pulse), and each one reports completion through the listener they pass
 * in. The configs, the view references and the city repository are all set up during onCreateView,
 * so every other public method relies on that having run first.
 */
package via.rider.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.config.TemplatesConfig;
import via.rider.components.ResizableImageView;
import via.rider.frontend.common.listeners.City;
import via.rider.share.RemoteConfigs;
import via.rider.repository.CityRepository;
import via.rider.util.PulseAnimator;
import via.rider.util.ViaLogger;

public class SplashFragment extends Fragment {

    protected final static ViaLogger log = ViaLogger.forClass(SplashFragment.class);

    /**
     * Degrees in one full turn; createRotationAnimator negates it so the logo makes one complete
     * spin and ends facing the way it started.
     */
    private final float fullRotation = 360;
    /**
     * Set in onCreateView; when it is null the default layout is used, no styling is applied and
     * pulsing is never started.
     */
    private TemplatesConfig configs;

    protected ImageView rotatingLogo;
    protected View changeView;
    protected ImageView cityLogo;
    protected PulseAnimator pulseHelper;
    protected CityRepository cityRepository;

    private Guideline backgroundGuideline;
    private ImageView serviceLogo;
    private ImageView additionalLogos;
    private ImageView separator;
    private ImageView customBackground;
    private View topBackground;
    private View bottomBackground;
    private ResizableImageView topOptionalImage;
    private ResizableImageView bottomOptionalImage;
    private final String resourceType = "drawable";
    /**
     * Prefix of per-city drawable names: city id 5 gives "city_splash_5".
     */
    private final String splashPrefix = "city_splash_";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Read before inflating because the configs choose the layout id; with no configs the
        // built-in splash template layout is used.
        this.configs = RemoteConfigs.getTemplates();
        int layoutId = R.layout.splash_template_layout;
        if (configs != null) {
            layoutId = configs.getSplashConfigs().getLayoutId();
        }
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(
                layoutId, container, false);

        // Must exist before bindCityViews or applyConfigLayout, since both call getCityId, which
        // reads from this repository.
        this.cityRepository = new CityRepository(getActivity());

        // Looks up the views in the newly inflated tree, so the pulse targets belong to this
        // layout instance.
        pulseHelper = new PulseAnimator(getPulsingViews(viewGroup));

        // build-time check of the application id against the via.rider app
        if ("singapore.lta".equals("via.rider")) {
            bindCityViews(viewGroup);
        } else {
            applyConfigLayout(viewGroup);
        }

        return viewGroup;
    }

    /**
     * Keeps references used by the rotate-and-move animation; the city logo is only made visible
     * when a drawable exists for the current city id.
     */
    public void bindCityViews(ViewGroup viewGroup) {
        changeView = viewGroup.findViewById(R.id.llToChange);
        rotatingLogo = viewGroup.findViewById(R.id.ivLogoToRotate);

        cityLogo = viewGroup.findViewById(R.id.ivSplashCityLogo);
        Drawable cityDrawable = loadCityDrawable(getCityId());
        if (cityDrawable != null) {
            cityLogo.setVisibility(View.VISIBLE);
            cityLogo.setImageDrawable(cityDrawable);
        }
    }

    /**
     * Does nothing beyond finding the views when configs is null. The casts assume each view sits
     * directly in a ConstraintLayout.
     */
    public void applyConfigLayout(ViewGroup viewGroup) {
        topBackground = viewGroup.findViewById(R.id.bgTop);
        backgroundGuideline = viewGroup.findViewById(R.id.guidelineBG);
        bottomBackground = viewGroup.findViewById(R.id.bgBottom);
        customBackground = viewGroup.findViewById(R.id.ivCustomBackground);
        topOptionalImage = viewGroup.findViewById(R.id.ivTopOptional);
        serviceLogo = viewGroup.findViewById(R.id.ivLogoOfService);
        separator = viewGroup.findViewById(R.id.ivSeparator);
        additionalLogos = viewGroup.findViewById(R.id.ivAdditionalLogos);
        bottomOptionalImage = viewGroup.findViewById(R.id.ivBottomOptional);

        if (configs != null) {
            // The guideline percent sets where the top background ends and the bottom one begins.
            ConstraintLayout.LayoutParams guideLineLayoutParams =
                    (ConstraintLayout.LayoutParams) backgroundGuideline.getLayoutParams();
            guideLineLayoutParams.guidePercent = configs.getCommonConfigs()
                    .getBackgroundGuidelinePercent();
            backgroundGuideline.setLayoutParams(guideLineLayoutParams);

            String startColor = configs.getCommonConfigs().getBackgroundStartColor();
            String endColor = configs.getCommonConfigs().getBackgroundEndColor();

            // Default arrangement: packed chains with the separator placed between the service
            // logo and the additional logos. Only TWO_SOLID_COLORS replaces it below.
            ConstraintLayout.LayoutParams serviceLogoLP =
                    (ConstraintLayout.LayoutParams) serviceLogo.getLayoutParams();
            serviceLogoLP.verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED;
            ConstraintLayout.LayoutParams separatorLP =
                    (ConstraintLayout.LayoutParams) separator.getLayoutParams();
            separatorLP.topToTop = ConstraintLayout.LayoutParams.UNSET;
            separatorLP.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            separatorLP.topToBottom = R.id.ivLogoOfService;
            separatorLP.bottomToTop = R.id.ivAdditionalLogos;
            ConstraintLayout.LayoutParams additionalLP =
                    (ConstraintLayout.LayoutParams) additionalLogos.getLayoutParams();
            additionalLP.verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED;

            // Hidden here so that only the IMAGE case shows the custom background.
            customBackground.setVisibility(View.GONE);
            switch (configs.getCommonConfigs().getBackgroundType()) {
                case TWO_SOLID_COLORS:
                    if (!TextUtils.isEmpty(startColor)) {
                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // parse, for example anything other than forms like "#RRGGBB".
                        topBackground.setBackgroundColor(Color.parseColor(startColor));
                    }
                    if (!TextUtils.isEmpty(endColor)) {
                        bottomBackground.setBackgroundColor(Color.parseColor(endColor));
                    }

                    // Anchoring both the top and the bottom of the separator to the guideline
                    // centres it on the colour boundary, and spread chains push the logos away
                    // from it.
                    serviceLogoLP.verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_SPREAD;
                    separatorLP.topToTop = R.id.guidelineBG;
                    separatorLP.bottomToBottom = R.id.guidelineBG;
                    separatorLP.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    separatorLP.bottomToTop = ConstraintLayout.LayoutParams.UNSET;

                    additionalLP.verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_SPREAD;
                    break;
                case GRADIENT:
                    // Needs both colours. The top runs from the start colour to the end colour and
                    // the bottom is filled with the end colour, so the seam matches; if either
                    // colour is empty, both backgrounds stay as laid out.
                    if (!TextUtils.isEmpty(startColor) &&
                            !TextUtils.isEmpty(endColor)) {
                        int[] colors = {Color.parseColor(startColor),
                                Color.parseColor(endColor)};
                        GradientDrawable gradientDrawable = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        topBackground.setBackground(gradientDrawable);
                        bottomBackground.setBackgroundColor(Color.parseColor(endColor));
                    }
                    break;
                case SOLID_COLOR:
                    if (!TextUtils.isEmpty(startColor)) {
                        topBackground.setBackgroundColor(Color.parseColor(startColor));
                    }
                    if (!TextUtils.isEmpty(endColor)) {
                        bottomBackground.setBackgroundColor(Color.parseColor(endColor));
                    }
                    break;
                case IMAGE:
                    // getIdentifier returns 0 when no such drawable exists; the view is still
                    // shown with whatever image the layout gives it.
                    int customResId = getResources()
                            .getIdentifier("ic_splash_background",
                                    resourceType,
                                    ViaRiderApplication.getInstance().getPackageName());
                    if (customResId > 0) {
                        customBackground.setImageResource(customResId);
                    }
                    customBackground.setVisibility(View.VISIBLE);
                    break;
            }

            // Changed on the params object fetched earlier, so this value, the chain style and any
            // switch changes all take effect in this one setLayoutParams call.
            serviceLogoLP.matchConstraintPercentHeight =
                    configs.getCommonConfigs().getLogoOfServiceHeightPercent();
            serviceLogo.setLayoutParams(serviceLogoLP);

            // getLayoutParams returns the same object as separatorLP, so the assignments below
            // replace the bottom anchors the switch set.
            ConstraintLayout.LayoutParams separatorLayoutParams =
                    (ConstraintLayout.LayoutParams)separator.getLayoutParams();
            if (configs.getCommonConfigs().moveAdditionalBottomLogos()) {
                separatorLayoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                // 0 is ConstraintLayout.LayoutParams.PARENT_ID, so the separator's bottom is
                // anchored to the parent.
                separatorLayoutParams.bottomToBottom = 0;

                // Hangs the additional logos below the barrier, and the configured bias positions
                // them in the remaining space.
                additionalLP.topToBottom = R.id.barrier;
                additionalLP.verticalBias = configs.getCommonConfigs().getAdditionalBottomLogosBias();
            } else {
                separatorLayoutParams.bottomToTop = R.id.ivAdditionalLogos;
                separatorLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                // A bias of 0 pins the logos right under the separator.
                additionalLP.verticalBias = 0f;
                additionalLP.topToBottom = R.id.ivSeparator;
            }
            additionalLP.matchConstraintPercentHeight =
                    configs.getCommonConfigs().getAdditionalLogosHeightPercent();
            additionalLogos.setLayoutParams(additionalLP);
            separator.setLayoutParams(separatorLayoutParams);

            // The image is still assigned below even when hidden, so making it visible later shows
            // the custom resource.
            topOptionalImage.setVisibility(configs.getCommonConfigs()
                    .showOptionalTopImage() ? View.VISIBLE : View.GONE);
            int customLogoResId = getResources()
                    .getIdentifier("ic_optional_top_image",
                            resourceType,
                            ViaRiderApplication.getInstance().getPackageName());
            if (customLogoResId > 0) {
                topOptionalImage.setImageResource(customLogoResId);
            }

            int separatorResId = getResources()
                    .getIdentifier("ic_splash_separator",
                            resourceType,
                            ViaRiderApplication.getInstance().getPackageName());
            // Visibility comes from the splash configs, while the size comes from the common
            // configs.
            separator.setVisibility(configs.getSplashConfigs()
                    .showOptionalSeparator() ? View.VISIBLE : View.GONE);
            if (separatorResId > 0) {
                separator.setImageResource(separatorResId);
            }
            separatorLayoutParams.matchConstraintPercentHeight =
                    configs.getCommonConfigs().getSeparatorHeightPercent();
            separator.setLayoutParams(separatorLayoutParams);

            if (configs.getCommonConfigs().showAdditionalLogos()) {
                additionalLogos.setVisibility(View.VISIBLE);
                int logosResId = getResources()
                        .getIdentifier("ic_splash_logos_bottom",
                                resourceType,
                                ViaRiderApplication.getInstance().getPackageName());
                if (logosResId > 0) {
                    additionalLogos.setImageResource(logosResId);
                }
            } else {
                additionalLogos.setVisibility(View.GONE);
            }

            bottomOptionalImage.setVisibility(configs.getCommonConfigs()
                    .showOptionalBottomImage() ? View.VISIBLE : View.GONE);
            // A city-specific drawable takes precedence and forces the bottom image visible, even
            // when the configs hide it. Otherwise the generic optional image is used, with
            // visibility left as the configs set it.
            Drawable cityDrawable = loadCityDrawable(getCityId());
            if (cityDrawable != null) {
                bottomOptionalImage.setImageDrawable(cityDrawable);
                bottomOptionalImage.setVisibility(View.VISIBLE);
            } else {
                int customCityImageResId = getResources()
                        .getIdentifier("ic_optional_bottom_image",
                                resourceType,
                                ViaRiderApplication.getInstance().getPackageName());
                if (customCityImageResId > 0) {
                    bottomOptionalImage.setImageResource(customCityImageResId);
                }
            }
        }
    }

    /**
     * getIdentifier yields 0 for an unknown name, and getDrawable(0) throws NotFoundException,
     * which becomes null. A null id builds the name "city_splash_null", which normally resolves to
     * nothing.
     */
    private Drawable loadCityDrawable(Long cityId) {
        try {
            Context context = getContext();
            Resources resources = context.getResources();
            return resources.getDrawable(resources.getIdentifier(splashPrefix + cityId,
                    resourceType,
                    context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public void playSplashAnimation(@NonNull Animator.AnimatorListener listenerAdapter) {
        startSplashAnimation(listenerAdapter);
    }

    protected void startSplashAnimation(@NonNull Animator.AnimatorListener listenerAdapter) {
        // With these literals the condition holds, so the listener is ended at once; calling
        // onAnimationEnd(null) lets callers continue as though an animation had finished.
        if (!"singapore.lta".equals("via.rider")
                || rotatingLogo == null || changeView == null || listenerAdapter == null) {
            if (listenerAdapter != null) listenerAdapter.onAnimationEnd(null);
            return;
        }

        // Measures with a spec of 0 (unspecified) so the views have measured sizes before the
        // animators read them.
        rotatingLogo.measure(0, 0);
        changeView.measure(0, 0);

        playLogoAnimations(listenerAdapter);
    }

    /**
     * Registers all six views only when every one was found, which happens after
     * applyConfigLayout; otherwise the transaction is returned unchanged. The target screen must
     * use the same transition-name strings.
     */
    public FragmentTransaction addSharedElements(FragmentTransaction transaction) {
        if (serviceLogo != null && additionalLogos != null  && separator != null &&
                topBackground != null && bottomBackground != null && customBackground != null) {
            transaction.addSharedElement(serviceLogo,
                    getResources().getString(R.string.shared_element_logo_of_service));
            transaction.addSharedElement(additionalLogos,
                    getResources().getString(R.string.shared_element_additional_logos));
            transaction.addSharedElement(separator,
                    getResources().getString(R.string.shared_element_line));
            transaction.addSharedElement(topBackground,
                    getResources().getString(R.string.shared_element_background_top));
            transaction.addSharedElement(bottomBackground,
                    getResources().getString(R.string.shared_element_background_bottom));
            transaction.addSharedElement(customBackground,
                    getResources().getString(R.string.shared_element_background_custom));
        }

        return transaction;
    }

    protected void playLogoAnimations(@NonNull Animator.AnimatorListener listener) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Both animators last 1500 ms and run together, and the listener fires when the whole set
        // ends.
        animatorSet.playTogether(createRotationAnimator(rotatingLogo), createMoveAnimator(changeView));
        animatorSet.addListener(listener);
        animatorSet.start();
    }

    public ObjectAnimator createRotationAnimator(@NonNull View view) {
        // Animates rotationY from 0 to -360, one turn around the vertical axis in the negative
        // direction.
        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat("rotationY", 0, -fullRotation);
        ObjectAnimator rotateAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pvhRotation);
        rotateAnimator.setDuration(1500);
        return rotateAnimator;
    }

    public ObjectAnimator createMoveAnimator(View view) {
        // Moves from the view's current y, relative to its parent, to the onboarding top margin.
        // getDimensionPixelOffset truncates that margin to whole pixels.
        ObjectAnimator transition = ObjectAnimator.ofFloat(view, "y",
                new float[]{view.getY(),
                        getResources().getDimensionPixelOffset(R.dimen.onboarding_via_logo_margin_top)});
        transition.setDuration(1500);
        return transition;
    }

    /**
     * Starts pulsing only when configs exist, the splash configs enable pulsing and the helper was
     * built.
     */
    public void startPulse() {
        if (configs != null &&
                configs.getSplashConfigs().hasPulsingAnimation() &&
                pulseHelper != null) {
            pulseHelper.startPulsing();
        }
    }

    /**
     * Under the same conditions as startPulse, it stops the pulse and passes the listener to the
     * helper. Otherwise it ends the listener at once, so a non-null listener is always notified.
     */
    public void startPulseAnimation(@NonNull Animator.AnimatorListener listenerAdapter) {
        if (configs != null &&
                configs.getSplashConfigs().hasPulsingAnimation() &&
                pulseHelper != null) {
            pulseHelper.stopPulsing(listenerAdapter);
        } else if (listenerAdapter != null) {
            listenerAdapter.onAnimationEnd(null);
        }
    }

    /**
     * Valid only after onCreateView, because cityRepository is created there.
     */
    public Long getCityId() {
        return getCity().getCityId();
    }

    public City getCity() {
        return cityRepository.getCity();
    }

    /**
     * Arrays.asList returns a fixed-size list. This branch returns the single rotating logo, and
     * the else branch returns the service logo and then the separator.
     */
    public List<View> getPulsingViews(ViewGroup root) {
        List<View> views;
        if ("singapore.lta".equals("via.rider")) {
            views = Arrays.asList(root.findViewById(R.id.ivLogoToRotate));
        } else {
            views = Arrays.asList(root.findViewById(R.id.ivLogoOfService),
                    root.findViewById(R.id.ivSeparator));
        }
        return views;
    }

}
