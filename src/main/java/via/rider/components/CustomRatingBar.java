/*
 * Five-star rating widget whose stars are image views inflated from a layout. The current rating
 * (0 to 5) decides which stars show the selected drawable, and a supplier type picks between two
 * drawable sets. Taps go through one shared click listener to setRate, which redraws through
 * updateStars and then notifies the listener. When read-only, taps are ignored and unselected
 * stars are hidden rather than shown empty. setReadOnlyAnimated instead builds an AnimatorSet that
 * fades the unfilled stars and returns it unstarted, so the caller must start it.
 */
package via.rider.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.frontend.dto.RideSupplier;
import via.rider.resources.ComponentStyleables;

public class CustomRatingBar extends LinearLayout {

    private ImageView rateOne;
    private ImageView rateTwo;
    private ImageView rateThree;
    private ImageView rateFour;
    private ImageView rateFive;

    /**
     * Number of filled stars; updateStars and createStarAnimations both assign it, and values
     * outside 0 to 5 are stored but change no star.
     */
    private int rating = 0;
    /**
     * A value of 1 selects the shared-taxi drawables; every other value selects the default set.
     */
    private int supplierType = 0;

    private RatingChangeListener listener;
    /**
     * When true, clicks are ignored, resetStar hides unselected stars, and the star alpha
     * animations run toward the minimum fraction.
     */
    private boolean readOnly = false;

    public interface RatingChangeListener {

        /**
         * Called only from setRate, after the stars are redrawn, with the new rating; updateStars,
         * setRideSupplier and setReadOnlyAnimated do not trigger it.
         */
        void onRatingChanged(int rating);
    }

    /**
     * Instantiates a new rating bar.
     */
    public CustomRatingBar(Context context) {

        super(context);
        initAttributes(null);
    }

    /**
     * Instantiates a new rating bar.
     */
    public CustomRatingBar(Context context, AttributeSet attrs) {

        super(context, attrs);
        initAttributes(attrs);
    }

    /**
     * Instantiates a new rating bar.
     */
    public CustomRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    /**
     * Sets the on value change listener.
     *
     * @param listener the new on value change listener
     */
    public void setOnRatingChangeListener(RatingChangeListener listener) {

        this.listener = listener;
    }

    /**
     * Inits the attributes.
     *
     * @param attrs the attrs
     */
    private void initAttributes(AttributeSet attrs) {

        // Attribute index 2 is the supplier type, 0 the read-only flag and 1 the initial rating.
        // The rating is only stored here, so the stars keep their layout drawables until
        // updateStars or createStarAnimations redraws them.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, ComponentStyleables.CustomRatingBar);
            supplierType = ta.getInteger(2, 0);
            readOnly = ta.getBoolean(0, false);
            rating = ta.getInteger(1, 0);
            ta.recycle();
        }

        // clickListener is a field initializer, which runs right after the superclass constructor
        // returns, so it is already set when this method attaches it to the five stars.
        inflate(getContext(), R.layout.custom_rating_bar, this);
        rateOne = findViewById(R.id.ivRateOne);
        rateTwo = findViewById(R.id.ivRateTwo);
        rateThree = findViewById(R.id.ivRateThree);
        rateFour = findViewById(R.id.ivRateFour);
        rateFive = findViewById(R.id.ivRateFive);
        rateOne.setOnClickListener(clickListener);
        rateTwo.setOnClickListener(clickListener);
        rateThree.setOnClickListener(clickListener);
        rateFour.setOnClickListener(clickListener);
        rateFive.setOnClickListener(clickListener);
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public int getRating() {

        return rating;
    }

    /**
     * Sets the read only state and builds the matching star animation.
     *
     * @return the animation for the current rating
     */
    public AnimatorSet setReadOnlyAnimated(boolean readOnly) {
        // Only stores the flag and builds animators. The returned set must be started by the
        // caller, and a rating of 5 yields a set with no child animations.
        this.readOnly = readOnly;
        return createStarAnimations(rating);
    }

    /**
     * Sets the value.
     *
     * @param rating the new value
     */
    public void setRate(int rating) {

        // Equal values are ignored, so the listener never fires for a repeat tap on the same star.
        // Example: with rating 2, tapping the fourth star calls setRate(4), which fills stars one
        // to four and reports 4.
        if (this.rating != rating) {
            updateStars(rating);
            if (listener != null) {
                listener.onRatingChanged(this.rating);
            }
        }
    }

