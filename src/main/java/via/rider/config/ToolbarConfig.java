/*
 * Two toolbar logo flags, read from show_logo_near_hamburger and show_logo_shadow. Absent keys
 * give false under Jackson's defaults. The annotated getters keep both flags in serialized output
 * even though their names are not bean-style.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ToolbarConfig implements Serializable {

	private final boolean showLogoNearHamburger;
	private final boolean showLogoShadow;

	@JsonCreator
	public ToolbarConfig(@JsonProperty("show_logo_near_hamburger") boolean showLogoNearHamburger,
						 @JsonProperty("show_logo_shadow") boolean showLogoShadow) {
		this.showLogoNearHamburger = showLogoNearHamburger;
		this.showLogoShadow = showLogoShadow;
	}

	@JsonProperty("show_logo_near_hamburger")
	public boolean showLogoNearHamburger() {
		return showLogoNearHamburger;
	}

	@JsonProperty("show_logo_shadow")
	public boolean showLogoShadow() {
		return showLogoShadow;
	}
}
