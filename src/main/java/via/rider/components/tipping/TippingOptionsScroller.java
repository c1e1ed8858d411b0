/*
 * A horizontal strip of tip choices whose data sits in a SortedList; the list's batched callback
 * adds, removes and rebinds TippingOptionView children of optionsLayout, so views follow list
 * indexes. setTippingOptions updates the list by position and then flushes the batch, and each
 * layout pass resizes the options to fit when there are four or fewer. Clicking a regular option
 * records selectedPosition, highlights it and notifies the listener. Clicking the custom option,
 * which must be last, runs a chain of animations: spacing expands, the input panel fades and
 * grows, then the keyboard opens. OK, Done or close go through handleCustomTipResult, which may
 * ask for confirmation before setAndCloseCustomTip reverses that chain.
 */
package via.rider.components.tipping;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.SortedList;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.ViaRiderApplication;
import via.rider.components.CustomHorizontalScrollView;
import via.rider.components.CustomTextView;
import via.rider.components.ObservableTextWatcher;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.TipOptions;
import via.rider.frontend.error.APIError;
import via.rider.listeners.ProgressListener;
import via.rider.listeners.TripPriceListener;
import via.rider.listeners.ValueListener;
import via.rider.util.AlertDialogs;
import via.rider.util.KeyboardUtils;
import via.rider.util.TextHelper;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Tipping Scroller Component.
 * - Sizes the options dynamically when there are up to 4 of them
 * - Supports custom tipping
 */
public class TippingOptionsScroller extends LinearLayout implements View.OnClickListener {
    private static final ViaLogger logger = ViaLogger.forClass(TippingOptionsScroller.class);
    /**
     * Animation lengths in milliseconds. EXPAND_DURATION drives the spacing that centres the
     * custom option; COLLAPSE_DURATION drives the panel's grow and shrink and the delays before
     * hiding the panel and showing the keyboard; FADE_DURATION drives the panel's alpha change and
     * delays the start of the expansion.
     */
    private static final Long EXPAND_DURATION = 400L;
    private static final Long COLLAPSE_DURATION = 200L;
    private static final Long FADE_DURATION = 50L;

