/*
 * Groups the template settings found under the templates key. It holds the common values shared
 * across screens plus the splash and onboarding settings. Each is built by Jackson from its own
 * key and is null when that key is absent.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class TemplatesConfig implements Serializable{

	private final CommonConfig commonConfigs;
	private final SplashTemplateConfig splashConfigs;
	private final OnboardingTemplateConfig onboardingConfigs;

	@JsonCreator
	public TemplatesConfig(@JsonProperty("common")CommonConfig commonConfigs,
						   @JsonProperty("splash")SplashTemplateConfig splashConfigs,
						   @JsonProperty("onboarding")OnboardingTemplateConfig onboardingConfigs){
		this.commonConfigs = commonConfigs;
		this.splashConfigs = splashConfigs;
		this.onboardingConfigs = onboardingConfigs;
	}

	@JsonProperty("common")
	public CommonConfig getCommonConfigs() {
		return commonConfigs;
	}

	@JsonProperty("splash")
	public SplashTemplateConfig getSplashConfigs() {
		return splashConfigs;
	}

	@JsonProperty("onboarding")
	public OnboardingTemplateConfig getOnboardingConfigs() {
		return onboardingConfigs;
	}

	/**
	 * Values are matched by constant name, for example "TWO_SOLID_COLORS". Renaming a constant
	 * breaks any config that still uses the old name.
	 */
	public enum BackgroundType{
		GRADIENT,
		SOLID_COLOR,
		TWO_SOLID_COLORS,
		IMAGE
	}
}
