/*
 * Carries the background and layout values shared across template screens, filled by Jackson from
 * snake_case keys through the annotated constructor. The background type and the two color strings
 * describe the backdrop. The float fields hold guideline, bias and height values exactly as read.
 * Every getter repeats its key; the boolean ones are named showX or moveX rather than isX, so
 * without the annotation Jackson would leave them out when serializing.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CommonConfig implements Serializable{

	/**
	 * Parsed from the enum constant's name, for example "GRADIENT". With Jackson's defaults an
	 * unrecognised string fails the whole parse, and a missing key leaves null.
	 */
	private final TemplatesConfig.BackgroundType backgroundType;
	/**
	 * Stored as read with no range check, so for example 0.4 and 40 both pass through unchanged.
	 */
	private final float backgroundGuidelinePercent;
	/**
	 * No format check happens here; both color strings are kept exactly as they appear in the
	 * JSON, and a missing key gives null.
	 */
	private final String backgroundStartColor;
	private final String backgroundEndColor;
	private final boolean showOptionalTopImage;
	private final boolean showAdditionalLogos;
	private final boolean moveAdditionalBottomLogos;
	/**
	 * A missing float key becomes 0.0 under Jackson's defaults, so absent values read as zero
	 * rather than null.
	 */
	private final float additionalBottomLogosBias;
	private final boolean showOptionalBottomImage;
	/**
	 * These three fields are not final, but no method in this class writes them after
	 * construction.
	 */
	private float logoOfServiceHeightPercent;
	private float separatorHeightPercent;
	private float additionalLogosHeightPercent;

	/**
	 * Binding is by key name, so the parameter order can change freely. Primitive parameters
	 * receive false or 0 when their key is absent.
	 */
	@JsonCreator
	public CommonConfig(@JsonProperty("background_type")TemplatesConfig.BackgroundType backgroundType,
						@JsonProperty("background_guideline_percent")float backgroundGuidelinePercent,
						@JsonProperty("background_start_color")String backgroundStartColor,
						@JsonProperty("background_end_color")String backgroundEndColor,
						@JsonProperty("show_optional_top_image")boolean showOptionalTopImage,
						@JsonProperty("show_additional_logos")boolean showAdditionalLogos,
						@JsonProperty("move_additional_bottom_logos")boolean moveAdditionalBottomLogos,
						@JsonProperty("additional_bottom_logos_bias")float additionalBottomLogosBias,
						@JsonProperty("show_optional_bottom_image")boolean showOptionalBottomImage,
						@JsonProperty("logo_of_service_height_percent")float logoOfServiceHeightPercent,
						@JsonProperty("separator_height_percent")float separatorHeightPercent,
						@JsonProperty("additional_logos_height_percent")float additionalLogosHeightPercent){
		this.backgroundType = backgroundType;
		this.backgroundGuidelinePercent = backgroundGuidelinePercent;
		this.backgroundStartColor = backgroundStartColor;
		this.backgroundEndColor = backgroundEndColor;
		this.showOptionalTopImage = showOptionalTopImage;
		this.showAdditionalLogos = showAdditionalLogos;
		this.moveAdditionalBottomLogos = moveAdditionalBottomLogos;
		this.additionalBottomLogosBias = additionalBottomLogosBias;
		this.showOptionalBottomImage = showOptionalBottomImage;
		this.logoOfServiceHeightPercent = logoOfServiceHeightPercent;
		this.separatorHeightPercent = separatorHeightPercent;
		this.additionalLogosHeightPercent = additionalLogosHeightPercent;
	}

	@JsonProperty("background_type")
	public TemplatesConfig.BackgroundType getBackgroundType() {
		return backgroundType;
	}

	@JsonProperty("background_guideline_percent")
	public float getBackgroundGuidelinePercent(){
		return backgroundGuidelinePercent;
	}

	/**
	 * The annotation makes this non-bean-named accessor a serialized property. The same holds for
	 * the other show and move accessors below.
	 */
	@JsonProperty("show_optional_top_image")
	public boolean showOptionalTopImage(){
		return showOptionalTopImage;
	}

	@JsonProperty("show_additional_logos")
	public boolean showAdditionalLogos(){
		return showAdditionalLogos;
	}

	@JsonProperty("show_optional_bottom_image")
	public boolean showOptionalBottomImage(){
		return showOptionalBottomImage;
	}


    @JsonProperty("background_start_color")
    public String getBackgroundStartColor() {
        return backgroundStartColor;
    }

    @JsonProperty("background_end_color")
    public String getBackgroundEndColor() {
        return backgroundEndColor;
    }

	@JsonProperty("move_additional_bottom_logos")
	public boolean moveAdditionalBottomLogos() {
		return moveAdditionalBottomLogos;
	}

	@JsonProperty("additional_bottom_logos_bias")
	public float getAdditionalBottomLogosBias() {
		return additionalBottomLogosBias;
	}

	@JsonProperty("logo_of_service_height_percent")
	public float getLogoOfServiceHeightPercent(){
		return logoOfServiceHeightPercent;
	}

	@JsonProperty("separator_height_percent")
	public float getSeparatorHeightPercent(){
		return separatorHeightPercent;
	}

	@JsonProperty("additional_logos_height_percent")
	public float getAdditionalLogosHeightPercent(){
		return additionalLogosHeightPercent;
	}


}