    /**
     * Read once from the application's resources when the class loads. It is both the starting
     * option width and the upper bound that updateItemSizes will accept for a shrunk width.
     */
    private static final int TIPPING_OPTION_SIZE = ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.tipping_option_size);

    /**
     * ColorStateList picks the first state set that matches, so the empty default set must stay
     * last or it would hide the pressed and selected colours.
     */
    protected static final ColorStateList textColors = new ColorStateList(
            new int[][]{
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{android.R.attr.state_selected},// selected
                    new int[]{} // default
            },
            new int[]{
                    -1, // white when pressed
                    -1, // white when selected
                    ContextCompat.getColor(ViaRiderApplication.getInstance().getApplicationContext(), R.color.tipping_option_default_text_color)  // Default color
            }
    );

    /**
     * Same state order as textColors, but pressed and selected use the shared-taxi colour instead
     * of white; getTextColors picks it for RideSupplier.SHARED_TAXI.
     */
    private static final ColorStateList sharedTaxiTextColors = new ColorStateList(
            new int[][]{
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{android.R.attr.state_selected},// selected
                    new int[]{} // default
            },
            new int[]{
                    ContextCompat.getColor(ViaRiderApplication.getInstance().getApplicationContext(), R.color.tipping_st_selected_color),
                    ContextCompat.getColor(ViaRiderApplication.getInstance().getApplicationContext(), R.color.tipping_st_selected_color),  // selected color
                    ContextCompat.getColor(ViaRiderApplication.getInstance().getApplicationContext(), R.color.tipping_option_default_text_color)  // Default color
            }
    );

    private CustomHorizontalScrollView scrollView;
    private LinearLayout optionsLayout;
    private RelativeLayout customTipLayout;
    private View closeCustomTipButton;
    private CustomTextView closeCustomTipText;

    private CustomTipEditText customTipEditText;

    /**
     * Made visible together with the progress bars in setProgressBarVisibility and hidden again
     * with them.
     */
    private View touchCatcher;

    /**
     * Current width of one option in pixels. updateItemSizes may shrink it, and the custom tip
     * animations use it as the panel's collapsed width and to compute the centring space.
     */
    private int optionWidth = TIPPING_OPTION_SIZE;

    private CustomTextView currencyText;
    /**
     * Spacing after each option; getSuggestedItemMargin uses the small one once there are more
     * than four options.
     */
    private int defaultItemMargin;
    private int smallItemMargin;

    /**
     * Stays null until setTippingCurrency is called. It is passed to the custom option view and
     * into the large-tip warning text.
     */
    private String currency;

    /**
     * Starts as VIA, so init styles the OK button for VIA until setRideSupplier is called; field
     * initializers run before the constructor body calls init.
     */
    private RideSupplier rideSupplier = RideSupplier.VIA;

    /**
     * Integer.MIN_VALUE marks "nothing selected"; getSelectedTip treats any negative value, or one
     * past the list end, as no selection.
     */
    private int selectedPosition = Integer.MIN_VALUE;

    /**
     * Last selection handed to setPendingPosition. onTippingError restores it, and clearOptions
     * resets it to null.
     */
    private Integer pendingPosition = null;

    /**
     * Off by default, so setProgressBarVisibility does nothing until setProgressBarEnabled(true)
     * is called.
     */
    private boolean progressBarEnabled = false;

    private TripPriceListener tippingSelectionListener;
    /**
     * Receives showProgress once the custom panel is fully shown and hideProgress after it
     * collapses or is reset.
     */
    private ProgressListener customTipAnimationListener;

    private View customTipOkButton;

    /**
     * Only needed for the large custom tip warning; when it is null, handleCustomTipResult skips
     * the dialog and applies the amount directly.
     */
    private Activity parentActivity;

    /**
     * Set only for the duration of a single add in setTippingOptions, and read by compareOptions.
     */
    private boolean appendingOption = false;

    /**
     * BatchedCallback merges consecutive events of the same kind into one call on the wrapped
     * callback, and holds the last one until dispatchLastEvent flushes it. The wrapped callbacks
     * edit optionsLayout directly, so the child views mirror the list's indexes.
     */
    private SortedList.BatchedCallback batchedCallback = new SortedList.BatchedCallback<>(new SortedList.Callback<TipOptions>() {
        @Override
        public boolean areContentsTheSame(TipOptions oldOption, TipOptions newOption) {
            // return whether the items' visual representations are the same or not
            return hasSameContents(oldOption, newOption);
        }

        @Override
        public boolean areItemsTheSame(TipOptions option1, TipOptions option2) {
            // return true if the items are the same object
            return isSameItem(option1, option2);
        }

        @Override
        public int compare(TipOptions option1, TipOptions option2) {
            return compareOptions(option1, option2);
        }

        public boolean hasSameContents(TipOptions option1, TipOptions option2) {
            // Both content and identity checks use TipOptions.equals, so an update with an equal
            // option does not trigger onChanged.
            return option1.equals(option2);
        }

        public boolean isSameItem(TipOptions option1, TipOptions option2) {
            return option1.equals(option2);
        }

        @Override
        public void onChanged(int position, int count) {
            logger.debug("Tipping: onChanged(pos: " + position + ", count: " + count + ")");

            // Rebinds each changed index so its view picks up the new title, subtitle, amount and
            // click handler.
            for (int i=position; i<position + count; i++) {
                bindOption(i);
            }
        }

        @Override
        public void onInserted(int position, int count) {
            logger.debug("Tipping: onInserted(pos: " + position + ", count: " + count + ")");

            for (int i=position; i<position + count; i++) {
                // A new view is inserted at each index, so the views after it shift like the options.
                optionsLayout.addView(new TippingOptionView(getContext()), i);
            }

            // Rebinds from the insert point to the end. The shifted views still hold their old
            // positions in their click listeners, and the last-position rules for spacing and the
            // custom tip depend on the index.
            for (int i=position; i<optionsLayout.getChildCount(); i++) {
                bindOption(i);
            }
        }

        @Override
        public void onRemoved(int position, int count) {
            logger.debug("Tipping: onRemoved(pos: " + position + ", count: " + count + ")");

            // views shift left after each removal, so always remove at the same position
            for (int i=0; i<count; i++) {
                // Guards against asking to remove more views than the layout holds.
                if (position < optionsLayout.getChildCount()) {
                    optionsLayout.removeViewAt(position);
                }
            }
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            logger.debug("Tipping: onInserted(from: " + fromPosition + ", to: " + toPosition + ")");

            // Only the two ends of the move are rebound; the views between them keep their current
            // binding.
            bindOption(fromPosition);
            bindOption(toPosition);
        }

        // Every pair compares equal, so the list imposes no ordering of its own on the options,
        // except while an option is appended, when it sorts after every existing one.
        public int compareOptions( TipOptions option1, TipOptions option2) {
            return appendingOption ? -1 : 0;
        }
    });

    private SortedList<TipOptions> tippingOptions = new SortedList<>(TipOptions.class, batchedCallback);

    public TippingOptionsScroller(@NonNull Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public TippingOptionsScroller(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public TippingOptionsScroller(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TippingOptionsScroller(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    protected ColorStateList getTextColors(@NonNull RideSupplier supplier) {
        // A null supplier also falls back to the default colours, despite the @NonNull annotation.
        return supplier != null && supplier.equals(RideSupplier.SHARED_TAXI) ? sharedTaxiTextColors : textColors;
    }

    @DrawableRes
    protected int getOptionBackground(@NonNull RideSupplier supplier) {
        return supplier != null && supplier.equals(RideSupplier.SHARED_TAXI) ? R.drawable.tipping_option_st_bg : R.drawable.tipping_option_bg;
    }

    @DrawableRes
    protected int getOkButtonBackground(@NonNull RideSupplier supplier) {
        return supplier != null && supplier.equals(RideSupplier.SHARED_TAXI) ? R.drawable.custom_st_tip_ok_btn : R.drawable.custom_tip_ok_btn;
    }

    /**
     * Inflates the layout into this view and caches its children; every other method dereferences
     * these fields, so init must run from each constructor before anything else.
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        inflate(getContext(), R.layout.tipping_scroller, this);

        defaultItemMargin = context.getResources().getDimensionPixelSize(R.dimen.tipping_item_default_margin);
        smallItemMargin = context.getResources().getDimensionPixelSize(R.dimen.tipping_item_small_margin);
        scrollView = (CustomHorizontalScrollView) findViewById(R.id.hsvTippingScroller);
        scrollView.setSmoothScrollingEnabled(false);
        optionsLayout = (LinearLayout) findViewById(R.id.llTippingOptions);
        touchCatcher = findViewById(R.id.tippingTouchCatcher);
        touchCatcher.setVisibility(View.GONE);
        customTipLayout = (RelativeLayout) findViewById(R.id.rlCustomTip);
        customTipOkButton = customTipLayout.findViewById(R.id.customTipOkBtn);
        customTipOkButton.setBackgroundResource(getOkButtonBackground(rideSupplier));
        customTipOkButton.setOnClickListener(this);
        customTipEditText = (CustomTipEditText) customTipLayout.findViewById(R.id.etCustomTip);
        // Tints the input's underline background with SRC_IN, so the drawable takes the underline
        // colour while keeping its shape.
        customTipEditText.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.tipping_custom_value_underline_color), PorterDuff.Mode.SRC_IN);
        customTipEditText.addTextChangedListener(new ObservableTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The OK button shows only for a positive amount. For example, "2.5" gives 250 and
                // shows it, while "0" gives 0 and "abc" gives null, both of which hide it.
                Integer cents = parseAmountToCents(s.toString());
                customTipOkButton.setVisibility(cents != null && cents > 0 ? VISIBLE : GONE);
            }
        });

        // Done applies the typed amount. Returning true for every action consumes it, so the
        // editor's default action handling does not run.
        customTipEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirmCustomTip(true);
            }

            return true;
        });

        currencyText = (CustomTextView) customTipLayout.findViewById(R.id.tvCustomTipCurrency);

        closeCustomTipButton = customTipLayout.findViewById(R.id.llCloseCustomTipBtn);
        // The close button calls confirmCustomTip(false), which closes the panel without storing
        // or applying the typed amount.
        closeCustomTipButton.setOnClickListener(this);

        closeCustomTipText = (CustomTextView) customTipLayout.findViewById(R.id.tvCloseCustomTipBtnText);
    }

    /**
     * Enable or disable progress bar on a selected item.
     *
     * - If progress bar is disabled, no progress bar will be displayed on
     *   the selected item
     *
     * @param value - additional progress bar support
     */
    public void setProgressBarEnabled(boolean value) {
        progressBarEnabled = value;
    }

    /**
     * Setting a listener to be notified when user select a different tipping option.
     *
     * @param listener - the selection listener, or null to remove it
     */
    public void setTippingSelectionListener(@Nullable TripPriceListener listener) {
        this.tippingSelectionListener = listener;
    }

    public void setCustomTipAnimationListener(ProgressListener customTipAnimationListener) {
        this.customTipAnimationListener = customTipAnimationListener;
    }

    @Nullable
    private TipOptions getCustomTippingObject() {
        if (tippingOptions != null && tippingOptions.size() > 0) {
            // Scans from the end, so when several options are custom, the last one is returned.
            for (int i=tippingOptions.size()-1; i>=0; i--) {
                if (tippingOptions.get(i).isCustom()) {
                    return tippingOptions.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Fills blank fields of the incoming custom option from the previous one and returns the
     * mutated newOption. For example, an update without an amount keeps the amount the user
     * entered earlier.
     */
    private TipOptions mergeOptions(@NonNull TipOptions oldOption, @NonNull TipOptions newOption) {
        if (newOption.getAmount() == null) {
            newOption.setAmount(oldOption.getAmount());
        }

        if (TextUtils.isEmpty(newOption.getSubtext())) {
            newOption.setSubtext(oldOption.getSubtext());
        }

        if (TextUtils.isEmpty(newOption.getTitle())) {
            newOption.setTitle(oldOption.getTitle());
        }

        if (TextUtils.isEmpty(newOption.getSubtitle())) {
            newOption.setSubtitle(oldOption.getSubtitle());
        }

        if (TextUtils.isEmpty(newOption.getBackButtonTitle())) {
            newOption.setBackButtonTitle(oldOption.getBackButtonTitle());
        }

        return newOption;
    }

    /**
     * Setting all the tipping options.
     *
     * @param tippingOptions - the options to display, or null / empty to remove all options
     */
    public void setTippingOptions(@Nullable List<TipOptions> tippingOptions) {
        logger.debug("Tipping: Set tipping options");

        // Captured before the list is modified, so the merge below still sees the previous custom
        // option.
        TipOptions lastCustomObject = getCustomTippingObject();

        if (tippingOptions == null || tippingOptions.isEmpty()) {
            this.tippingOptions.clear(); // no options provided, remove all
        } else {
            if (this.tippingOptions.size() <= 0) {
                this.tippingOptions.addAll(tippingOptions); // add all options
            } else {
                // Matching is by index: each existing slot is overwritten with the option at the
                // same index, options past the old size are appended, and surplus old options are
                // trimmed from the tail. For example, with 4 old and 3 new options, indexes 0 to 2
                // are updated and index 3 is removed.
                for (int i = 0; i < tippingOptions.size(); i++) {
                    if (this.tippingOptions.size() > i) {
                        TipOptions option = tippingOptions.get(i);

                        if (lastCustomObject != null && option.isCustom()) {
                            option = mergeOptions(lastCustomObject, option);
                        }

                        // Because compareOptions returns 0 outside appending, the replacement is
                        // treated as equal in order to the old item at this index.
                        this.tippingOptions.updateItemAt(i, option); // update existing item with data of the new option
                    } else {
                        appendingOption = true;
                        this.tippingOptions.add(tippingOptions.get(i)); // add the new option
                        appendingOption = false;
                    }
                }

                // remove all extra options
                while (this.tippingOptions.size() > tippingOptions.size()) {
                    // Removing at the new size trims the tail one item at a time until the sizes
                    // match.
                    this.tippingOptions.removeItemAt(tippingOptions.size());
                }
            }
        }

        // Flushes the event still held by the batched callback so the last change reaches the
        // views.
        batchedCallback.dispatchLastEvent();
    }

    private void updateItemSizes() {
        // only dynamic size between 0 and 4 tipping options
        if (getItemsCount() <= 4 && optionsLayout.getChildCount() > 0) {
            // Reserves each option's right spacing, measured on the first view, before splitting
            // the remaining width. For example, a measured width of 1000 with 20px spacing and 4
            // options gives (1000 - 80) / 4 = 230 per option.
            int arrowsSpacesTotal = getOptionView(0).getRightSpace() * getItemsCount();
            int desiredItemWidth = (getMeasuredWidth() - arrowsSpacesTotal) / getItemsCount();
            // The new width is applied only when it is positive and no wider than
            // TIPPING_OPTION_SIZE, so options never grow past their resource size.
            if (desiredItemWidth > 0 && desiredItemWidth <= TIPPING_OPTION_SIZE) {
                optionWidth = desiredItemWidth;
                for (int i=0; i<optionsLayout.getChildCount(); i++) {
                    getOptionView(i).setSize(desiredItemWidth);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after every measure pass so option widths follow the view's measured width.
        updateItemSizes();
    }

    /**
     * Update ride supplier.
     *
     * Setting the UI appearance according to the ride supplier type.
     *
     * @param rideSupplier (RideSupplier)
     */
    public void setRideSupplier(@NonNull RideSupplier rideSupplier) {
        logger.debug("Tipping: Set ride supplier = " + rideSupplier);

        this.rideSupplier = rideSupplier;

        // Only the OK button is restyled here; option backgrounds and text colours take the new
        // supplier when the options are next bound.
        customTipOkButton.setBackgroundResource(getOkButtonBackground(rideSupplier));
    }

    /**
     * Clears all tipping options.
     */
    public void clearOptions() {
        logger.debug("Tipping: Clear options");

        selectedPosition = Integer.MIN_VALUE;

        // Hidden before the views are removed, because setProgressBarVisibility only reaches
        // existing children.
        setProgressBarVisibility(GONE);

        tippingOptions.clear();
        batchedCallback.dispatchLastEvent();

        // Removes any views the batched removals left behind.
        optionsLayout.removeAllViews();
        customTipEditText.getText().clear();
        customTipLayout.setVisibility(GONE);

        pendingPosition = null;
    }

    /**
     * Update the tipping currency.
     *
     * Currently, the scrollable will be displayed only in one currency.
     * Therefore, all the options will be presented in the same currency.
     *
     * The currency will appear only on the custom tipping option (when it become expanded).
     *
     * @param currency (String)
     */
    public void setTippingCurrency(@NonNull String currency) {
        logger.debug("Tipping: set currency: " + currency);

        currencyText.setText(currency);
        this.currency = currency;
    }

    /**
     * Set the default space between each option.
     *
     * @param defaultSpace - the default space in pixels
     */
    public void setTippingSpaceDefaultSize(int defaultSpace) {
        // Affects only options bound after this call, and only while there are four or fewer
        // options.
        this.defaultItemMargin = defaultSpace;
    }

    /**
     * Returns the total number of tipping options held by this scroller.
     */
    public int getItemsCount() {
        return tippingOptions == null ? 0 : tippingOptions.size();
    }

    @Nullable
    private TipOptions getOption(int position) {
        return tippingOptions == null ? null : tippingOptions.get(position);
    }

    private int getLastElementPosition() {
        return getItemsCount() - 1;
    }

    private void bindOption(int position) {
        logger.debug("Tipping: update item #" + position);

        // Skips indexes that have no view or no option yet; an insert event may arrive before both
        // exist.
        if (optionsLayout.getChildCount() <= position || getItemsCount() <= position) {
            return;
        }

        TippingOptionView optionView = getOptionView(position);
        TipOptions option = getOption(position);
        if (option == null || optionView == null) {
            return;
        }
        optionView.setPosition(position);
        // An option acts as the custom tip only when it is flagged custom and also sits last.
        optionView.setIsCustomTip(option.isCustom() && position == getLastElementPosition());

        if (!optionView.isViewExpanded()) {
            // An expanded custom view is skipped because its spacing is driven by the expand
            // animation. Otherwise the last option gets no right space.
            optionView.setRightSpaceWidth(position == getLastElementPosition() ? 0 : getSuggestedItemMargin());
        }

        optionView.setOptionBackground(getOptionBackground(rideSupplier));
        optionView.setOptionSelected(position == selectedPosition);

        optionView.setMainText(option.getTitle());
        // Shows a stored custom amount only when it is positive, and mirrors it into the input
        // field in cents-to-decimal form.
        if (option.isCustom() && option.getAmount() != null && option.getAmount() > 0 && position == getLastElementPosition()) {
            optionView.setCustomTip(option.getAmount(), currency);
            setCustomAmountEditText(option.getAmount());
        }

        if (TextUtils.isEmpty(option.getSubtitle())) {
            optionView.setSecondaryTippingVisibility(GONE);
        } else {
            optionView.setSecondaryText(option.getSubtitle());
            optionView.setSecondaryTippingVisibility(VISIBLE);
        }

        optionView.setMainTextColor(getTextColors(rideSupplier));
        optionView.setSecondaryTextColor(getTextColors(rideSupplier));

        // The listener captures this position and option at bind time; that is why shifted views
        // must be rebound after an insert.
        optionView.setOnClickListener(v -> {
            if (option.isCustom() && position == getLastElementPosition()) {
                logger.debug("Tipping: Click on custom tip option");
                // Sets the panel's back label from the option, falling back to the string resource
                // when it is empty, before expanding.
                closeCustomTipText.setText(TextUtils.isEmpty(option.getBackButtonTitle()) ? getResources().getString(R.string.custom_tip_back) : option.getBackButtonTitle());
                if (!optionView.isViewExpanded()) {
                    expandCustomTip(optionView); // expand option and show custom tipping layout
                }
            } else {
                logger.debug("Tipping: Click on regular tip option");

                // select option
                selectedPosition = position;
                // A regular selection notifies with its index and no amount, so notifySelection
                // shows the progress bar.
                updateSelection(position, true);
                notifySelection(selectedPosition, null, option);
            }
        });
    }

    private void setCustomAmountEditText(@Nullable Integer amount) {
        // Converts cents to a decimal string, for example 250 to formatDecimal(2.5). A null or
        // non-positive amount clears the field.
        customTipEditText.setText(amount != null && amount > 0 ? TextHelper.formatDecimal(amount / 100f) : "");
    }

    private int getSuggestedItemMargin() {
        return getItemsCount() > 4 ? smallItemMargin : defaultItemMargin;
    }

    @Nullable
    public TippingOptionView getExpandedView() {
        TippingOptionView customView = getCustomTipView();

        // Only the custom tip view can be expanded, so this returns it only while its expanded
        // flag is set.
        return customView == null || !customView.isViewExpanded() ? null : customView;
    }

    @Nullable
    public TippingOptionView getCustomTipView() {
        if (optionsLayout.getChildCount() > 0) {
            for (int i=0; i<optionsLayout.getChildCount(); i++) {
                TippingOptionView option = getOptionView(i);
                if (option.isCustomTip()) {
                    return option;
                }
            }
        }

        return null;
    }

    private TippingOptionView getOptionView(int position) {
        // The cast holds because the insert callback is the only code that adds children, and it
        // adds only TippingOptionView.
        return (TippingOptionView) optionsLayout.getChildAt(position);
    }

    private void updateSelection(int position, boolean selected) {
        logger.debug("Tipping: selection change. pos: " + position + ", selected: " + selected);

        if (optionsLayout != null && optionsLayout.getChildCount() > 0) {
            for (int i=0; i< optionsLayout.getChildCount(); i++) {
                TippingOptionView optionView = getOptionView(i);

                // Selection is exclusive: every other view is deselected. An index outside the
                // children, such as Integer.MIN_VALUE, or selected = false leaves nothing
                // selected.
                if (i == position) {
                    optionView.setOptionSelected(selected);
                } else {
                    optionView.setOptionSelected(false);
                }
            }
        }
    }

    private void setProgressBarVisibility(int visibility) {
        logger.debug("Tipping: setProgressBarVisibility: " + visibility);

        if (!progressBarEnabled || optionsLayout == null || optionsLayout.getChildCount() <= 0) {
            return;
        }

        for (int i=0; i< optionsLayout.getChildCount(); i++) {
            TippingOptionView optionView = getOptionView(i);

            // set progress bar visibility for the selected option
            optionView.setProgressBarVisibility(optionView.isOptionSelected() ? visibility : GONE);
            touchCatcher.setVisibility(visibility);
        }
    }

    /**
     * Clear selected option
     */
    public void clearSelectedValue() {
        logger.debug("Tipping: Clear selected value");

        // Deselects using the old index before it is reset to the sentinel.
        updateSelection(selectedPosition, false);
        selectedPosition = Integer.MIN_VALUE;
    }

    public void selectPosition(int index, boolean notify) {
        logger.debug("Tipping: Set selected position to " + index);

        // The index is not range-checked here. Notification happens only when an option exists at
        // it, and passes that option's own amount.
        updateSelection(index, true);
        selectedPosition = index;

        if (notify) {
            TipOptions tipOption = getOption(index);
            if (tipOption != null) {
                notifySelection(selectedPosition, tipOption.getAmount(), tipOption);
            }
        }
    }

    /**
     * Set the selection for a specific tipping option.
     *
     * If progress bar is enabled (see {@link #setProgressBarEnabled(boolean)}) the progress bar
     * will appear on this option
     *
     * @param index - position of the option to select
     */
    public void setSelectedPosition(int index) {
        selectPosition(index, true);
    }

    /**
     * Returns currently selected position, or {@link Integer#MIN_VALUE} if no option is selected.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Returns the title of the currently selected tipping option.
     *
     * @return currently selected tipping option title, or null if none is selected
     */
    @Nullable
    public String getSelectedTippingText() {
        // Returns the title of the same option that getSelectedTip returns, or null when that
        // method returns null.
        return getSelectedTip() == null ? null : getSelectedTip().getTitle();
    }

    @Nullable
    public TipOptions getSelectedTip() {
        return selectedPosition < 0 || tippingOptions == null || tippingOptions.size() <= selectedPosition ? null : tippingOptions.get(selectedPosition);
    }

    private void applyAnimatedSpace(@Nullable TippingOptionView view, @Nullable ValueAnimator animation) {
        if (view == null) {
            return;
        }
        // Left and right space get the same animated value, which keeps the view centred. A null
        // animation resets both to 0, as resetCustomTip relies on.
        view.setLeftSpaceWidth(animation == null ? 0 : (Integer)animation.getAnimatedValue());
        view.setRightSpaceWidth(animation != null ? (Integer)animation.getAnimatedValue() : 0);

        optionsLayout.requestLayout();

        // Needed to ensure the scrollable will scroll to the end
        // while the custom tip fade / grow animation is on progress
        optionsLayout.post(() -> scrollView.fullScroll(FOCUS_RIGHT));
    }

    private void expandCustomTip(@NonNull TippingOptionView view) {
        view.setViewExpanded(true);

        // Spacing grows to half of the width not used by the option. For example, with a width of
        // 1000 and an optionWidth of 230, each side ends at 385, and 385 + 230 + 385 fills the
        // viewport.
        ValueAnimator animation = ValueAnimator.ofInt(0, (getWidth() - optionWidth) / 2).setDuration(EXPAND_DURATION);
        animation.addUpdateListener(animation1 -> applyAnimatedSpace(view, animation1));
        animation.setStartDelay(FADE_DURATION);

        animation.addListener(new AnimatorListenerAdapter () {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Scrolling is locked while the panel is open and is unlocked again only by
                // collapseCustomTip or resetCustomTip.
                scrollView.setScrollEnabled(false);
                showCustomTipPanel(view);
            }
        });

        animation.start();
    }

    private void showCustomTipPanel(@NonNull TippingOptionView view) {
        AnimatorSet animationSet = new AnimatorSet();

        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(customTipLayout, View.ALPHA, AppConstants.minFraction.floatValue(), AppConstants.maxFraction.floatValue()).setDuration(FADE_DURATION);

        // The panel starts at one option's width and grows to the scroller's full width while it
        // fades in.
        ValueAnimator growAnimator = ValueAnimator.ofInt(optionWidth, getWidth()).setDuration(COLLAPSE_DURATION);
        growAnimator.addUpdateListener(animation -> {
            customTipLayout.getLayoutParams().width = (Integer) animation.getAnimatedValue();
            customTipLayout.requestLayout();
        });

        animationSet.playTogether(fadeInAnimator, growAnimator);
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The panel becomes visible when the animation starts, so the fade and growth are
                // seen.
                customTipLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                customTipEditText.requestFocus();
                customTipEditText.setSelection(customTipEditText.length());
                // The keyboard is shown only after a COLLAPSE_DURATION delay, once focus has moved
                // to the input and the cursor sits at the end of the text.
                UiHelper.runOnMainThreadDelayed(() -> KeyboardUtils.showKeyboard(customTipEditText, getContext()), COLLAPSE_DURATION);

                if (customTipAnimationListener != null) {
                    customTipAnimationListener.showProgress();
                }
            }
        });

        animationSet.start();
    }

    private void hideCustomTipPanel(@NonNull TippingOptionView view) {
        AnimatorSet animationSet = new AnimatorSet();

        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(customTipLayout, View.ALPHA, AppConstants.maxFraction.floatValue(), AppConstants.minFraction.floatValue()).setDuration(FADE_DURATION);
        // With a 200ms shrink and a 50ms fade, the fade starts 150ms in, so both finish together.
        fadeOutAnimator.setStartDelay(COLLAPSE_DURATION - FADE_DURATION);

        ValueAnimator shrinkAnimator = ValueAnimator.ofInt(getWidth(), optionWidth).setDuration(COLLAPSE_DURATION);
        shrinkAnimator.addUpdateListener(animation -> {
            customTipLayout.getLayoutParams().width = (Integer) animation.getAnimatedValue();
            customTipLayout.requestLayout();
        });

        animationSet.playTogether(fadeOutAnimator, shrinkAnimator);
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                customTipLayout.setVisibility(View.GONE);
                // The centring space is collapsed only after the panel is gone, reversing the
                // expand order.
                collapseCustomTip(view);
            }
        });

        animationSet.start();
    }

    private void collapseCustomTip(@NonNull TippingOptionView view) {
        // Animates from the expanded spacing back to 0, using the same formula as expandCustomTip.
        ValueAnimator animation = ValueAnimator.ofInt((getWidth() - optionWidth) / 2, 0).setDuration(EXPAND_DURATION);
        animation.addUpdateListener(animation1 -> applyAnimatedSpace(view, animation1));

        animation.addListener(new AnimatorListenerAdapter () {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrollView.setScrollEnabled(true);
                view.setViewExpanded(false);
                // Reloads the input field from the stored custom amount, so text typed and then
                // closed without applying is discarded.
                refreshCustomTipAmount();
            }
        });

        animation.start();
    }

    /*
    When user clicks on the custom tip 'OK' button, if the value is above 1000 cents
    show custom tip warning, otherwise, process (apply) the new custom tip value
    */
    private void handleCustomTipResult(boolean applyText, ValueListener<Boolean> step1result) {
        String customTipAmount = customTipEditText.getText().toString();
        // The warning is shown only when applying, when an activity is set and when the text
        // parses to more than 1000 cents; closing with applyText false never shows it.
        if (parentActivity != null && applyText && !TextUtils.isEmpty(customTipAmount) && parseAmountToCents(customTipAmount) != null && parseAmountToCents(customTipAmount) > 1000) {
            KeyboardUtils.hideKeyboard(parentActivity, customTipEditText);

            AlertDialogs.showTitledDialog(
                    parentActivity,
                    getResources().getString(R.string.custom_tip_warning, currency, customTipAmount),
                    getString(R.string.yes),
                    (dialog, which) -> {
                        // Yes applies the amount and closes the panel, then reports true to the
                        // callback.
                        notifyCustomTipResult(true, applyText, step1result);
                    }, getString(R.string.no),
                    (dialog, which) -> {
                        // No reports false and leaves the panel open, because setAndCloseCustomTip
                        // runs only for a true result.
                        notifyCustomTipResult(false, applyText, step1result);
                        KeyboardUtils.hideKeyboard(parentActivity);
                    }, false);
        } else {
            notifyCustomTipResult(true, applyText, step1result);
        }
    }

    private void notifyCustomTipResult(boolean notification, boolean applyText, ValueListener<Boolean> step1result) {
        if (notification) {
            setAndCloseCustomTip(applyText);
        }

        if (step1result != null) {
            // The optional callback always receives the result, whether the panel was closed or
            // left open.
            step1result.onValue(notification);
        }
    }

    private void confirmCustomTip(boolean applyText) {
        handleCustomTipResult(applyText, null);
    }

    private void setAndCloseCustomTip(boolean applyText) {
        TippingOptionView view = getExpandedView();
        // The typed text is read before the keyboard is hidden and the panel is scheduled to
        // close.
        String newCustomAmount = customTipEditText.getText().toString();

        KeyboardUtils.hideKeyboard(getContext(), customTipEditText); // hide the soft keyboard manually

        // Without an expanded custom view, only the keyboard is hidden.
        if (view != null) {
            if (applyText && !TextUtils.isEmpty(newCustomAmount)) {
                view.setCustomTip(parseAmountToCents(newCustomAmount), currency);

                TipOptions customOption = getCustomTippingObject();
                if (customOption != null) {
                    // The amount is written back to the stored custom option, so later refreshes
                    // and merges in setTippingOptions keep it.
                    customOption.setAmount(parseAmountToCents(newCustomAmount));
                    customOption.setSubtitle(view.getSecondaryText());
                }
            }

            // update visibility of the secondary text (e.g. terms)
            // according to the secondary text value
            view.setSecondaryTippingVisibility(TextUtils.isEmpty(view.getSecondaryText()) ? GONE : VISIBLE);

            // remove custom panel after a short delay
            UiHelper.runOnMainThreadDelayed(() -> hideCustomTipPanel(view), COLLAPSE_DURATION);

            if (applyText) {
                // Runs right away, while the panel hide waits for the delay above. An empty or
                // unparseable text gives a null amount, so nothing is selected.
                applyCustomTip(view, newCustomAmount);
            }
        }
    }

    /**
     * Update the value of the custom tip according the amount and currency
     * provided by the user
     * @param view - Custom tip view
     * @param amount - custom tip amount as typed by the user
     */
    private void applyCustomTip(@NonNull TippingOptionView view, @NonNull String amount) {
        Integer customAmount = parseAmountToCents(amount);

        if (customAmount != null) {
            // The custom option becomes the selection.
            selectedPosition = view.getPosition();
            updateSelection(view.getPosition(), true);

            if (tippingSelectionListener != null) {
                TipOptions customOption = getOption(view.getPosition());
                if (customOption != null) {
                    customOption.setAmount(customAmount);
                    // Notifies with a null index and the amount in cents, so the listener can tell
                    // a custom tip from a regular choice.
                    notifySelection(null, customAmount, customOption);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The OK button applies the typed amount; the close button only closes the panel.
            case R.id.customTipOkBtn:
                confirmCustomTip(true);
                break;
            case R.id.llCloseCustomTipBtn:
                confirmCustomTip(false);
                break;
        }
    }

    /**
     * Custom value as converted to cents
     * @return the custom tip value (if set) or null otherwise
     */
    @Nullable
    public Integer getCustomTipCents() {
        TippingOptionView customView = getCustomTipView();

        // Returns a value only while the custom view is the selected option.
        return customView == null || !customView.isOptionSelected() ? null : customView.getCustomTipValue();
    }

    @Nullable
    private Integer parseAmountToCents(@NonNull String amount) {
        try {
            // Accepts a comma as the decimal separator and rounds to whole cents; for example,
            // "2,5" becomes 2.5, then 250. Input that does not parse yields null.
            return Double.valueOf(Math.round(Double.parseDouble(amount.replace(",", ".")) * 100)).intValue();
        } catch (NumberFormatException | NullPointerException e) {
            logger.debug("Tipping: Unable to convert value = " + amount + " to int value");
        }

        return null;
    }

    public void resetCustomTip() {
        // Restores the panel and spacing at once, without animation, and unlocks scrolling.
        customTipLayout.getLayoutParams().width = optionWidth;
        customTipLayout.requestLayout();
        customTipLayout.setVisibility(GONE);
        scrollView.setScrollEnabled(true);

        TippingOptionView expandedView = getExpandedView();
        if (expandedView != null) {
            applyAnimatedSpace(expandedView, null);
            expandedView.setViewExpanded(false);
        }

        refreshCustomTipAmount();
    }

    private void refreshCustomTipAmount() {
        TipOptions option = getCustomTippingObject();
        if (option != null) {
            setCustomAmountEditText(option.getAmount());
        }

        if (customTipAnimationListener != null) {
            customTipAnimationListener.hideProgress();
        }
    }

    public void confirmCustomTipWithCallback(ValueListener<Boolean> step1result) {
        // The public variant of confirmation: it always applies the typed text and reports the
        // outcome, true or false, through the callback.
        handleCustomTipResult(true, step1result);
    }

    public boolean isCustomTipVisible() {
        return customTipLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the progress bar and remembers the pending selection.
     * @param position - pending selection to display progress
     */
    public void setPendingPosition(@Nullable Integer position) {
        // Hides the progress bar; a null position leaves any earlier pending position in place.
        setProgressBarVisibility(GONE);

        if (position != null) {
            pendingPosition = position;
        }
    }

    /**
     * Clear progress display on error and restore the pending selection
     * @param apiError - the cause
     */
    public void onTippingError(@NonNull APIError apiError) {
        setProgressBarVisibility(GONE);
        // Falls back to the pending selection, or to no selection when there is none.
        selectedPosition = pendingPosition == null ? Integer.MIN_VALUE : pendingPosition;
        // With no pending position, this deselects every view, since index 0 is passed with
        // selected = false.
        updateSelection(pendingPosition == null ? 0 : pendingPosition, pendingPosition != null);
        // Passes a null index and amount, so no progress bar is shown; the listener receives the
        // restored option or null.
        notifySelection(null, null, getSelectedTip());
    }

    private void notifySelection(@Nullable Integer index, @Nullable Integer amount, @Nullable TipOptions selectedTip) {
        if (tippingSelectionListener != null) {
            // display progress indicator for async tipping selection (from position or custom amount)
            if (index != null || amount != null) {
                setProgressBarVisibility(VISIBLE);
            }
            tippingSelectionListener.onFareUpdated(index, amount, selectedTip);
        }
    }

    private String getString(@StringRes int id) {
        return getResources().getString(id);
    }

    /**
     * Needed for the large-tip warning dialog and for hiding the keyboard from it.
     */
    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }
}
