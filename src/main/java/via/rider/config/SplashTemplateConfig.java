package via.rider.config;

import android.content.res.Resources;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import singapore.lta.R;

import via.rider.ViaRiderApplication;

/**
 * Splash screen template read from JSON. Absent booleans read as false, and an absent layout name
 * means the default layout.
 */
public class SplashTemplateConfig implements Serializable {
    private boolean showOptionalSeparator;
    private boolean hasPulsingAnimation;

    private String layoutName;

    @JsonCreator
    public SplashTemplateConfig(@JsonProperty("layout_name") String layoutName,
                                @JsonProperty("show_optional_separator") boolean showOptionalSeparator,
                                @JsonProperty("has_pulsing_animation") boolean hasPulsingAnimation) {
        this.layoutName = layoutName;
        this.showOptionalSeparator = showOptionalSeparator;
        this.hasPulsingAnimation = hasPulsingAnimation;
    }

    @JsonProperty("show_optional_separator")
    public boolean showOptionalSeparator() {
        return showOptionalSeparator;
    }

    @JsonProperty("has_pulsing_animation")
    public boolean hasPulsingAnimation() {
        return hasPulsingAnimation;
    }

    // Resolves the configured layout by name, falling back to the default splash layout.
    public int getLayoutId() {
        // Reads resources from the application instance, so that instance must already exist when
        // this is called.
        Resources resources = ViaRiderApplication.getInstance().getResources();
        // A null or empty name selects the default. An unknown name makes getIdentifier return 0,
        // and the default is used then too.
        int layoutId = !TextUtils.isEmpty(layoutName) ?
            resources.getIdentifier(layoutName, "layout", ViaRiderApplication.getInstance().getPackageName()) :
            0;
        return layoutId != 0 ? layoutId : R.layout.splash_template_layout;
    }
}
