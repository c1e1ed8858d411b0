/*
 * Runs a full-screen, two-step post-ride feedback dialog: a first screen with a star bar and
 * optional tipping, then a second screen where the chosen rating picks star-specific labels,
 * prompts and a comment field. Server-supplied FeedbackAndTippingParams drive all texts, labels
 * and tip options, and the ride supplier picks the colour and drawable variants. Rating a star on
 * the first screen runs the submit path, which slides to the second screen instead of sending.
 * Pressing submit there hands rating, comments, labels and tip choice to the FormListener. The
 * caller must call resetSubmit after a submission finishes to hide the spinner and re-enable the
 * button.
 */
package via.rider.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.mparticle.MParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.ViaRiderApplication;
import via.rider.adapters.RateLabelAdapter;
import via.rider.components.CustomButton;
import via.rider.components.CustomRatingBar;
import via.rider.components.CustomTextView;
import via.rider.components.FeedbackEditText;
import via.rider.components.tipping.TippingView;
import via.rider.listeners.TripPriceListener;
import via.rider.listeners.FormListener;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.TipOptions;
import via.rider.frontend.dto.SelectableOption;
import via.rider.frontend.dto.FeedbackForm;
import via.rider.frontend.response.FeedbackAndTippingParams;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.CurrencyHelper;
import via.rider.util.KeyboardUtils;
import via.rider.util.KeyboardVisibilityObserver;
import via.rider.util.NetworkUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Listens for clicks on skip, the tell-more link and the back icon; onClick switches on their view
 * ids.
 */
public class RateRideDialog extends BaseDialog implements View.OnClickListener {

    private static final ViaLogger log = ViaLogger.forClass(RateRideDialog.class);

    /**
     * FIRST is the rating screen with tipping; SECOND is the label and comment screen that
     * showStep slides in.
     */
    private enum Step {FIRST, SECOND}

    private NestedScrollView scrollView;
    private View topGradient;

    private ImageView backIcon;
    private ProgressBar progressBar;

    private LinearLayout firstView;
    private CustomTextView titleText;
    private CustomTextView subTitleText;
    private CustomTextView bodyText;
    private ImageView rateIcon;

    private CustomRatingBar ratingBar;
    private RecyclerView labelsList;
    private RateLabelAdapter labelsAdapter;
    private TextView skipButton;
    private CustomButton submitButton;
    private TippingView tippingView;
    private View tippingSeparator;

    private RelativeLayout secondView;
    private CustomTextView secondHeader;
    protected FeedbackEditText comments;
    private CustomRatingBar secondRatingBar;

    private CustomTextView tellMoreHeader;
    private CustomTextView tellMoreLink;

    /**
     * Used only as a string value in analytics events, so an unset id is logged as "null".
     */
    private Long rideId;
    private String savedComment;
    /**
     * Natural width of the second star bar in pixels, measured once in initSecondView; the star
     * shrink-and-shift math in animateTransition divides it by five stars.
     */
    private int ratingBarWidth;
    private FormListener listener;
    private FeedbackAndTippingParams feedbackParams;

    /**
     * Returns the shared-taxi drawable only when the supplier equals SHARED_TAXI; null or any
     * other supplier gets the default icon. The four helpers below follow the same rule.
     */
    @DrawableRes
    protected int getExpandIcon(RideSupplier rideSupplier){
        return (rideSupplier != null && rideSupplier.equals(RideSupplier.SHARED_TAXI)) ? R.drawable.ic_expand_tipping_st : R.drawable.ic_expand_tipping;
    }

    protected int getHeaderColor(RideSupplier rideSupplier){
        return (rideSupplier != null && rideSupplier.equals(RideSupplier.SHARED_TAXI)) ? R.color.tipping_header_color_st : R.color.tipping_header_color;
    }

    public int getRateHeaderIcon(RideSupplier rideSupplier){
        return (rideSupplier != null && rideSupplier.equals(RideSupplier.SHARED_TAXI)) ? R.drawable.ic_rate_ride_header_st : R.drawable.ic_rate_ride_header;
    }

    protected int getTitleColor(RideSupplier rideSupplier){
        return (rideSupplier != null && rideSupplier.equals(RideSupplier.SHARED_TAXI)) ? R.color.shared_taxi_yellow : R.color.colorPrimary;
    }

    protected int getSubmitBackground(RideSupplier rideSupplier){
        return (rideSupplier != null && rideSupplier.equals(RideSupplier.SHARED_TAXI)) ? R.drawable.btn_submit_rate_st : R.drawable.btn_submit_rate;
    }

