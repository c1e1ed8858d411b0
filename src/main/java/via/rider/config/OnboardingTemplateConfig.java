/*
 * Carries the onboarding screen settings read from JSON: a layout name, separator and header
 * flags, guideline fractions, gradient color strings and a logo tint and alpha. Most values pass
 * through their getters unchanged. getLayoutId turns the layout name into an Android resource ID
 * at call time through the application's Resources, falling back to a built-in layout. showHeader
 * and showSubheader turn a missing value into true.
 */
package via.rider.config;

import android.content.res.Resources;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import singapore.lta.R;

import via.rider.ViaRiderApplication;

public class OnboardingTemplateConfig implements Serializable {
    private boolean showOptionalSeparator;
    private boolean showCustomBackground;
    private final TemplatesConfig.BackgroundType backgroundType;
    /**
     * Primitive floats, so with Jackson's defaults an absent key yields 0.0f here and in
     * bottomBackgroundGuidelinePercent.
     */
    private final float backgroundGuidelinePercent;
    private final float bottomBackgroundGuidelinePercent;
    private float topSectionPercent;
    private final String backgroundStartColor;
    private final String backgroundEndColor;
    private final String backgroundBottomStartColor;
    private final String backgroundBottomEndColor;
    private final String bottomLogoTintColor;
    /**
     * Boxed so that a missing value shows as null, and getBottomLogoAlpha returns it with no
     * default, unlike showHeader and showSubheader.
     */
    private final Float bottomLogoAlpha;
    /**
     * Only getLayoutId reads this, turning it into a resource ID each time it is called.
     */
    private String layoutName;
    /**
     * Boxed, with showSubheader, so that a missing key can be told apart from false and defaulted
     * to true in the getters.
     */
    private final Boolean showHeader;
    private final Boolean showSubheader;

    /**
     * Color values are kept as the raw strings from JSON, and no parsing or validation happens
     * here.
     */
    @JsonCreator
    public OnboardingTemplateConfig(@JsonProperty("layout_name") String layoutName,
                                    @JsonProperty("show_optional_separator") boolean showOptionalSeparator,
                                    @JsonProperty("top_section_percent") float topSectionPercent,
                                    @JsonProperty("show_custom_background") boolean showCustomBackground,
                                    @JsonProperty("background_type") TemplatesConfig.BackgroundType backgroundType,
                                    @JsonProperty("background_guideline_percent") float backgroundGuidelinePercent,
                                    @JsonProperty("bottom_background_guideline_percent") float bottomBackgroundGuidelinePercent,
                                    @JsonProperty("background_start_color") String backgroundStartColor,
                                    @JsonProperty("background_end_color") String backgroundEndColor,
                                    @JsonProperty("background_bottom_start_color") String backgroundBottomStartColor,
                                    @JsonProperty("background_bottom_end_color") String backgroundBottomEndColor,
                                    @JsonProperty("bottom_logo_tint_color") String bottomLogoTintColor,
                                    @JsonProperty("bottom_logo_alpha") Float bottomLogoAlpha,
                                    @JsonProperty("show_onboarding_header") Boolean showHeader,
                                    @JsonProperty("show_onboarding_subheader") Boolean showSubheader) {
        this.layoutName = layoutName;
        this.showOptionalSeparator = showOptionalSeparator;
        this.topSectionPercent = topSectionPercent;
        this.showCustomBackground = showCustomBackground;
        this.backgroundType = backgroundType;
        this.backgroundGuidelinePercent = backgroundGuidelinePercent;
        this.bottomBackgroundGuidelinePercent = bottomBackgroundGuidelinePercent;
        this.backgroundStartColor = backgroundStartColor;
        this.backgroundEndColor = backgroundEndColor;
        this.backgroundBottomStartColor = backgroundBottomStartColor;
        this.backgroundBottomEndColor = backgroundBottomEndColor;
        this.bottomLogoTintColor = bottomLogoTintColor;
        this.bottomLogoAlpha = bottomLogoAlpha;
        this.showHeader = showHeader;
        this.showSubheader = showSubheader;
    }

    @JsonProperty("show_optional_separator")
    public boolean showOptionalSeparator() {
        return showOptionalSeparator;
    }

    @JsonProperty("show_custom_background")
    public boolean showCustomBackground() {
        return showCustomBackground;
    }

    @JsonProperty("background_type")
    public TemplatesConfig.BackgroundType getBackgroundType() {
        return backgroundType;
    }

    @JsonProperty("background_guideline_percent")
    public float getBackgroundGuidelinePercent() {
        return backgroundGuidelinePercent;
    }

    @JsonProperty("top_section_percent")
    public float getTopSectionPercent() {
        return topSectionPercent;
    }

    @JsonProperty("background_start_color")
    public String getBackgroundStartColor() {
        return backgroundStartColor;
    }

    @JsonProperty("background_end_color")
    public String getBackgroundEndColor() {
        return backgroundEndColor;
    }

    @JsonProperty("background_bottom_end_color")
    public String getBackgroundBottomEndColor() {
        return backgroundBottomEndColor;
    }

    @JsonProperty("background_bottom_start_color")
    public String getBackgroundBottomStartColor() {
        return backgroundBottomStartColor;
    }

    @JsonProperty("bottom_logo_tint_color")
    public String getBottomLogoTintColor() {
        return bottomLogoTintColor;
    }

    @JsonProperty("bottom_logo_alpha")
    public Float getBottomLogoAlpha() {
        return bottomLogoAlpha;
    }

    // Resolves the configured layout by name, falling back to the default onboarding layout.
    public int getLayoutId() {
        // Uses the application singleton for both Resources and the package name, so only layouts
        // defined in the app's own package can be found.
        Resources resources = ViaRiderApplication.getInstance().getResources();
        // A null or empty name selects the default layout. A name with no matching layout makes
        // getIdentifier return 0, and the default is used in that case too.
        int layoutId = !TextUtils.isEmpty(layoutName) ?
            resources.getIdentifier(layoutName, "layout", ViaRiderApplication
                .getInstance().getPackageName()) :
            0;
        // Example: a layoutName naming no existing layout makes getIdentifier return 0, so
        // R.layout.onboarding_template_layout is returned instead.
        return layoutId != 0 ? layoutId : R.layout.onboarding_template_layout;
    }

    @JsonProperty("bottom_background_guideline_percent")
    public float getBottomBackgroundGuidelinePercent() {
        return bottomBackgroundGuidelinePercent;
    }

    @JsonProperty("show_onboarding_header")
    public boolean showHeader() {
        // A missing or null show_onboarding_header means true. Because the annotated getter
        // supplies that default, serializing writes true rather than null.
        return showHeader != null ? showHeader : true;
    }

    @JsonProperty("show_onboarding_subheader")
    public boolean showSubheader() {
        // Same rule as showHeader: null becomes true, and only an explicit false hides the
        // subheader.
        return showSubheader != null ? showSubheader : true;
    }
}
