/*
 * Binds the address panel's children once in initViews and then acts as a facade. The screen
 * drives the bars and address lookups through public setters, while the search flow talks to it
 * through the AddressSearchView methods. Each address has two views in the same slot: an
 * AddressTextView in the bar and a CustomEditText for typing. showAddress swaps the chosen
 * category to its input and opens the suggestions area, and animateAddress clears both inputs and
 * swaps everything back. The category-to-view choice goes through isPickup, so only PICKUP selects
 * the pickup views; any other value, null included, selects the dropoff ones.
 */
package via.rider.components.map;

import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.transition.TransitionListenerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;

import singapore.lta.R;

import via.rider.activities.AddressSearchActivity;
import via.rider.adapters.SuggestionsAdapter;
import via.rider.components.AddressTextView;
import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.EmailVerificationWarningView;
import via.rider.listeners.AddressSearchView;
import via.rider.listeners.ItemListener;
import via.rider.model.PlaceCategory;
import via.rider.util.KeyboardUtils;
import via.rider.util.LayoutTransitionUtils;

/**
 * The pickup and dropoff address panel of the map screen. Each address has a bar that describes it
 * (icon, address resolved from the map position, clear button; the pickup bar also shows when the
 * ride is scheduled) and a search input that takes the bar's place while the rider types an
 * address, with the suggestions list below. An email verification warning can be shown under the
 * panel. Anything but PICKUP as a category means the dropoff.
 */
public class PickupDropoffAddressView extends BaseCustomView implements AddressSearchView {

    private View pickupView;
    private ImageView pickupLeftImage;
    private CustomTextView pickupTitle;
    private AddressTextView pickupAddress;
    private CustomTextView pickupScheduleText;
    private ImageView clearPickupButton;
    private CustomEditText pickupInput;

    private View dropoffView;
    private ImageView dropoffLeftImage;
    private AddressTextView dropoffAddress;
    private ImageView clearDropoffButton;
    private CustomEditText dropoffInput;

    private View addressLayout;
    private RecyclerView suggestionsList;
    private ProgressBar progressBar;
    private EmailVerificationWarningView emailWarningView;

    /**
     * Set by setKeyBackListener; while it is null, Back keeps its default handling.
     */
    private AddressSearchActivity.AddressActivityCallback keyBackListener;
    /**
     * Only one listener is held, so a later addTransitionListener call replaces the earlier one.
     */
    private TransitionListenerAdapter transitionListener;
    private long pickupAddressTimestamp;
    private long dropoffAddressTimestamp;

    public PickupDropoffAddressView(Context context) {
        super(context);
    }

    public PickupDropoffAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickupDropoffAddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PickupDropoffAddressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.pickup_dropoff_address_view;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // This runs from the base constructor, so these fields are assigned there; they have no
        // initialisers that could reset them afterwards.
        pickupView = findViewById(R.id.rlPickupView);
        pickupLeftImage = (ImageView) findViewById(R.id.ivPickup);
        pickupTitle = (CustomTextView) findViewById(R.id.tvPickupTitle);
        pickupAddress = (AddressTextView) findViewById(R.id.tvPickupAddress);
        pickupScheduleText = (CustomTextView) findViewById(R.id.tvPickupTime);
        clearPickupButton = (ImageView) findViewById(R.id.ivClearPickup);
        pickupInput = (CustomEditText) findViewById(R.id.pickup_input_text);

        dropoffView = findViewById(R.id.rlDropoff);
        dropoffLeftImage = (ImageView) findViewById(R.id.ivDropoff);
        dropoffAddress = (AddressTextView) findViewById(R.id.tvDropoffAddress);
        clearDropoffButton = (ImageView) findViewById(R.id.ivClearDropoff);
        dropoffInput = (CustomEditText) findViewById(R.id.dropoff_input_text);

        addressLayout = findViewById(R.id.rlAddress);
        suggestionsList = (RecyclerView) findViewById(R.id.address_suggestions_list_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_addresses);
        emailWarningView = (EmailVerificationWarningView) findViewById(R.id.emailVerificationWarningView);