    /**
     * Stores listener and params only; views do not exist until onCreate, so no other method may
     * run before the dialog is created.
     */
    public RateRideDialog(Activity activity, FeedbackAndTippingParams feedbackParams, FormListener listener) {
        super(activity, R.style.CustomDialogThemeFloating);
        this.listener = listener;
        this.feedbackParams = feedbackParams;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up from this layout, so an override of getLayoutResId must keep every
        // view id used below.
        setContentView(getLayoutResId());
        // Window status bar colouring is only available from API 21, so older devices keep the
        // default colour.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
        // Outside touches and back presses never cancel the dialog, so the cancel listener runs
        // only when cancel() is called in code; back presses go to onBackPressed instead.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnCancelListener((DialogInterface dialog) -> skipFeedback());

        topGradient = findViewById(R.id.topWhiteGradient);
        scrollView = findViewById(R.id.svContent);
        rateIcon = findViewById(R.id.ivRate);
        rateIcon.setImageResource(getRateHeaderIcon(getRideSupplier()));
        // The first-view rating listener reads labelsList, tippingView and submitButton, which are
        // assigned later here; this works because the lambda reads the fields only when a rating
        // changes, after onCreate has finished.
        initFirstView();
        initSecondView();
        tippingSeparator = findViewById(R.id.tippingTopSeparator);
        tippingView = findViewById(R.id.feedbackTippingView);
        tippingView.setParentActivity(activity);

        submitButton = findViewById(R.id.btnSubmitFeedback);
        submitButton.setBackgroundResource(getSubmitBackground(getRideSupplier()));
        // A press passes true, so a selected custom tip must pass validation before anything is
        // sent.
        submitButton.setOnClickListener(v -> {
            submitFeedback(true);
        });

        // Tipping is shown only when the params carry a tipping-objects list; without it both the
        // separator and the tipping view are hidden and setupTipping is not called.
        if(feedbackParams != null && feedbackParams.getTippingParams() != null && feedbackParams.getTippingParams().getTippingObjects() != null) {
            setupTipping();
            tippingSeparator.setVisibility(View.VISIBLE);
            setTippingVisibility(View.VISIBLE);
        } else {
            tippingSeparator.setVisibility(View.GONE);
            setTippingVisibility(View.GONE);
        }

        progressBar = findViewById(R.id.progress_in_dialog);

        // If the server supplied any buttons, the first button's label replaces the layout's
        // submit text; an empty list keeps the default.
        if(feedbackParams != null && feedbackParams.getFeedbackParams() != null
                && feedbackParams.getFeedbackParams().getFeedbackInfo() != null
                && feedbackParams.getFeedbackParams().getFeedbackInfo().getButtons()!=null
                && !feedbackParams.getFeedbackParams().getFeedbackInfo().getButtons().isEmpty()){
                    submitButton.setText(feedbackParams.getFeedbackParams().getFeedbackInfo().getButtons().get(0).getLabel());
        }

        skipButton = findViewById(R.id.tvSkip);
        skipButton.setOnClickListener(this);

        backIcon = findViewById(R.id.ivBackIcon);
        backIcon.setOnClickListener(this);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Must run after backIcon, both views and both rating bars are assigned, because showStep
        // touches all of them.
        showStep(Step.FIRST);

        // The top gradient is hidden only while the content is scrolled to the very top (scrollY
        // 0).
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> topGradient.setVisibility(scrollY == 0 ? View.GONE : View.VISIBLE));
        // On each keyboard open or close, scrolls to the bottom after 300 ms so the focused
        // comment field and submit button stay in view.
        KeyboardVisibilityObserver.addKeyboardListener(activity, (isOpen, height) -> UiHelper.runOnMainThreadDelayed(() -> scrollView.fullScroll(View.FOCUS_DOWN), 300L));
    }

    public void setRideId(Long rideId) {
        this.rideId = rideId;
    }

    /**
     * Builds the chips layout that wraps rating labels onto several rows; the numeric gravity and
     * row strategy are passed to the library as given.
     */
    private ChipsLayoutManager createChipsLayoutManager(){
        return ChipsLayoutManager.newBuilder(getContext())
                .setChildGravity(1)
                .setScrollingEnabled(true)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();
    }

    /**
     * The flag decides only whether custom-tip validation applies. With a custom tip and true,
     * sending waits on the tipping view's callback and proceeds only on a non-null true; a null or
     * false result sends nothing. The rating-change path passes false and skips validation.
     */
    private void submitFeedback(boolean withSelectedLabels) {
        if(tippingView.isCustomTipSelected() && withSelectedLabels) {
            tippingView.setCustomTipCallback(validated -> {
                if(validated != null && validated) {
                    sendFeedback();
                }
            });
        } else {
            sendFeedback();
        }
    }

    /**
     * Gathers every input first, then decides by screen. On the first screen a missing rating (no
     * stars) submits at once with a null rating, while any rating moves to the second screen
     * without sending. On the second screen the second bar's rating is sent. Comments always come
     * from the single comment field.
     */
    private void sendFeedback() {
        Integer firstScreenRating = getRatingValue(ratingBar);
        String firstScreenComments = comments.getText().toString();
        List<SelectableOption> selectedLabels = labelsAdapter != null ? labelsAdapter.getSelectedRates() : null;

        // A negative position means no tip option is selected and becomes null; for example -1 is
        // sent as null, 2 as 2.
        Integer selectedTipping = tippingView.getSelectedItemPosition() >= 0 ? tippingView.getSelectedItemPosition() : null;
        String chosenTipping = tippingView.getSelectedTippingText();
        Integer customTipCents = tippingView.getCustomTipCents();
        String customTipText = tippingView.getTipAmount();

        if (firstView.getVisibility() == View.VISIBLE) {
            if (firstScreenRating == null) {
                sendFeedbackRequest(firstScreenRating, firstScreenComments, selectedLabels, selectedTipping, customTipCents, chosenTipping, customTipText);
            } else {
                showStep(Step.SECOND);
            }
        } else {
            Integer secondScreenRating = getRatingValue(secondRatingBar);
            sendFeedbackRequest(secondScreenRating, firstScreenComments, selectedLabels, selectedTipping, customTipCents, chosenTipping, customTipText);
        }
    }

    /**
     * Maps zero stars to null so callers can tell "no rating" from a real value; 4 stays 4.
     */
    private Integer getRatingValue(CustomRatingBar bar) {
        return bar.getRating() == 0 ? null : bar.getRating();
    }

    /**
     * Without a listener nothing happens and the button stays clickable. Otherwise the button is
     * made unclickable to block double submits. Offline, an error dialog appears and its button
     * restores clickability. Online, the spinner shows until resetSubmit is called.
     */
    private void sendFeedbackRequest(final Integer rating, final String comments, final List<SelectableOption> rates, final Integer selectedTipping, final Integer customTipCents, final String chosenTipping, final String customTipText) {
        if (listener != null) {
            submitButton.setClickable(false);
            if (!NetworkUtils.isNetworkConnected(activity)) {
                AlertDialogs.showConnectionErrorDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        submitButton.setClickable(true);
                    }
                });
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            // The currency code is resolved here rather than earlier so it always reflects the
            // current tipping params.
            listener.onFormSubmitted(rating, comments, rates, selectedTipping, customTipCents, chosenTipping, customTipText, getTippingCurrency());
        }
    }

    private void initFirstView() {
        firstView = findViewById(R.id.llRateRideFirstView);
        titleText = findViewById(R.id.tvRateRideTitle);
        titleText.setTextColor(ContextCompat.getColor(activity, getTitleColor(getRideSupplier())));
        subTitleText = findViewById(R.id.tvRateRideSubTitle);
        bodyText = findViewById(R.id.tvRateRideBody);
        ratingBar = findViewById(R.id.ride_rating);
        ratingBar.setRideSupplier(getRideSupplier());
        // Header texts are filled only when feedback info exists; otherwise the layout's own texts
        // remain.
        if(feedbackParams != null && feedbackParams.getFeedbackParams() != null
                && feedbackParams.getFeedbackParams().getFeedbackInfo() != null) {
            titleText.setText(feedbackParams.getFeedbackParams().getFeedbackInfo().getTitle());
            subTitleText.setText(feedbackParams.getFeedbackParams().getFeedbackInfo().getSubTitle());
            bodyText.setText(feedbackParams.getFeedbackParams().getFeedbackInfo().getBody());
        }

        // A positive rating shows the labels list, switches the tipping header to its active icon
        // and colour, and calls submitFeedback(false), which on the first screen slides to step
        // two. Setting zero only hides the labels.
        ratingBar.setOnRatingChangeListener(rating -> {
            log.debug("CHECK_ANIMATION, setOnRatingChangeListener");
            labelsList.setVisibility(rating > 0 ? View.VISIBLE : View.GONE);
            if(rating > 0) {
                tippingView.setExpandIcon(getExpandIcon(getRideSupplier()));
                tippingView.setHeaderTextColor(getHeaderColor(getRideSupplier()));
                submitFeedback(false);
                submitButton.setEnabled(true);
            }
        });
    }

    private void initSecondView() {
        // The adapter is created empty; its labels are filled by the second bar's rating listener
        // through findStarDetails.
        labelsAdapter = new RateLabelAdapter(getRideSupplier());
        labelsList = findViewById(R.id.rvRateLabels);
        labelsList.setLayoutManager(createChipsLayoutManager());
        labelsList.setAdapter(labelsAdapter);

        secondView = findViewById(R.id.llRateRideSecondView);
        secondHeader = findViewById(R.id.tvSecondRateScreenHeader);
        secondHeader.setTextColor(ContextCompat.getColor(activity, getTitleColor(getRideSupplier())));
        comments = findViewById(R.id.ride_comments);
        secondRatingBar = findViewById(R.id.ride_rating_second_screen);
        secondRatingBar.setRideSupplier(getRideSupplier());
        // Measuring with UNSPECIFIED gives the bar's natural width before any layout pass, which
        // animateTransition needs as the full five-star width.
        secondRatingBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        ratingBarWidth = secondRatingBar.getMeasuredWidth();
        tellMoreHeader = findViewById(R.id.tvTellMoreHeader);
        tellMoreHeader.setTextColor(ContextCompat.getColor(activity, getTitleColor(getRideSupplier())));
        tellMoreLink = findViewById(R.id.tvRateTellMore);
        // Adds the underline flag to the existing paint flags with OR so other flags are kept.
        tellMoreLink.setPaintFlags(tellMoreLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tellMoreLink.setOnClickListener(this);
        // Fires when showStep copies the first rating over and on later taps. It refreshes labels
        // and texts for the new star count. The link text keeps any typed comment and falls back
        // to the star's prompt only when the field is empty.
        secondRatingBar.setOnRatingChangeListener(new CustomRatingBar.RatingChangeListener() {
            @Override
            public void onRatingChanged(int rating) {
                labelsList.setVisibility(rating > 0 ? View.VISIBLE : View.GONE);
                ObjectAnimator labelsAnim = ObjectAnimator.ofFloat(labelsList, "alpha", AppConstants.minFraction, AppConstants.maxFraction);
                labelsAnim.reverse();
                labelsAnim.setDuration(400);
                labelsAnim.start();
                FeedbackForm starDetails = findStarDetails(rating);
                if (starDetails != null) {
                    labelsAdapter.setRates(starDetails.getLabels());
                    tellMoreLink.setText(TextUtils.isEmpty(comments.getText().toString())?starDetails.getFreeTextPrompt():comments.getText().toString());
                    comments.setHint(starDetails.getFreeTextPlaceholder());
                    tellMoreHeader.setText(starDetails.getFreeTextTitle());
                    secondHeader.setText(starDetails.getTitle());
                }
            }
        });
    }

    /**
     * Star ratings map to list positions from 1, so rating 3 reads index 2. Rating 0, a missing or
     * empty list, or a rating above the list size (rating 5 with four entries) all return null,
     * and callers then leave their texts unchanged.
     */
    private FeedbackForm findStarDetails(final int rating) {
        return rating > 0 && feedbackParams != null && feedbackParams.getFeedbackParams() != null
                && feedbackParams.getFeedbackParams().getFeedbackStarsDetailsList() != null
                && !feedbackParams.getFeedbackParams().getFeedbackStarsDetailsList().isEmpty()
                && feedbackParams.getFeedbackParams().getFeedbackStarsDetailsList().size() >= rating
                ? feedbackParams.getFeedbackParams().getFeedbackStarsDetailsList().get(rating-1):null;
    }

    /**
     * FIRST places the second view one slide distance to the right and the first view at 0, so the
     * later slide animation starts from a known layout.
     */
    private void showStep(final Step step) {
        switch (step) {
            case FIRST:
                backIcon.setVisibility(View.GONE);
                ratingBar.setVisibility(View.VISIBLE);
                secondRatingBar.setVisibility(View.INVISIBLE);

                secondView.setX(slideDistance);
                firstView.setX(0);

                firstView.setVisibility(View.VISIBLE);
                secondView.setVisibility(View.INVISIBLE);
                break;
            case SECOND:
                // Copies the first rating before animating; this triggers the second bar's
                // listener, so labels and texts for that rating are ready when the view slides in.
                secondRatingBar.setRate(ratingBar.getRating());
                backIcon.setVisibility(View.GONE);
                animateToSecondView();
                break;
            default:
                break;
        }
    }

    /**
     * Slides the first view left and the second view in from the right while the first star bar
     * moves down to the second bar's y. All three play together for 300 ms.
     */
    private void animateToSecondView() {
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(firstView, "x", 0, -slideDistance);
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(secondView, "x", slideDistance, 0);
        // Both y positions are read at call time, so the bars must already be laid out for the
        // star to land on the second bar.
        float firstY = ratingBar.getY();
        float secondY = secondRatingBar.getY();
        ObjectAnimator moveStar = ObjectAnimator.ofFloat(ratingBar, "y", firstY, secondY);
        moveStar.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Reset to the off-screen start position before it becomes visible, so it never
                // shows at its old x.
                secondView.setX(slideDistance);
                secondView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // End and cancel both finish in the same final layout, so an interrupted slide
                // never leaves the views half-moved.
                resetSecondView();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                resetSecondView();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        AnimatorSet transitionSet = new AnimatorSet();
        transitionSet.playTogether(slideOut, slideIn, moveStar);
        transitionSet.setDuration(300);
        transitionSet.start();
    }

    /**
     * Undoes the busy state set by sendFeedbackRequest; the listener's owner calls it once the
     * submission has been handled.
     */
    public void resetSubmit() {
        progressBar.setVisibility(View.GONE);
        submitButton.setClickable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSkip:
                skipFeedback();
                break;
            case R.id.tvRateTellMore:
                // Starts the change from link mode to comment input; focus and keyboard are
                // requested here and again when the input fade ends.
                animateTransition(true);
                if(TextUtils.isEmpty(comments.getText())) {
                    comments.requestFocus();
                    KeyboardUtils.showKeyboard(comments, activity);
                }
                break;
            // Hides the keyboard before fading the input out, then rebuilds the link text from the
            // saved comment or, if none, the current star's prompt, defaulting to the generic
            // string resource.
            case R.id.ivBackIcon:
                KeyboardUtils.hideKeyboard(activity, comments);
                animateTransition(false);

                String base = ViaRiderApplication.getInstance().getString(R.string.rate_ride_tell_more_link);
                if(secondRatingBar != null) {
                    FeedbackForm starDetails = findStarDetails(secondRatingBar.getRating());
                    if (starDetails != null) {
                        base = starDetails.getFreeTextPrompt();
                    }
                }
                savedComment = comments.getText().toString();
                tellMoreLink.setText(!TextUtils.isEmpty(savedComment) ? savedComment : base);
                break;
        }
    }

    /**
     * Switches the second screen between link mode and comment-input mode using two animator sets.
     * Going to input, the link and header fade out while the stars shrink, then the input fades
     * in. Going back runs the input fade-out with the stars first, then the link fade-in. Each
     * set's start and end listeners set explicit alpha and visibility so cancelled animations
     * still land correctly.
     */
    private void animateTransition(final boolean showFeedbackInput) {
        // Computed once per transition: labels join the input fade only when at least one label is
        // selected.
        final boolean labelsVisible = labelsAdapter != null && labelsAdapter.getSelectedRates() != null && !labelsAdapter.getSelectedRates().isEmpty();

        //input transition animators
        ObjectAnimator tellMoreAlphaIn = createInverseAlphaAnimator(tellMoreHeader, showFeedbackInput);
        ObjectAnimator commentsAlphaIn = createInverseAlphaAnimator(comments, showFeedbackInput);
        ObjectAnimator backAlphaIn = createInverseAlphaAnimator(backIcon, showFeedbackInput);
        ObjectAnimator labelsAlphaIn = createInverseAlphaAnimator(labelsList, showFeedbackInput);

        //link transition animators
        ObjectAnimator commentsAlphaOut = createAlphaAnimator(tellMoreLink, showFeedbackInput);
        ObjectAnimator tellMoreAlphaOut = createAlphaAnimator(secondHeader, showFeedbackInput);
        ObjectAnimator labelsAlphaOut = createAlphaAnimator(labelsList, showFeedbackInput);

        AnimatorSet inputTransition = new AnimatorSet();
        if(labelsVisible) {
            inputTransition.playTogether(tellMoreAlphaIn, commentsAlphaIn, backAlphaIn, labelsAlphaIn);
        } else {
            inputTransition.playTogether(tellMoreAlphaIn, commentsAlphaIn, backAlphaIn);
        }
        inputTransition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                log.debug("CHECK_ANIMATION, I_START, showFeedbackInput = " + showFeedbackInput);
                log.debug("CHECK_ANIMATION, I_START, labels_alpha = " + labelsList.getAlpha());
                // When showing input with selected labels, the labels move under the tell-more
                // header and the comment field under the labels, so the chosen chips appear above
                // the text box.
                if(showFeedbackInput && labelsVisible) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) labelsList.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.tvTellMoreHeader);
                    labelsList.setLayoutParams(layoutParams);

                    layoutParams = (RelativeLayout.LayoutParams) comments.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.rvRateLabels);
                    comments.setLayoutParams(layoutParams);
                }
                tellMoreHeader.setAlpha(showFeedbackInput ? AppConstants.minFraction : AppConstants.maxFraction);
                comments.setAlpha(showFeedbackInput ? AppConstants.minFraction : AppConstants.maxFraction);
                backIcon.setAlpha(showFeedbackInput ? AppConstants.minFraction : AppConstants.maxFraction);

                tellMoreHeader.setVisibility(View.VISIBLE);
                comments.setVisibility(View.VISIBLE);
                backIcon.setVisibility(View.VISIBLE);
                if (labelsVisible) {
                    labelsList.setAlpha(showFeedbackInput ? AppConstants.minFraction : AppConstants.maxFraction);
                    labelsList.setVisibility(View.VISIBLE);
                }
                // Filters the chips to selected ones only when entering input mode; the link set's
                // start listener restores the full list on the way back.
                if(labelsAdapter != null && showFeedbackInput) {
                    labelsAdapter.setShowSelectedOnly(showFeedbackInput);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                onTransitionEnd(showFeedbackInput, labelsVisible);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                onTransitionEnd(showFeedbackInput, labelsVisible);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        AnimatorSet linkTransition = new AnimatorSet();
        linkTransition.playTogether(commentsAlphaOut, tellMoreAlphaOut, labelsAlphaOut);
        linkTransition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                log.debug("CHECK_ANIMATION, L_START, showFeedbackInput = " + showFeedbackInput);
                log.debug("CHECK_ANIMATION, L_START, labels_alpha = " + labelsList.getAlpha());
                // Returning to link mode restores the original layout rules: labels under the
                // second header and comments under the tell-more header.
                if(!showFeedbackInput) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) labelsList.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.tvSecondRateScreenHeader);
                    labelsList.setLayoutParams(layoutParams);

                    layoutParams = (RelativeLayout.LayoutParams) comments.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.tvTellMoreHeader);
                    comments.setLayoutParams(layoutParams);
                }
                tellMoreLink.setAlpha(showFeedbackInput ? AppConstants.maxFraction : AppConstants.minFraction);
                secondHeader.setAlpha(showFeedbackInput ? AppConstants.maxFraction : AppConstants.minFraction);

                tellMoreLink.setVisibility(View.VISIBLE);
                secondHeader.setVisibility(View.VISIBLE);

                // Labels fade in with the link set on the way back, so they must start visible.
                // When entering input, onSecondTransitionEnd hides them before the input set may
                // fade them back in.
                labelsList.setAlpha(showFeedbackInput ? AppConstants.maxFraction : AppConstants.minFraction);
                labelsList.setVisibility(View.VISIBLE);
                if(labelsAdapter != null && !showFeedbackInput) {
                    labelsAdapter.setShowSelectedOnly(showFeedbackInput);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                onSecondTransitionEnd(showFeedbackInput);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                onSecondTransitionEnd(showFeedbackInput);
            }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });

        inputTransition.setDuration(300);
        linkTransition.setDuration(300);

        // Full width is used for five stars. With a width of 250 and rating 3, entering input
        // gives actual 250 and target 250 / 5 * 3 = 150, so the bar shifts right by (250 - 150) /
        // 2 = 50. Returning swaps the values and shifts left by 50.
        AnimatorSet animatedStarsTransition = secondRatingBar.setReadOnlyAnimated(showFeedbackInput);
        int actualWidth = showFeedbackInput ? ratingBarWidth : ratingBarWidth / 5 * secondRatingBar.getRating();
        int targetWidth = showFeedbackInput ? ratingBarWidth / 5 * secondRatingBar.getRating() : ratingBarWidth;
        ObjectAnimator moveStars = ObjectAnimator.ofFloat(secondRatingBar, "x", secondRatingBar.getX(), secondRatingBar.getX() + (actualWidth - targetWidth) / 2.0F);

        AnimatorSet starsTransition = new AnimatorSet();
        starsTransition.playTogether(animatedStarsTransition, moveStars);
        starsTransition.setDuration(300);

        // The order differs by direction so the outgoing elements finish fading before the
        // incoming ones appear, avoiding overlap of link and input.
        if (showFeedbackInput) {
            AnimatorSet headerTransition = new AnimatorSet();
            headerTransition.playTogether(linkTransition, starsTransition);
            AnimatorSet outerSet = new AnimatorSet();
            outerSet.playSequentially(headerTransition, inputTransition);
            outerSet.start();
        } else {
            AnimatorSet headerTransition = new AnimatorSet();
            headerTransition.playTogether(inputTransition, starsTransition);
            AnimatorSet outerSet = new AnimatorSet();
            outerSet.playSequentially(headerTransition, linkTransition);
            outerSet.start();
        }
    }

    /**
     * Fades out (max to min) when input is being shown and fades in when it is being hidden; the
     * inverse animator below does the opposite.
     */
    private ObjectAnimator createAlphaAnimator(View target, boolean showFeedbackInput) {
        return ObjectAnimator.ofFloat(target, "alpha", showFeedbackInput ? AppConstants.maxFraction : AppConstants.minFraction, showFeedbackInput ? AppConstants.minFraction : AppConstants.maxFraction);
    }

    private ObjectAnimator createInverseAlphaAnimator(View target, boolean showFeedbackInput) {
        return ObjectAnimator.ofFloat(target, "alpha", showFeedbackInput ? AppConstants.minFraction : AppConstants.maxFraction, showFeedbackInput ? AppConstants.maxFraction : AppConstants.minFraction);
    }

    /**
     * Pins the input elements' final state after the input set ends or is cancelled. Hidden input
     * elements become INVISIBLE and keep their space, while labels become GONE, but only when they
     * took part in this transition. The keyboard opens only for an empty comment field; otherwise
     * focus alone is requested.
     */
    private void onTransitionEnd(boolean showFeedbackInput, boolean labelsVisible) {
        tellMoreHeader.setAlpha(showFeedbackInput ? AppConstants.maxFraction : AppConstants.minFraction);
        backIcon.setAlpha(showFeedbackInput ? AppConstants.maxFraction : AppConstants.minFraction);
        comments.setAlpha(showFeedbackInput ? AppConstants.maxFraction : AppConstants.minFraction);

        tellMoreHeader.setVisibility(showFeedbackInput ? View.VISIBLE : View.INVISIBLE);
        comments.setVisibility(showFeedbackInput ? View.VISIBLE : View.INVISIBLE);
        backIcon.setVisibility(showFeedbackInput ? View.VISIBLE : View.INVISIBLE);

        if (labelsVisible) {
            log.debug("CHECK_ANIMATION, I_FINISHED, showFeedbackInput = " + showFeedbackInput);
            log.debug("CHECK_ANIMATION, I_FINISHED, labels_alpha = " + labelsList.getAlpha());
            labelsList.setAlpha(showFeedbackInput ? AppConstants.maxFraction : AppConstants.minFraction);
            labelsList.setVisibility(showFeedbackInput ? View.VISIBLE : View.GONE);
        }
        if(showFeedbackInput) {
            if(TextUtils.isEmpty(comments.getText())) {
                comments.requestFocus();
                KeyboardUtils.showKeyboard(comments, activity);
            } else {
                comments.requestFocus();
            }
        }
    }

    /**
     * Pins the link and header final state. Entering input mode, labels become GONE here, before
     * the input set may show them again; returning to link mode, labels end fully visible.
     */
    private void onSecondTransitionEnd(boolean showFeedbackInput) {
        tellMoreLink.setAlpha(showFeedbackInput ? AppConstants.minFraction : AppConstants.maxFraction);
        secondHeader.setAlpha(showFeedbackInput ? AppConstants.minFraction : AppConstants.maxFraction);

        tellMoreLink.setVisibility(showFeedbackInput ? View.INVISIBLE : View.VISIBLE);
        secondHeader.setVisibility(!showFeedbackInput ? View.VISIBLE : View.INVISIBLE);

        log.debug("CHECK_ANIMATION, L_FINISHED, showFeedbackInput = " + showFeedbackInput);
        log.debug("CHECK_ANIMATION, L_FINISHED, labels_alpha = " + labelsList.getAlpha());

        labelsList.setAlpha(showFeedbackInput ? AppConstants.minFraction : AppConstants.maxFraction);
        labelsList.setVisibility(showFeedbackInput ? View.GONE : View.VISIBLE);
    }

    /**
     * Final layout after the step-two slide: second view at 0, first view one slide distance off
     * to the left, and only the second star bar shown.
     */
    private void resetSecondView() {
        secondView.setX(0);
        firstView.setX(-slideDistance);
        secondView.setVisibility(View.VISIBLE);
        firstView.setVisibility(View.INVISIBLE);
        ratingBar.setVisibility(View.INVISIBLE);
        secondRatingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses only while the dialog is showing and its activity is not finishing, so calls after
     * the activity is closing do nothing.
     */
    public void dismissIfShowing() {
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    /**
     * Skipping sends no form data; it only hides the spinner and notifies the listener through
     * onReady. Nothing happens without a listener.
     */
    private void skipFeedback() {
        if (listener != null) {
            progressBar.setVisibility(View.GONE);
            listener.onReady();
        }
    }

    /**
     * Falls back to VIA when params or their feedback section are missing; a present section may
     * still return a null supplier, which the styling helpers treat as the default.
     */
    protected RideSupplier getRideSupplier(){
        return feedbackParams != null && feedbackParams.getFeedbackParams() != null ? feedbackParams.getFeedbackParams().getRideSupplier() : RideSupplier.VIA;
    }

    /**
     * For window-state announcements, speaks one combined string in place of the default: each
     * non-empty of title, subtitle and body, then the submit and close labels, each followed by
     * the divider. With an empty subtitle this reads title, divider, body, divider, submit,
     * divider, close, divider. Other event types use the default handling.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            String toSpeak = "";
            String divider = activity.getResources().getString(R.string.talkback_divider);
            if (!TextUtils.isEmpty(titleText.getText())) {
                toSpeak = toSpeak + titleText.getText();
                toSpeak = toSpeak + divider;
            }
            if (!TextUtils.isEmpty(subTitleText.getText())) {
                toSpeak = toSpeak + subTitleText.getText();
                toSpeak = toSpeak + divider;
            }
            if (!TextUtils.isEmpty(bodyText.getText())) {
                toSpeak = toSpeak + bodyText.getText();
                toSpeak = toSpeak + divider;
            }
            toSpeak = toSpeak + activity.getResources().getString(R.string.submit);
            toSpeak = toSpeak + divider;
            toSpeak = toSpeak + activity.getResources().getString(R.string.button_close);
            toSpeak = toSpeak + divider;
            event.getText().add(toSpeak);
            return true;
        } else {
            return super.dispatchPopulateAccessibilityEvent(event);
        }
    }

    protected void setTippingVisibility(int visibility) {
        this.tippingView.setVisibility(visibility);
    }

    /**
     * Called only when tipping objects exist, so getTippingParams() is non-null here. An empty
     * currency falls back to the default currency resource. A manual tip option, if present, is
     * appended after the listed options.
     */
    protected  void setupTipping() {
        String chartCurrency = TextUtils.isEmpty(feedbackParams.getTippingParams().getCurrency()) ? getContext().getResources().getString(R.string.custom_tip_default_currency) : feedbackParams.getTippingParams().getCurrency();
        tippingView.setTippingCurrency(chartCurrency);
        tippingView.setHeaderText(feedbackParams.getTippingParams().getTitle());
        List<TipOptions> options = feedbackParams.getTippingParams().getTippingObjects();
        if(feedbackParams.getTippingParams().getManualTippingObject() != null) {
            options.add(feedbackParams.getTippingParams().getManualTippingObject());
        }
        tippingView.setTippingOptions(options);
        // Each option tap scrolls to the bottom, shows the option's subtext, logs the tap with
        // ride id and index, and enables submit. Expand and collapse only log analytics.
        tippingView.setTippingListener(new TripPriceListener() {
            @Override
            public void onFareUpdated(@Nullable final Integer selectedIndex, @Nullable final Integer position, @Nullable final TipOptions option) {
                scrollView.fullScroll(View.FOCUS_DOWN);
                tippingView.setSubHeaderText(option.getSubtext());
                AnalyticsEvents.logEvent("tipping_view_option_tap", MParticle.EventType.Other, new HashMap<String, String>() {
                    {
                        put("Ride_id", String.valueOf(rideId));
                        put("selected_index", String.valueOf(selectedIndex));
                        put("value", option.getTitle());
                        put("ride_status", String.valueOf(RideStatus.FINISHED.ordinal()));
                    }
                });
                submitButton.setEnabled(true);
            }

            @Override
            public void onToggled(boolean expanded) {
                AnalyticsEvents.logEvent(expanded ? "tipping_view_expand" : "tipping_view_collapse", MParticle.EventType.Other, new HashMap<String, String>() {
                    {
                        put("Ride_id", String.valueOf(rideId));
                    }
                });
            }
        });
        // A preselected tip selects the server's chosen index; otherwise any selection is cleared,
        // so submit reports no tip until the rider picks one.
        if(feedbackParams.getTippingParams().isPreSelected()) {
            tippingView.setSelectedItemPosition(feedbackParams.getTippingParams().getChosenIndex());
        } else {
            tippingView.clearOptionSelection();
        }
        AnalyticsEvents.logEvent("tipping_view_impression", MParticle.EventType.Other, new HashMap<String, String>() {
            {
                put("ride_status", String.valueOf(RideStatus.FINISHED.ordinal()));
                put("expanded", tippingView.isExpanded()?"True":"False");
                put("Ride_id", String.valueOf(rideId));
                put("ride_phase", "feedback_screen");
                put("default_tip_index", String.valueOf(feedbackParams.getTippingParams().getChosenIndex()));
                // The displayed-options entry is added only when the tipping list is non-empty and
                // holds each option's title in list order.
                if(!feedbackParams.getTippingParams().getTippingObjects().isEmpty()) {
                    List<String> stringList = new ArrayList<>();
                    for (TipOptions option : feedbackParams.getTippingParams().getTippingObjects()) {
                        stringList.add(option.getTitle());
                    }
                    put("displayed_options", String.valueOf(stringList));
                }
            }
        });
        // The driver photo is loaded and shown only when a URL is present; otherwise its image is
        // hidden.
        if(!TextUtils.isEmpty(feedbackParams.getTippingParams().getDriverPhotoUrl())) {
            tippingView.loadDriverPhoto(feedbackParams.getTippingParams().getDriverPhotoUrl());
            tippingView.setDriverImageVisibility(View.VISIBLE);
        } else {
            tippingView.setDriverImageVisibility(View.GONE);
        }
        // Starts in the disabled look; the first positive first-screen rating swaps in the
        // supplier's active icon and colour.
        tippingView.setExpandIcon(R.drawable.ic_expand_tipping_disabled);
        tippingView.setHeaderTextColor(R.color.rate_ride_subinfo_text_color);
    }

    /**
     * Converts the tipping currency through CurrencyHelper and falls back to "USD" when params or
     * tipping params are missing.
     */
    private String getTippingCurrency() {
        return feedbackParams != null && feedbackParams.getTippingParams() != null ? CurrencyHelper.getCurrencyCode(feedbackParams.getTippingParams().getCurrency()) : "USD";
    }

    /**
     * Back asks for confirmation instead of dismissing: "yes" finishes the whole activity, and
     * "no" has no listener and leaves the dialog as it is.
     */
    @Override
    public void onBackPressed() {
        if (activity != null) {
            AlertDialogs.showTitledDialog(activity, activity.getString(R.string.wish_to_exit_review), activity.getString(R.string.yes), (dialog, which) -> activity.finish(), activity.getString(R.string.no), null, true);
        }
    }

    /**
     * Overridable layout id used by onCreate.
     */
    public int getLayoutResId() {
        return R.layout.rate_your_ride_layout;
    }
}
