/*
 * Side menu appearance settings read from the menu key of the features object: three booleans plus
 * a background icon name held as a string. Jackson fills all four through the constructor. Absent
 * booleans read false, and an absent icon name reads null.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MenuConfig implements Serializable{

	private final boolean showMenuBottomImage;
	private final boolean showMenuBgImage;
	/**
	 * Kept as a name string rather than a resource id, so whoever displays it must resolve it to a
	 * drawable. A null means no name was given.
	 */
	private final String iconNameMenuBg;
	/**
	 * Not final, but nothing in this class changes it after construction.
	 */
	private boolean showMenuContactIcon;

	@JsonCreator
	public MenuConfig(@JsonProperty("show_menu_bottom_image")boolean showMenuBottomImage,
					  @JsonProperty("show_menu_bg_image")boolean showMenuBgImage,
					  @JsonProperty("icon_name_menu_bg")String iconNameMenuBg,
					  @JsonProperty("show_menu_contact_icon")boolean showMenuContactIcon){
		this.showMenuBottomImage = showMenuBottomImage;
		this.showMenuBgImage = showMenuBgImage;
		this.iconNameMenuBg = iconNameMenuBg;
		this.showMenuContactIcon = showMenuContactIcon;
	}

	@JsonProperty("show_menu_bottom_image")
	public boolean showMenuBottomImage(){
		return showMenuBottomImage;
	}

	@JsonProperty("show_menu_bg_image")
	public boolean showMenuBgImage(){
		return showMenuBgImage;
	}

	@JsonProperty("icon_name_menu_bg")
	public String getIconNameMenuBg(){
		return iconNameMenuBg;
	}

	@JsonProperty("show_menu_contact_icon")
	public boolean showMenuContactIcon(){
		return showMenuContactIcon;
	}
}