    /**
     * Updates the stars based on the rating provided.
     *
     * @param rating the new rating
     */
    private void updateStars(int rating) {
        @DrawableRes
        int selectedStarDrawable = getSelectedStarDrawable(supplierType);

        this.rating = rating;

        // Each case fills the first stars up to the rating and resets the rest. Any rating outside
        // 0 to 5 falls to default and leaves every star as it was, even though the field was
        // already updated.
        switch (rating) {
            case 0:
                resetStar(rateOne);
                resetStar(rateTwo);
                resetStar(rateThree);
                resetStar(rateFour);
                resetStar(rateFive);
                break;
            case 1:
                fillStar(rateOne, selectedStarDrawable);
                resetStar(rateTwo);
                resetStar(rateThree);
                resetStar(rateFour);
                resetStar(rateFive);
                break;
            case 2:
                fillStar(rateOne, selectedStarDrawable);
                fillStar(rateTwo, selectedStarDrawable);
                resetStar(rateThree);
                resetStar(rateFour);
                resetStar(rateFive);
                break;
            case 3:
                fillStar(rateOne, selectedStarDrawable);
                fillStar(rateTwo, selectedStarDrawable);
                fillStar(rateThree, selectedStarDrawable);
                resetStar(rateFour);
                resetStar(rateFive);
                break;
            case 4:
                fillStar(rateOne, selectedStarDrawable);
                fillStar(rateTwo, selectedStarDrawable);
                fillStar(rateThree, selectedStarDrawable);
                fillStar(rateFour, selectedStarDrawable);
                resetStar(rateFive);
                break;
            case 5:
                fillStar(rateOne, selectedStarDrawable);
                fillStar(rateTwo, selectedStarDrawable);
                fillStar(rateThree, selectedStarDrawable);
                fillStar(rateFour, selectedStarDrawable);
                fillStar(rateFive, selectedStarDrawable);
                break;
            default:
                break;
        }
    }

    /**
     * Resets a star to the unselected state.
     *
     * @param star the star to reset
     */
    private void resetStar(ImageView star) {
        star.setImageResource(getUnselectedStarDrawable(supplierType));
        // In read-only mode unselected stars are removed from layout, so a rating of 3 shows only
        // three stars.
        star.setVisibility(readOnly ? GONE : VISIBLE);
    }

    /**
     * Fills a star with the given drawable.
     *
     * @param star the star to fill
     */
    private void fillStar(ImageView star, @DrawableRes int drawableId) {
        star.setImageResource(drawableId);
        // Filled stars are always made visible, undoing any GONE set earlier by resetStar.
        star.setVisibility(VISIBLE);
    }

    /**
     * Create a star animator
     *
     * @param star the star to animate
     * @return the new animator
     */
    private ObjectAnimator createStarAnimator(final ImageView star) {
        // Animates alpha from maxFraction to minFraction when read-only, or the reverse otherwise;
        // both bounds are boxed numbers converted with floatValue.
        ObjectAnimator animator = ObjectAnimator.ofFloat(star,
                "alpha",
                (readOnly ? AppConstants.maxFraction : AppConstants.minFraction).floatValue(),
                (readOnly ? AppConstants.minFraction : AppConstants.maxFraction).floatValue());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Switching to the unselected drawable at start means a star that was filled shows
                // the empty image while it fades.
                star.setImageResource(getUnselectedStarDrawable(supplierType));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // readOnly is read when the animation ends, not when the animator was built, so
                // the final alpha follows the flag at that moment. Cancel applies the same value,
                // so a star never stays at a partial alpha.
                star.setAlpha((readOnly ? AppConstants.minFraction : AppConstants.maxFraction).floatValue());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                star.setAlpha((readOnly ? AppConstants.minFraction : AppConstants.maxFraction).floatValue());
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animator;
    }

