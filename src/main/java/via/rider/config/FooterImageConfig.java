/*
 * Single flag read from show_footer_image, used by both the profile and change_password features.
 * A missing key gives false under Jackson's defaults.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class FooterImageConfig implements Serializable {

	private final boolean showFooterImage;

	@JsonCreator
	public FooterImageConfig(@JsonProperty("show_footer_image") boolean showFooterImage){
		this.showFooterImage = showFooterImage;
	}
	@JsonProperty("show_footer_image")
	public boolean showFooterImage(){
		return showFooterImage;
	}
}
