/*
 * Shows a favorite place for editing: a name field, a read-only address line, and a search mode
 * that swaps the address line for a text input with suggestions, a progress bar and a clear
 * button. initViews fills the view fields that every other method dereferences, so it must run
 * first. showAddress enters search mode through setupAddressInput and lifts the view with a
 * negative top margin; animateAddress leaves it through hideAddressInput and undoes the margin and
 * padding. While the input layout is visible, the back key goes to the listener from
 * setKeyBackListener. No method here reads its PlaceCategory argument.
 */
package via.rider.components.map;

import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

import singapore.lta.R;

import via.rider.activities.AddressSearchActivity;
import via.rider.adapters.SuggestionsAdapter;
import via.rider.components.AddressTextView;
import via.rider.components.CustomEditText;
import via.rider.listeners.AddressSearchView;
import via.rider.listeners.ItemListener;
import via.rider.model.FavoritePlace;
import via.rider.model.PlaceCategory;
import via.rider.util.KeyboardUtils;
import via.rider.util.LayoutTransitionUtils;
import via.rider.util.ViaLogger;

public class FavoritesAddressView extends BaseCustomView implements AddressSearchView {

	private static final ViaLogger logger = ViaLogger.forClass(FavoritesAddressView.class);
	private LinearLayout topLayout;
	private ImageView searchLogo, favoriteLogo;
	private View puDoCardView;
	private CustomEditText pickupInput, favoriteName;
	private AddressTextView favoriteAddress;
	private RelativeLayout goToAddressSearch;
	private ImageView clearAddressButton;
	private RecyclerView suggestionsList;
	private View addressLayout, container, pickupTitle;
	/**
	 * Null until setKeyBackListener is called; while it is null, dispatchKeyEventPreIme lets the
	 * back key through to the default handling.
	 */
	private AddressSearchActivity.AddressActivityCallback keyBackListener;
	private ProgressBar progressBar;

	public FavoritesAddressView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public FavoritesAddressView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public FavoritesAddressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FavoritesAddressView(Context context) {
		super(context);
	}

	@Override
	protected void initViews() {
		super.initViews();
		// The view moves itself: showAddress and animateAddress change margins through this
		// reference and cast its layout params to RelativeLayout.LayoutParams, so the parent must
		// be a RelativeLayout.
		container = this;
		topLayout = (LinearLayout) findViewById(R.id.llTop);
		puDoCardView = findViewById(R.id.pu_do_card_view);
		favoriteLogo = (ImageView) findViewById(R.id.favorite_logo);
		favoriteName = (CustomEditText) findViewById(R.id.favorite_name);
		favoriteAddress = (AddressTextView) findViewById(R.id.favorite_address);
		goToAddressSearch = (RelativeLayout) findViewById(R.id.rlGoToAddressSearch);
		searchLogo = (ImageView) findViewById(R.id.favorite_search_logo);
		favoriteAddress.scaleCompoundDrawables();
		addressLayout = findViewById(R.id.rlAddress);
		pickupTitle = findViewById(R.id.tvPickupTitle);
		suggestionsList = findViewById(R.id.address_suggestions_list_view);
		pickupInput = findViewById(R.id.pickup_input_text);
		clearAddressButton = findViewById(R.id.ivClearAddressInput);
		progressBar = findViewById(R.id.progress_bar_addresses);
		// Clearing the input fires any TextWatcher added through setTextChangeListener, just as
		// typing would.
		clearAddressButton.setOnClickListener(
				view -> pickupInput.setText(""));
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.favorites_address_view;
	}

	public void setOnSearchFavoriteAddressClickListener(
			@NonNull final View.OnClickListener listener) {
		puDoCardView.setOnClickListener(listener);
	}

	/**
	 * 1 shows the work icon and label and 2 the home icon and label, and both lock the name field
	 * against editing. Any other value only sets the custom icon, leaving the name text and its
	 * enabled state as they were.
	 */
	public void setFavoritesType(final int favoriteType) {
		switch (favoriteType) {
			case 1:
				favoriteLogo.setImageResource(R.drawable.ic_pu_fav_work);
				favoriteName.setText(R.string.favorites_work);
				favoriteName.setEnabled(false);
				break;
			case 2:
				favoriteLogo.setImageResource(R.drawable.ic_pu_fav_home);
				favoriteName.setText(R.string.favorites_home);
				favoriteName.setEnabled(false);
				break;
			default:
				favoriteLogo.setImageResource(R.drawable.ic_pu_fav_custom);
				break;
		}
	}

