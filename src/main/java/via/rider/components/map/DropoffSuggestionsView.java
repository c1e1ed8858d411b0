/*
 * Shows a horizontally scrolling strip of drop-off suggestions with left and right arrow overlays.
 * The strip slides in from the left with a fade, and slides back out to the left the same way.
 * initViews wires a custom layout manager and a scroll listener that both call updateArrows, but
 * only while the shared inTransition flag is false, so arrow state stays frozen during the enter
 * and exit animations. animateEnter clears the flag when its animation ends or is cancelled.
 * hideWithAnimation sets the flag and scrolls to the last item, then animateExit slides the list
 * out and finishes through hideWithoutAnimation. Visibility changes post UpdateMapPaddingsEvent so
 * the map padding can follow the strip.
 */
package via.rider.components.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.DropoffSuggestionAdapter;
import via.rider.components.DropoffSuggestionLayoutManager;
import via.rider.eventbus.event.SuggestionsHiddenEvent;
import via.rider.eventbus.event.UpdateMapPaddingsEvent;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class DropoffSuggestionsView extends BaseCustomView
{
    private static final ViaLogger logger = ViaLogger.forClass(DropoffSuggestionsView.class);

    /**
     * Notified once the enter animation either ends or is cancelled, so callers can continue in
     * both cases.
     */
    public static interface AnimationCallback
    {
        void onAnimationDone();
    }

    /**
     * Default display size in pixels, captured in initViews; getViewHeight measures the list
     * against these values instead of the view's laid-out size.
     */
    protected int screenWidth;
    protected int screenHeight;

    private DropoffSuggestionLayoutManager layoutManager;
    private DropoffSuggestionAdapter       adapter;
    private View                           leftArrow;
    private View                           rightArrow;
    private RecyclerView                   suggestionsList;

    /**
     * Starts true so that layout and scroll passes don't touch the arrows until the first enter
     * animation completes or is cancelled; it is set again when an exit or enter begins.
     */
    private boolean inTransition = true;

    public DropoffSuggestionsView(Context context)
    {
        super(context);
    }

    public DropoffSuggestionsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DropoffSuggestionsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public DropoffSuggestionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        // Reads the full default display size once, for later use by getViewHeight.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        suggestionsList = (RecyclerView) findViewById(R.id.dropoffSuggestions);
        leftArrow = findViewById(R.id.llLeftArrowDropoff);
        rightArrow = findViewById(R.id.llRightArrowDropoff);

        // The anonymous subclass adds an on/off switch for horizontal scrolling and refreshes the
        // arrows after each layout pass. Horizontal scrolling is allowed only when both the base
        // class and the local flag allow it, which is how disableClicks blocks swipes.
        layoutManager = new DropoffSuggestionLayoutManager(getContext()) {
            private boolean horizontalScrollEnabled = true;

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
            {
                super.onLayoutChildren(recycler, state);

                // Skipped while animating, so arrow visibility is not recomputed from
                // mid-animation positions.
                if(!inTransition)
                {
                    updateArrows();
                }
            }

            @Override
            public void setHorizontalScrollEnabled(boolean enabled)
            {
                horizontalScrollEnabled = enabled;
            }

            @Override
            public boolean canScrollHorizontally()
            {
                return super.canScrollHorizontally() && horizontalScrollEnabled;
            }
        };

        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        suggestionsList.setLayoutManager(layoutManager);

        suggestionsList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                if(!inTransition)
                {
                    updateArrows();
                }
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The left arrow scrolls smoothly back to the first suggestion.
                suggestionsList.smoothScrollToPosition(0);
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without an adapter there is no item count, so there is no last position to
                // scroll to.
                if(adapter == null)
                {
                    return;
                }

                suggestionsList.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        });
    }

    /**
     * Shows each arrow only when at least two items lie fully beyond that edge. With 10 items, a
     * first fully visible index of 2 shows the left arrow (2 > 1), and a last fully visible index
     * of 7 shows the right arrow (7 < 8); indices 1 and 8 hide them. If no item is fully visible,
     * the first index is -1, which hides the left arrow. A list that is gone hides both arrows.
     */
    public void updateArrows()
    {
        if(suggestionsList.getVisibility() == GONE)
        {
            hideArrows();
            return;
        }

        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastIndex  = layoutManager.findLastCompletelyVisibleItemPosition();

        leftArrow.setVisibility(firstIndex > 1 ? VISIBLE : GONE);
        rightArrow.setVisibility(adapter != null && lastIndex < adapter.getItemCount() - 2 ? VISIBLE : GONE);
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.dropoff_suggestions_view;
    }

    /**
     * Attaches the adapter and forces a full rebind. The argument must be non-null, because
     * notifyDataSetChanged is called on it directly.
     */
    public void setDropoffSuggestionsAdapter(DropoffSuggestionAdapter dropoffSuggestionsAdapter)
    {
        adapter = dropoffSuggestionsAdapter;

        suggestionsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Changes only the list, not the arrows, and posts a padding update because the strip's
     * footprint on the map changes.
     */
    public void setSuggestionsVisibility(int visibility)
    {
        suggestionsList.setVisibility(visibility);

        ViaRiderApplication.getInstance().getEventBus().post(new UpdateMapPaddingsEvent());
    }

    public boolean isSuggestionsVisible()
    {
        return suggestionsList.getVisibility() == VISIBLE;
    }

    /**
     * Sizes the list and both arrow areas from a freshly inflated, unattached item, then picks the
     * initial arrows from the total width. Example: with items 120 px wide on a 400 px screen, 3
     * items need 360 px and fit, so both arrows hide; 4 items need 480 px, so only the right arrow
     * shows. It then jumps without animation to the last item, so the delayed scroll to item 0 in
     * animateEnter carries the strip across all items.
     */
    public void updateForItemCount(int itemCount)
    {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.dropoff_suggestion_item, null);
        // Unconstrained measure to get the item's natural height
        item.measure(0, 0);
        int height = item.getMeasuredHeight();
        int width  = getContext().getResources().getDimensionPixelSize(R.dimen.dropoff_suggestion_item_width);
        ViewGroup.LayoutParams params = suggestionsList.getLayoutParams();
        // The list is made exactly one item tall.
        params.height = height;

        int shadowSize = getContext().getResources().getDimensionPixelSize(R.dimen.dropoff_suggestion_shadow_width);
        View leftArrowArea = leftArrow.findViewById(R.id.llArrowArea);
        // The arrow areas are shorter than the list by the shadow width; for example, a 180 px
        // item with a 12 px shadow gives 168 px arrow areas.
        height -= shadowSize;
        leftArrowArea.getLayoutParams().height = height;
        View rightArrowArea = rightArrow.findViewById(R.id.llArrowArea);
        rightArrowArea.getLayoutParams().height = height;

        if(width * itemCount <= getContext().getResources().getDisplayMetrics().widthPixels)
        {
            leftArrow.setVisibility(GONE);
            rightArrow.setVisibility(GONE);
        }
        else
        {
            leftArrow.setVisibility(GONE);
            rightArrow.setVisibility(VISIBLE);
        }

        suggestionsList.scrollToPosition(itemCount - 1);

        ViaRiderApplication.getInstance().getEventBus().post(new UpdateMapPaddingsEvent());
    }

    /**
     * Makes the list visible at alpha 0, one screen width to the left, then slides it to x 0 while
     * fading it in over 500 ms. A smooth scroll to item 0 starts 300 ms in, so the strip scrolls
     * while it is still sliding. Arrows resume updating, and the map padding is refreshed, only
     * when the slide ends.
     */
    public void animateEnter(final AnimationCallback callback)
    {
        logger.debug("1CLICK_STEP2, Animate enter");
        inTransition = true;

        // The Handler binds to the calling thread's looper, so this method has to run on a thread
        // that has one.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                suggestionsList.smoothScrollToPosition(0);
            }
        }, 300);

        suggestionsList.setVisibility(VISIBLE);
        suggestionsList.setAlpha(0.f);
        suggestionsList.setX(-getResources().getDisplayMetrics().widthPixels);
        suggestionsList.animate()
            .alpha(1.f)
            .x(0)
            .setDuration(500)
            .setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    logger.debug("1CLICK_STEP2, Enter, End animation");
                    inTransition = false;

                    suggestionsList.setVisibility(VISIBLE);

                    updateArrows();

                    ViaRiderApplication.getInstance().getEventBus().post(new UpdateMapPaddingsEvent());

                    if(callback != null)
                    {
                        callback.onAnimationDone();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    // On cancel the flag is cleared and the callback still fires, but the arrows
                    // and map padding are not refreshed here.
                    super.onAnimationCancel(animation);

                    inTransition = false;
                    logger.debug("1CLICK_STEP2, Cancel animation");
                    if(callback != null)
                    {
                        callback.onAnimationDone();
                    }
                }
            })
            .start();
    }

    public void hideArrows()
    {
        leftArrow.setVisibility(GONE);
        rightArrow.setVisibility(GONE);
    }

    /**
     * Cancelling first means a running enter or exit animation receives onAnimationCancel, which
     * clears inTransition, before the list is hidden.
     */
    public void hideWithoutAnimation()
    {
        hideArrows();

        logger.debug("1CLICK_STEP2, Hide suggestions without animation");
        suggestionsList.animate().cancel();
        suggestionsList.setVisibility(GONE);

        ViaRiderApplication.getInstance().getEventBus().post(new UpdateMapPaddingsEvent());
    }

    /**
     * Hides the arrows immediately and starts the enter animation 160 ms later, with no callback.
     */
    public void showAfterDelay()
    {
        hideArrows();

        UiHelper.runOnMainThreadDelayed(() -> {
            animateEnter(null);
        }, 160);
    }

    /**
     * When there are no items, hides immediately, posts SuggestionsHiddenEvent at once and returns
     * false. Otherwise it returns true, and the hidden event follows only when the exit animation
     * ends. The list first smooth-scrolls to its last item, and the slide-out starts 200 ms later.
     */
    public boolean hideWithAnimation()
    {
        if(adapter == null || adapter.getItemCount() <= 0)
        {
            hideWithoutAnimation();
            ViaRiderApplication.getInstance().getEventBus().post(new SuggestionsHiddenEvent());
            return false;
        }

        inTransition = true;

        hideArrows();

        logger.debug("1CLICK_STEP2, Hide suggestions with animation");
        suggestionsList.animate().cancel();
        suggestionsList.smoothScrollToPosition(adapter.getItemCount() - 1);

        new Handler().postDelayed(
            () -> animateExit(),
            200
        );

        return true;
    }

    /**
     * Resets alpha and x before animating, so the slide always starts fully visible at x 0, even
     * after an enter animation was cancelled midway. If this animation is cancelled, only the flag
     * is cleared: the list stays visible and no hidden event is posted.
     */
    private void animateExit()
    {
        suggestionsList.setAlpha(1.f);
        suggestionsList.setX(0);
        suggestionsList.animate()
            .alpha(0.f)
            .x(-getResources().getDisplayMetrics().widthPixels)
            .setDuration(500)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    logger.debug("1CLICK_STEP2, Exit, End animation");
                    hideWithoutAnimation();

                    ViaRiderApplication.getInstance().getEventBus().post(new SuggestionsHiddenEvent());

                    inTransition = false;
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    super.onAnimationCancel(animation);

                    inTransition = false;
                }
            })
            .start();
    }

    /**
     * Undoes disableClicks. Both methods call the adapter directly, so they need one set through
     * setDropoffSuggestionsAdapter first.
     */
    public void enableClicks()
    {
        suggestionsList.setClickable(true);
        layoutManager.setHorizontalScrollEnabled(true);
        leftArrow.setClickable(true);
        rightArrow.setClickable(true);
        adapter.setItemsClickable(true);
    }

    public void disableClicks()
    {
        suggestionsList.setClickable(false);
        layoutManager.setHorizontalScrollEnabled(false);
        leftArrow.setClickable(false);
        rightArrow.setClickable(false);
        adapter.setItemsClickable(false);
    }

    /**
     * Measures the list at exactly the screen width and at most the screen height, so the height
     * is available without waiting for a layout pass. The call overwrites the list's current
     * measured size.
     */
    public int getViewHeight()
    {
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST);
        suggestionsList.measure(widthMeasureSpec, heightMeasureSpec);
        return suggestionsList.getMeasuredHeight();
    }
}