        // Clearing goes through setText, so text watchers see the empty text.
        clearPickupButton.setOnClickListener(v -> pickupInput.setText(""));
        clearDropoffButton.setOnClickListener(v -> dropoffInput.setText(""));
    }

    private static boolean isPickup(@Nullable PlaceCategory category) {
        return category == PlaceCategory.PICKUP;
    }

    private CustomEditText getInput(@Nullable PlaceCategory category) {
        return isPickup(category) ? pickupInput : dropoffInput;
    }

    private AddressTextView getAddressTextView(@Nullable PlaceCategory category) {
        return isPickup(category) ? pickupAddress : dropoffAddress;
    }

    // ---------------------------------------------------------------- describe bars

    public void setOnDescribePickupClickListener(OnClickListener listener) {
        // setOnClickListener also makes the bar clickable, so calling it after
        // disableDescribeClicks undoes the disable.
        pickupView.setOnClickListener(listener);
    }

    public void setOnDescribeDropoffClickListener(OnClickListener listener) {
        dropoffView.setOnClickListener(listener);
    }

    public void disableDescribeClicks() {
        // Listeners stay attached and only clickability changes, so enableDescribeClicks brings
        // them back as they were.
        pickupView.setClickable(false);
        dropoffView.setClickable(false);
    }

    public void enableDescribeClicks() {
        pickupView.setClickable(true);
        dropoffView.setClickable(true);
    }

    public void setDescribeDropoffVisibility(int visibility) {
        dropoffView.setVisibility(visibility);
    }

    public void setPickupAddress(String address) {
        pickupAddress.setText(address);
    }

    public void setDropoffAddress(String address) {
        dropoffAddress.setText(address);
    }

    public String getPickupAddress() {
        // Reads the bar's displayed text, not the search input; formatAddress reads the input
        // instead.
        return pickupAddress.getText().toString();
    }

    public String getDropoffAddress() {
        return dropoffAddress.getText().toString();
    }

    public void setPickupAddressTitle(@StringRes int title) {
        pickupTitle.setText(title);
    }

    public void setPickupLeftImage(@DrawableRes int resId) {
        pickupLeftImage.setImageResource(resId);
    }

    public void setDropoffLeftImage(@DrawableRes int resId) {
        dropoffLeftImage.setImageResource(resId);
    }

    public void setCategoryIconEnabled(boolean enabled) {
        pickupLeftImage.setEnabled(enabled);
        dropoffLeftImage.setEnabled(enabled);
    }

    public void setClearPickupVisibility(int visibility) {
        clearPickupButton.setVisibility(visibility);
    }

    public void setClearDropoffVisibility(int visibility) {
        clearDropoffButton.setVisibility(visibility);
    }

    public int getPickupViewHeight() {
        // Returns zero until the bar has been laid out.
        return pickupView.getHeight();
    }

    public int getDropoffViewHeight() {
        return dropoffView.getHeight();
    }

    /**
     * When the ride is picked up: "now" or the scheduled time window.
     */
    public void setPrescheduleStringByPickupText(String text) {
        pickupScheduleText.setText(text);
    }

    public void setScheduleVisibility(int visibility) {
        pickupScheduleText.setVisibility(visibility);
    }

    public void setScheduleClickListener(OnClickListener listener) {
        pickupScheduleText.setOnClickListener(listener);
    }

    /**
     * Clears both addresses back to their default texts.
     */
    public void clearAddresses() {
        // Both search inputs are emptied through setText, so registered text watchers fire once
        // per input. The bar texts themselves are not set here.
        pickupAddress.scaleCompoundDrawables();
        dropoffAddress.scaleCompoundDrawables();
        pickupInput.setText("");
        dropoffInput.setText("");
    }

    // ---------------------------------------------------------------- address lookups

    public void updatePickupAddress(@NonNull LatLng latLng, @Nullable ItemListener callback, boolean isManualEntry) {
        // Hands the lookup for this position to the bar's AddressTextView, tagged PICKUP; the
        // callback may be null.
        pickupAddress.updateAddress(latLng, PlaceCategory.PICKUP, callback, isManualEntry);
    }

    public void updateDropoffAddress(@NonNull LatLng latLng, @Nullable ItemListener callback, boolean isManualEntry) {
        dropoffAddress.updateAddress(latLng, PlaceCategory.DROPOFF, callback, isManualEntry);
    }

    public void setLastPickupAddressLoc(@Nullable LatLng latLng) {
        pickupAddress.setLastAddressLoc(latLng);
    }

    public void setLastDropoffAddressLoc(@Nullable LatLng latLng) {
        dropoffAddress.setLastAddressLoc(latLng);
    }

    public void setSkipPickupAddressSearch(boolean skip) {
        pickupAddress.setSkipAddressSearch(skip);
    }

    public void setSkipDropoffAddressSearch(boolean skip) {
        dropoffAddress.setSkipAddressSearch(skip);
    }

    public void setPickupAutoTextUpdate(boolean autoTextUpdate) {
        pickupAddress.setAutomaticallySetAddress(autoTextUpdate);
    }

    public void setDropoffAutoTextUpdate(boolean autoTextUpdate) {
        dropoffAddress.setAutomaticallySetAddress(autoTextUpdate);
    }

    /**
     * The time the rider last typed in the pickup search.
     */
    public void setPickupAddressTimestamp(long millis) {
        pickupAddressTimestamp = millis;
    }

    public void setDropoffAddressTimestamp(long millis) {
        dropoffAddressTimestamp = millis;
    }

    // ---------------------------------------------------------------- search inputs

    public void setPickupEtKeyListener(OnKeyListener listener) {
        pickupInput.setOnKeyListener(listener);
    }

    public void setDropoffEtKeyListener(OnKeyListener listener) {
        dropoffInput.setOnKeyListener(listener);
    }

    /**
     * Whether the pickup search input is showing.
     */
    public boolean isPickupVisible() {
        // Checks the input, not the bar, so this is true only while the pickup search is open.
        return pickupInput.getVisibility() == VISIBLE;
    }

    /**
     * Whether the dropoff search input is showing.
     */
    public boolean isDropoffVisible() {
        return dropoffInput.getVisibility() == VISIBLE;
    }

    /**
     * Puts the address shown in the category's bar into its search input.
     */
    public void refreshAddressText(PlaceCategory category) {
        CustomEditText input = getInput(category);
        input.setText(getAddressTextView(category).getText());
        // Moving the selection to the end leaves the cursor after the copied text, for example at
        // 12 for a 12-character address.
        input.setSelection(input.getText().length());
    }

    /**
     * Shows the search input of the category and hides the other one.
     */
    public void refreshAddressType(PlaceCategory category) {
        boolean pickup = isPickup(category);
        // Does nothing while the search area is hidden, so it only switches an open search from
        // one category to the other.
        if (addressLayout.getVisibility() == VISIBLE) {
            // Each input and its bar text get opposite visibility, so exactly one of the pair
            // fills the slot.
            pickupInput.setVisibility(pickup ? VISIBLE : GONE);
            pickupAddress.setVisibility(pickup ? GONE : VISIBLE);
            dropoffInput.setVisibility(pickup ? GONE : VISIBLE);
            dropoffAddress.setVisibility(pickup ? VISIBLE : GONE);
        }
    }

    /**
     * Runs the search again for the text in the category's input.
     */
    public void updateAddressSearch(boolean showCurrentLocationAboveSuggestions, PlaceCategory category) {
        CustomEditText input = getInput(category);
        CharSequence text = input.getText();
        // Setting the same text again fires the text watchers from setTextChangeListener, which
        // reruns the search; the cursor is then put back at the end.
        input.setText(text);
        input.setSelection(input.getText().length());
        if (showCurrentLocationAboveSuggestions) {
            // Scrolls back so the first row, the one shown above the suggestions in this mode, is
            // in view.
            suggestionsList.scrollToPosition(0);
        }
    }

    @Override
    public void showAddress(PlaceCategory category) {
        CustomEditText input = getInput(category);
        // Called first so an already open search flips to this category. On a closed search it
        // does nothing, and the lines below do the showing.
        refreshAddressType(category);
        getAddressTextView(category).setVisibility(GONE);
        input.setVisibility(VISIBLE);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        // Focus is requested before the keyboard is shown, so the keyboard opens for this input.
        input.requestFocus();
        KeyboardUtils.showKeyboardForView(input, getContext());
        input.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        addressLayout.setVisibility(VISIBLE);
        LayoutTransitionUtils.animateLayout(this, null);
    }

    @Override
    public void animateAddress(PlaceCategory category, AnimatorListenerAdapter listener) {
        // The texts are cleared while the inputs still show, so text watchers see the empty value.
        pickupInput.setText("");
        dropoffInput.setText("");
        // Both halves are reset whatever the category: bar texts are shown, inputs and clear
        // buttons are hidden, and the search area is closed.
        pickupInput.setVisibility(GONE);
        dropoffInput.setVisibility(GONE);
        pickupAddress.setVisibility(VISIBLE);
        dropoffAddress.setVisibility(VISIBLE);
        clearPickupButton.setVisibility(GONE);
        clearDropoffButton.setVisibility(GONE);
        addressLayout.setVisibility(GONE);
        KeyboardUtils.hideKeyboard(getContext());
        LayoutTransitionUtils.animateLayout(this, listener);
    }

    @Override
    public void setAddressEnabled(boolean enabled, PlaceCategory category) {
        // Turns lookups for the category's bar on or off through its AddressTextView.
        getAddressTextView(category).setUpdateEnabled(enabled);
    }

    @Override
    public String formatAddress(PlaceCategory category) {
        // Reads the typed text of the category's input whether or not it is showing; the bar text
        // is not consulted.
        return getInput(category).getText().toString();
    }

    @Override
    public String getAddressInput() {
        // Picks pickup when its input is showing, otherwise dropoff, even if that input is hidden
        // too. An empty or null text gives an empty string.
        CustomEditText input = isPickupVisible() ? pickupInput : dropoffInput;
        return !TextUtils.isEmpty(input.getText()) ? input.getText().toString() : "";
    }

    @Override
    public void setAddressText(PlaceCategory category, String text) {
        CustomEditText input = getInput(category);
        input.setText(text);
        input.setSelection(input.getText().length());
    }

    @Override
    public void setSearchAddressProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void setKeyBackListener(AddressSearchActivity.AddressActivityCallback addressActivityCallback) {
        this.keyBackListener = addressActivityCallback;
    }

    @Override
    public View getAddressView() {
        return addressLayout;
    }

    @Override
    public void setAddressSuggestionsAdapter(SuggestionsAdapter adapter) {
        // A new vertical LinearLayoutManager is set on every call, replacing any earlier one.
        suggestionsList.setLayoutManager(new LinearLayoutManager(getContext()));
        suggestionsList.setAdapter(adapter);
    }

    @Override
    public void setInputVisibility(int eventType) {
        // Sends an accessibility event of the given type from this whole panel, not from one
        // input.
        sendAccessibilityEvent(eventType);
    }

    /**
     * True (no suggestions) hides the suggestions list, false shows it.
     */
    @Override
    public void setSuggestionsHidden(boolean hidden) {
        suggestionsList.setVisibility(hidden ? GONE : VISIBLE);
    }

    @Override
    public void setTextChangeListener(TextWatcher textChangeListener) {
        // The same watcher goes on both inputs, so the registration alone does not tell which
        // input changed. Each call adds another watcher rather than replacing one, so registering
        // twice makes it fire twice per change.
        pickupInput.addTextChangedListener(textChangeListener);
        dropoffInput.addTextChangedListener(textChangeListener);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // While the search shows, Back goes to the search screen's callback before the keyboard.
        if (addressLayout.getVisibility() == VISIBLE && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && keyBackListener != null) {
            // Both the down and the up of Back are consumed, but the callback runs only on the up,
            // so one press gives exactly one call.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                keyBackListener.onResult();
            }
            return true;
        }
        // Otherwise, or when no listener is set, Back goes on to the normal pre-IME dispatch,
        // where the keyboard can take it.
        return super.dispatchKeyEventPreIme(event);
    }

    // ---------------------------------------------------------------- email verification warning

    public void setRefreshEmailClickListener(OnClickListener listener) {
        emailWarningView.setRefreshEmailClickListener(listener);
    }

    public void setRefreshEmailVerificationButtonEnabled(boolean enabled) {
        emailWarningView.setRefreshEmailVerificationButtonEnabled(enabled);
    }

    public void setEmailVerificationWarningText(String text) {
        emailWarningView.setEmailVerificationWarningText(text);
    }

    /**
     * The listener hears the expand and collapse transitions of the email warning.
     */
    public void addTransitionListener(TransitionListenerAdapter listener) {
        this.transitionListener = listener;
    }

    public void showEmailWarning() {
        // The view is made visible before expanding so the expansion can be seen; the stored
        // transition listener is used when one is set.
        emailWarningView.setVisibility(VISIBLE);
        if (transitionListener != null) {
            emailWarningView.expand(transitionListener);
        } else {
            emailWarningView.expand();
        }
    }

    public void hideEmailWarning() {
        if (transitionListener != null) {
            // Collapsing is started before the view is set GONE on the line after this branch.
            emailWarningView.collapse(transitionListener);
        } else {
            emailWarningView.collapse();
        }
        emailWarningView.setVisibility(GONE);
    }

    public boolean isEmailWarningVisible() {
        // Reflects the visibility set by showEmailWarning and hideEmailWarning, not whether an
        // animation is still running.
        return emailWarningView.getVisibility() == VISIBLE;
    }
}