	/**
	 * A null place is ignored. Otherwise the stored name fills the name field, and address updates
	 * are switched off before the stored address line and coordinates are applied.
	 */
	public void setEditInfo(final FavoritePlace favoritePlace) {
		if (favoritePlace != null) {
			favoriteName.setText(favoritePlace.getFeatureName());
			favoriteAddress.setUpdateEnabled(false);
			setAddressLocation(favoritePlace.getAddressLine(), new LatLng(
					favoritePlace.getLatitude(), favoritePlace.getLongitude()
			));
		}
	}

	public void setAddress(final String address) {
		favoriteAddress.setText(address);
	}

	public void setLocation(final LatLng latLng,
			final ItemListener itemListener) {
		favoriteAddress.updateAddress(
				latLng, PlaceCategory.FAVORITE, itemListener, false);
	}

	public String getFavoriteName() {
		// Trimmed, so a name of only spaces comes back empty; getFavoriteAddress below returns its
		// text untrimmed.
		return favoriteName.getText().toString().trim();
	}

	public String getFavoriteAddress() {
		return favoriteAddress.getText().toString();
	}

	public void focusFavoriteName() {
		favoriteName.requestFocus();
		KeyboardUtils.showKeyboard(getContext());
	}

	public void setEditSearchImage(@DrawableRes final int resId) {
		searchLogo.setImageResource(resId);
	}

	public void setClearAddressVisibility(final int visibility) {
		clearAddressButton.setVisibility(visibility);
	}

	public void setAddressLocation(final String address, final LatLng location) {
		favoriteAddress.applyAddress(address, location);
	}

	/**
	 * The visibility of the progress bar of the address suggestions.
	 *
	 * @param visibility can be one of three: {@link View#VISIBLE},
	 *                   {@link View#INVISIBLE}, {@link View#GONE}
	 */
	@Override
	public void setSearchAddressProgressVisibility(final int visibility) {
		progressBar.setVisibility(visibility);
	}

	/**
	 * Show the address input layout with the proper layout parameters changes
	 * and animations.
	 *
	 * @param category possible category of a type of an address
	 */
	@Override
	public void showAddress(final PlaceCategory category) {
		/* Prepare the input */
		setupAddressInput(category);

		/* hide elements */
		favoriteName.setVisibility(GONE);
		// The name field is hidden and the top row gains top padding while the address input is
		// shown; animateAddress sets both back.
		topLayout.setPadding(0, getResources().getDimensionPixelOffset(
				R.dimen.favorites_margin_top
		), 0, 0);

		/* calc top offset */
		float topOffset = getResources().getDimensionPixelOffset(
				R.dimen.margin_left_ab_style) +
				getResources().getDimensionPixelOffset(
						R.dimen.favorites_margin_top);
		// Called before the margin and padding change below; animateAddress keeps the same order
		// and hands its own listener to this call instead of null.
		LayoutTransitionUtils.animateLayout((ViewGroup) container, null);
		final RelativeLayout.LayoutParams containerLayoutParams =
				(RelativeLayout.LayoutParams) container.getLayoutParams();
		// The container is pulled up by the sum of the two dimensions. For example,
		// margin_left_ab_style of 16 px and favorites_margin_top of 24 px give a top margin of
		// -40. The float is cast to int before negation, and getDimensionPixelOffset already
		// returns whole pixels.
		containerLayoutParams.setMargins(0, -(int) topOffset, 0, 0);
		container.setLayoutParams(containerLayoutParams);
		final int margin = getResources().getDimensionPixelOffset(
				R.dimen.margin_left_ab_style);
		// Bottom padding drops to zero while searching; animateAddress restores it to the same
		// margin as the other sides.
		setPadding(margin, margin, margin, 0);

	}

