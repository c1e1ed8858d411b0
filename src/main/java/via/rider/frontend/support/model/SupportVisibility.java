package via.rider.frontend.support.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SupportVisibility {
	// Are the additional support options shown on the live support screen?
	private boolean mShowAdditionalSupportOptions;
	// Is the support button shown on the ride screen?
	private boolean mShowSupportButtonInRide;
	// Is the support button shown on the wait for ride screen?
	private boolean mShowSupportButtonInWfr;

	/**
	 * The parameters are primitive. By default Jackson passes false for an absent or null key, so
	 * every shortcut stays hidden unless the server enables it.
	 */
	@JsonCreator
	public SupportVisibility(@JsonProperty("show_additional_actions_in_live_support") boolean showActions,
							 @JsonProperty("show_shortcut_to_live_support_in_ride_screen") boolean showInRide,
							 @JsonProperty("show_shortcut_to_live_support_in_wait_for_ride_screen") boolean showInWfr) {
		mShowAdditionalSupportOptions = showActions;
		mShowSupportButtonInRide = showInRide;
		mShowSupportButtonInWfr = showInWfr;
	}

	/**
	 * These getters lack a get or is prefix, so these annotations are what make Jackson serialize
	 * them at all.
	 */
	@JsonProperty("show_additional_actions_in_live_support")
	public boolean showAdditionalSupportOptions() {
		return mShowAdditionalSupportOptions;
	}

	@JsonProperty("show_shortcut_to_live_support_in_ride_screen")
	public boolean showSupportButtonInRide() {
		return mShowSupportButtonInRide;
	}

	@JsonProperty("show_shortcut_to_live_support_in_wait_for_ride_screen")
	public boolean showSupportButtonInWfr() {
		return mShowSupportButtonInWfr;
	}
}