    /**
     * Builds the star animations for the rating provided.
     *
     * @param rating the new rating
     */
    private AnimatorSet createStarAnimations(int rating) {
        @DrawableRes
        int selectedStarDrawable = getSelectedStarDrawable(supplierType);

        // Unlike updateStars, this path never changes the unfilled stars' visibility; they are
        // only animated, and each animator swaps in the unselected drawable when it starts.
        this.rating = rating;

        AnimatorSet animatorSet = new AnimatorSet();
        // The 500 ms duration is applied to every child animator, and all of them are played at
        // the same time.
        animatorSet.setDuration(500);
        switch (rating) {
            case 0:
                animatorSet.playTogether(
                        createStarAnimator(rateOne),
                        createStarAnimator(rateTwo),
                        createStarAnimator(rateThree),
                        createStarAnimator(rateFour),
                        createStarAnimator(rateFive));
                break;
            case 1:
                fillStar(rateOne, selectedStarDrawable);
                animatorSet.playTogether(
                        createStarAnimator(rateTwo),
                        createStarAnimator(rateThree),
                        createStarAnimator(rateFour),
                        createStarAnimator(rateFive));
                break;
            case 2:
                fillStar(rateOne, selectedStarDrawable);
                fillStar(rateTwo, selectedStarDrawable);
                animatorSet.playTogether(
                        createStarAnimator(rateThree),
                        createStarAnimator(rateFour),
                        createStarAnimator(rateFive));
                break;
            case 3:
                fillStar(rateOne, selectedStarDrawable);
                fillStar(rateTwo, selectedStarDrawable);
                fillStar(rateThree, selectedStarDrawable);
                animatorSet.playTogether(
                        createStarAnimator(rateFour),
                        createStarAnimator(rateFive));
                break;
            case 4:
                fillStar(rateOne, selectedStarDrawable);
                fillStar(rateTwo, selectedStarDrawable);
                fillStar(rateThree, selectedStarDrawable);
                fillStar(rateFour, selectedStarDrawable);
                animatorSet.playTogether(createStarAnimator(rateFive));
                break;
            case 5:
                fillStar(rateOne, selectedStarDrawable);
                fillStar(rateTwo, selectedStarDrawable);
                fillStar(rateThree, selectedStarDrawable);
                fillStar(rateFour, selectedStarDrawable);
                fillStar(rateFive, selectedStarDrawable);
                break;
            default:
                break;
        }
        return animatorSet;
    }

    /**
     * Called when the user clicks on one of the stars.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // If this isn't a readonly rating bar
            if (!readOnly) {
                // Each star id maps to its position, so tapping the n-th star sets the rating to
                // n; tapping can never bring the rating back to 0.
                switch (v.getId()) {
                    case R.id.ivRateOne:
                        setRate(1);
                        break;
                    case R.id.ivRateTwo:
                        setRate(2);
                        break;
                    case R.id.ivRateThree:
                        setRate(3);
                        break;
                    case R.id.ivRateFour:
                        setRate(4);
                        break;
                    case R.id.ivRateFive:
                        setRate(5);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Sets the ride supplier.
     *
     * @param rideSupplier the new ride supplier
     */
    public void setRideSupplier(RideSupplier rideSupplier) {

        // Any supplier other than SHARED_TAXI, including null, selects the default drawables.
        if (rideSupplier == RideSupplier.SHARED_TAXI) {
            supplierType = 1;
        } else {
            supplierType = 0;
        }

        // Redraws with the current rating so the shown stars pick up the new drawable set; the
        // listener is not notified.
        updateStars(getRating());
    }

    /**
     * Gets the selected star drawable to use based on the supplier type.
     *
     * @param supplierType the supplier type to use to look up a drawable
     * @return the drawable resource id
     */
    @DrawableRes
    protected int getSelectedStarDrawable(int supplierType) {
        // Being protected, this method can be overridden by a subclass; resetStar, fillStar and
        // the animators all look up drawables through these two methods.
        return supplierType == 1
                ? R.drawable.ic_feedback_star_selected_st
                : R.drawable.ic_feedback_star_selected;
    }

    /**
     * Gets the unselected star drawable to use based on the supplier type.
     *
     * @param supplierType the supplier type to use to look up a drawable
     * @return the drawable resource id
     */
    @DrawableRes
    protected int getUnselectedStarDrawable(int supplierType) {
        return supplierType == 1
                ? R.drawable.ic_feedback_star_unselected_st
                : R.drawable.ic_feedback_star_unselected;
    }
}