	/**
	 * Swaps the read-only address for the editable input, shows the input layout and title,
	 * switches to the search icon, and gives the input focus, keyboard and accessibility focus.
	 */
	public void setupAddressInput(final PlaceCategory category) {
		searchLogo.setImageResource(R.drawable.ic_pu_search);
		favoriteAddress.setVisibility(View.GONE);
		pickupInput.setVisibility(View.VISIBLE);
		// Focusable must be set before requestFocus, because Android ignores focus requests on a
		// view that is not focusable. Focusable-in-touch-mode is what lets requestFocusFromTouch
		// succeed.
		pickupInput.setFocusable(true);
		pickupTitle.setVisibility(View.VISIBLE);
		pickupInput.setFocusableInTouchMode(true);
		pickupInput.requestFocus();
		pickupInput.requestFocusFromTouch();
		KeyboardUtils.showKeyboardForView(pickupInput, getContext());
		// Sends an accessibility-focused event from the input so screen readers are told it now
		// has focus.
		pickupInput.sendAccessibilityEvent(
				AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		addressLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Set the according suggestions adapter
	 *
	 * @param adapter the suggestions adapter
	 */
	@Override
	public void setAddressSuggestionsAdapter(SuggestionsAdapter adapter) {
		// A new vertical LinearLayoutManager is attached on every call, so calling this again
		// replaces both the manager and the adapter.
		LinearLayoutManager linearLayoutManager =
				new LinearLayoutManager(getContext());
		suggestionsList.setLayoutManager(linearLayoutManager);
		suggestionsList.setAdapter(adapter);
	}

	@Override
	public String formatAddress(final PlaceCategory category) {
		// Returns what is typed in the search input, not the displayed favorite address.
		return pickupInput.getText().toString();
	}

	@Override
	public void setAddressEnabled(final boolean enabled,
			final PlaceCategory category) {
		// Only the read-only address view is affected; the search input is left as it is.
		favoriteAddress.setUpdateEnabled(enabled);
	}

	@Override
	public void setInputVisibility(final int eventType) {
		// The event type is sent from this whole view; no visibility is changed here.
		sendAccessibilityEvent(eventType);
	}

	/**
	 * Animate the address input layout back to its original layout, before
	 * we started to use the input fields for typing the address.
	 *
	 * @param category possible category of a type of an address
	 * @param listener to listen to the animation events
	 */
	@Override
	public void animateAddress(final PlaceCategory category,
			final AnimatorListenerAdapter listener) {
		// Reverses showAddress: the input goes away first, then the keyboard, padding, name field
		// and margins are restored.
		hideAddressInput();

		KeyboardUtils.hideKeyboard(getContext());
		topLayout.setPadding(0, 0, 0, 0);
		favoriteName.setVisibility(VISIBLE);

		// The caller's listener is passed to the layout animation rather than run here.
		LayoutTransitionUtils.animateLayout((ViewGroup) container, listener);
		final RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
		containerLayoutParams.setMargins(0, 0, 0, 0);
		container.setLayoutParams(containerLayoutParams);
		final int margin = getResources().getDimensionPixelOffset(R.dimen.margin_left_ab_style);
		setPadding(margin, margin, margin, margin);
	}

	public void hideAddressInput() {
		// Cleared while still visible, so any TextWatcher from setTextChangeListener sees an empty
		// query before the input is hidden.
		pickupInput.setText("");
		pickupTitle.setVisibility(View.GONE);
		favoriteAddress.setVisibility(View.VISIBLE);
		pickupInput.setVisibility(View.GONE);
		addressLayout.setVisibility(View.GONE);
		clearAddressButton.setVisibility(View.GONE);
		// Puts the edit icon back in place of the search icon that setupAddressInput set.
		setEditSearchImage(R.drawable.ic_pu_edit);
	}

	@Override
	public void setKeyBackListener(
			final AddressSearchActivity.AddressActivityCallback activityCallback) {
		keyBackListener = activityCallback;
	}

	/**
	 * Set the listener for listening on the text changes of an input view
	 *
	 * @param textWatcher the listener for changes
	 */
	@Override
	public void setTextChangeListener(final TextWatcher textWatcher) {
		pickupInput.addTextChangedListener(textWatcher);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Runs before the keyboard handles the key, so a back press can close search mode instead
		// of only dismissing the keyboard. Returning true consumes the key; otherwise normal
		// handling applies.
		if ((addressLayout.getVisibility() == View.VISIBLE) &&
				(event.getKeyCode() == KeyEvent.KEYCODE_BACK) &&
				(keyBackListener != null)) {
			keyBackListener.onResult();
			return true;
		}
		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Get the text of the address input
	 *
	 * @return the text input
	 */
	@Override
	public String getAddressInput() {
		// A null field and empty text both give an empty string, never null.
		return ((pickupInput != null) &&
				(!TextUtils.isEmpty(pickupInput.getText()))) ?
				pickupInput.getText().toString() : "";
	}

	/**
	 * Get the address input layout
	 *
	 * @return the address view
	 */
	@Override
	public View getAddressView() {
		// Returns the input layout shown by setupAddressInput, not the read-only address line.
		return addressLayout;
	}

	/**
	 * Set the text to the address view corresponding to its type of address
	 *
	 * @param category     the type of the address
	 * @param formattedStr the text we want to set for the address
	 */
	@Override
	public void setAddressText(final PlaceCategory category,
			final String formattedStr) {
		pickupInput.setText(formattedStr);
	}

	/**
	 * Hide the suggestions list when hidden, show it otherwise
	 *
	 * @param hidden whether the suggestions list is hidden
	 */
	@Override
	public void setSuggestionsHidden(final boolean hidden) {
		suggestionsList.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
}
