/*
 * Tracks the wheel as one pixel offset, scrollOffset, where item i sits in the middle at i *
 * itemHeight. Every path (drag, fling, tap or a move from code) changes that offset, and
 * currentPosition is derived from it by rounding. Drags move the offset directly, while flings and
 * short settle animations are run by an OverScroller. computeScroll applies the scroller on each
 * frame and, once it finishes, calls settle, which either starts one more correcting scroll or
 * reports the position the wheel rests on. Subclasses fill the wheel through loadItems and
 * setAdapter and supply the texts for dates.
 */
package via.rider.components.timepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import singapore.lta.R;

import via.rider.util.ViaLogger;

/**
 * A vertical wheel of texts: the item in the middle is the selected one. It scrolls by dragging
 * and flinging, always comes to rest on an item, and a tap on an item above or below the middle
 * scrolls to it.
 * <p>
 * Subclasses hear {@link #onItemScrolled} each time another item reaches the middle while the
 * wheel moves, and {@link #onItemSelected} once the wheel has come to rest on an item after the
 * user moved it. {@link #setSelectedItemPosition} moves the wheel without either callback.
 */
public abstract class WheelPicker extends View {

    private static final ViaLogger LOG = ViaLogger.forClass(WheelPicker.class);

    /** Blank items that pad each end of the wheel, so the first and last real items can reach the middle. */
    private static final int EMPTY_ITEMS_COUNT = 10;
    /** Items visible at once; the middle one is the selected one. */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * The length of both settle animations and tap-to-item scrolls.
     */
    private static final int SETTLE_DURATION_MS = 250;

    /** The texts shown on the wheel. */
    protected WheelAdapter currentAdapter = new WheelAdapter();

    /**
     * Stands for "now" in time slots: a start of epoch 0 is shown with the "now" text.
     */
    protected final Date nowDate = new Date(0);

    private boolean showNow;
    private PickerInitListener pickerInitListener;
    /**
     * The running loadItems subscription. It is disposed when a newer load starts, on reset and on
     * detach.
     */
    private Disposable loading;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;
    private final float selectedTextSize;
    private final int textColor;
    private final int selectedTextColor;
    private final int itemHeight;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Obtained on the first touch and recycled on up or cancel.
     */
    private VelocityTracker velocityTracker;
    /**
     * The y of the touch down, used to tell a tap from a drag.
     */
    private float downY;
    /**
     * The y of the last applied move; each move scrolls by the difference from it.
     */
    private float lastTouchY;
    private boolean dragging;
    /** A fling or a settle animation is running; when it ends the wheel settles and reports the selection. */
    private boolean animating;

    /** Distance scrolled from item 0 being in the middle, in pixels. */
    private float scrollOffset;
    /**
     * Always clamped to the adapter's range, and 0 when the adapter is empty.
     */
    private int currentPosition;

    public WheelPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Sizes are converted from sp, so they follow the user's font scale.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        selectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        // For example, 18 sp at a density of 2 gives 36 px, and 36 × 2.2 gives an item height of
        // 79 px.
        itemHeight = (int) (selectedTextSize * 2.2f);
        textColor = 0xFF9B9B9B;
        selectedTextColor = ContextCompat.getColor(context, R.color.colorPrimary);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(0xFFDDDDDD);
        dividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Being clickable lets a tap end in performClick, and being focusable lets the view take
        // focus.
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Called once the wheel has come to rest on an item after the user moved it.
     */
    protected abstract void onItemSelected(int position, String item);

    /**
     * Called each time another item reaches the middle while the wheel moves.
     */
    protected abstract void onItemScrolled(int position, String item);

    /**
     * The position the wheel shows before the user picks anything.
     */
    public abstract int getDefaultItemPosition();

    /**
     * The text the wheel shows for a date.
     */
    protected abstract String formatDate(Date date);

    /**
     * The text shown for the current day or time ("today" / "now").
     */
    protected abstract String getCurrentTimeText();

    public void setAdapter(WheelAdapter adapter) {
        // Null becomes an empty adapter, so the rest of the class never checks for null.
        currentAdapter = adapter != null ? adapter : new WheelAdapter();
        stopScroll();
        // stopScroll lands on an item by the old offset, then this clamps to the new count;
        // position 12 with a 5-item adapter becomes 4.
        setSelectedItemPosition(currentPosition);
        // The measured width depends on the widest text, so the layout has to run again.
        requestLayout();
    }

    /**
     * Moves the wheel to the position at once, without reporting it.
     */
    public void setSelectedItemPosition(int position) {
        // Cancelling the animation keeps computeScroll from later calling settle and reporting a
        // selection.
        scroller.forceFinished(true);
        animating = false;
        currentPosition = clampPosition(position);
        // For example, position 3 with 79 px items puts the offset at 237.
        scrollOffset = currentPosition * itemHeight;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return currentPosition;
    }

    public boolean isShowNow() {
        return showNow;
    }

    /**
     * Whether the current day or time is shown with the "today" / "now" text.
     */
    public void setShowNow(boolean showNow) {
        this.showNow = showNow;
    }

    public void setPickerInitializationFinishedListener(PickerInitListener listener) {
        this.pickerInitListener = listener;
    }

    /**
     * @return the position of the item showing the date, or -1 when no item shows it
     */
    public int findItemPosition(Date date) {
        // Matching is by formatted text, so two dates with the same text both give the first
        // position.
        return date == null ? -1 : currentAdapter.indexOf(formatDate(date));
    }

    /**
     * The blank items that pad each end of the wheel.
     */
    protected List<String> getEmptyItems() {
        // Ten copies of the same blank string.
        String empty = getResources().getString(R.string.scheduler_empty_item);
        List<String> items = new ArrayList<>(EMPTY_ITEMS_COUNT);
        for (int i = 0; i < EMPTY_ITEMS_COUNT; i++) {
            items.add(empty);
        }
        return items;
    }

    protected Locale getCurrentLocale() {
        Locale locale = getResources().getConfiguration().locale;
        // Falls back to the default locale when the configuration has none.
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Collects the items, hands them to {@code onLoaded} and then tells the
     * {@link PickerInitListener} that the wheel is ready. A newer load replaces one still running.
     */
    protected <T> void loadItems(Observable<T> items, final Consumer<List<T>> onLoaded) {
        // Disposing the older load first keeps its result from arriving after a newer one.
        if (loading != null) {
            loading.dispose();
        }
        // toList emits only once the source completes, so a source that never completes never
        // calls onLoaded. An error is only logged, and the listener is not told.
        loading = items.toList().subscribe(list -> {
            onLoaded.accept(list);
            if (pickerInitListener != null) {
                pickerInitListener.onPickerInitialized();
            }
        }, error -> LOG.errorWithThrowable("WheelPicker: loading items failed", error));
    }

    /**
     * Stops a running fling and puts the nearest item in the middle, without reporting it.
     */
    public void stopScroll() {
        scroller.forceFinished(true);
        animating = false;
        // For example, an offset of 200 with 79 px items gives 2.53, which rounds to item 3 at
        // offset 237.
        currentPosition = clampPosition(Math.round(scrollOffset / itemHeight));
        scrollOffset = currentPosition * itemHeight;
        invalidate();
    }

    /**
     * Called before the current item is used on a touch: the wheel stops on the item in the middle.
     */
    protected void prepareForTouch() {
        // Stopping first gives the caller a still position on an item to read.
        stopScroll();
    }

    /**
     * Stops the wheel and drops a load still running.
     */
    public void reset() {
        // Disposing means neither onLoaded nor the init listener is called for that load.
        if (loading != null) {
            loading.dispose();
            loading = null;
        }
        stopScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing here keeps a late result from reaching a detached view.
        if (loading != null) {
            loading.dispose();
            loading = null;
        }
        super.onDetachedFromWindow();
    }

    private int clampPosition(int position) {
        int count = currentAdapter.getCount();
        // An empty adapter always yields 0.
        if (count == 0) {
            return 0;
        }
        return Math.max(0, Math.min(count - 1, position));
    }

    private int maxOffset() {
        // For example, 25 items of 79 px give 1896; with no items it is 0.
        return Math.max(0, (currentAdapter.getCount() - 1) * itemHeight);
    }

    private void scrollByOffset(float dy) {
        // The offset is clamped, so a drag stops at either end with no overscroll.
        scrollOffset = Math.max(0, Math.min(maxOffset(), scrollOffset + dy));
        updateCurrentPosition();
        invalidate();
    }

    private void updateCurrentPosition() {
        int position = clampPosition(Math.round(scrollOffset / itemHeight));
        // Fires only when the rounded position changes, and never while the adapter is empty.
        if (position != currentPosition && currentAdapter.getCount() > 0) {
            currentPosition = position;
            onItemScrolled(position, currentAdapter.getItem(position));
        }
    }

    /**
     * Animates the wheel onto the nearest item; once there, reports the selection.
     */
    private void settle() {
        int target = clampPosition(Math.round(scrollOffset / itemHeight)) * itemHeight;
        int start = Math.round(scrollOffset);
        // After a fling ends between items, a short scroll is started. When it finishes,
        // computeScroll calls settle again, the positions now match, and the else branch reports
        // the selection.
        if (start != target) {
            scroller.startScroll(0, start, 0, target - start, SETTLE_DURATION_MS);
            animating = true;
            postInvalidateOnAnimation();
        } else {
            scrollOffset = target;
            animating = false;
            invalidate();
            // The selection is reported even when it is the same item as before.
            if (currentAdapter.getCount() > 0) {
                currentPosition = clampPosition(Math.round(scrollOffset / itemHeight));
                onItemSelected(currentPosition, currentAdapter.getItem(currentPosition));
            }
        }
    }

    private void smoothScrollToPosition(int position) {
        int target = clampPosition(position) * itemHeight;
        int start = Math.round(scrollOffset);
        // Cancelling first makes the new scroll start from where the wheel is now.
        scroller.forceFinished(true);
        scroller.startScroll(0, start, 0, target - start, SETTLE_DURATION_MS);
        animating = true;
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // True while the scroller still has frames to give.
        if (scroller.computeScrollOffset()) {
            // Clamped against the current maxOffset, so the offset always stays within the items.
            scrollOffset = Math.max(0, Math.min(maxOffset(), scroller.getCurrY()));
            updateCurrentPosition();
            postInvalidateOnAnimation();
        } else if (animating) {
            animating = false;
            settle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or empty wheel gets the plain View handling and does not scroll.
        if (!isEnabled() || currentAdapter.getCount() == 0) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch down halts a fling without settling; the up or cancel that follows does
                // the settling.
                scroller.forceFinished(true);
                animating = false;
                downY = y;
                lastTouchY = y;
                dragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement within touchSlop still counts as a tap.
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                    // Resetting lastTouchY here keeps the slop distance from being applied as a
                    // jump.
                    lastTouchY = y;
                }
                if (dragging) {
                    // A finger moving up makes y smaller, so the offset grows and later items come
                    // to the middle.
                    scrollByOffset(lastTouchY - y);
                    lastTouchY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The velocity is in pixels per second, capped at the platform's maximum fling
                    // speed.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // Negated because a finger moving down (positive velocity) should lower
                        // the offset. The bounds 0 to maxOffset keep the fling within the items.
                        scroller.fling(0, Math.round(scrollOffset), 0, -velocity, 0, 0, 0, maxOffset());
                        animating = true;
                        postInvalidateOnAnimation();
                    } else {
                        settle();
                    }
                } else {
                    // A tap above or below the middle scrolls to the tapped item.
                    int steps = Math.round((y - getHeight() / 2f) / itemHeight);
                    // For example, with a height of 395, 79 px items and a tap at y=300,
                    // (300-197.5)/79 is about 1.30, which rounds to one step down.
                    if (steps != 0) {
                        smoothScrollToPosition(currentPosition + steps);
                    } else {
                        settle();
                    }
                    // Reached only for a tap, never after a drag.
                    performClick();
                }
                releaseVelocityTracker();
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();
                dragging = false;
                // A cancel settles too, so the item it lands on is still reported.
                settle();
                return true;
            default:
                // Other actions, such as extra pointers, are consumed and ignored.
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // Passes through to View, so a tap runs the normal click handling, listeners and
        // accessibility included.
        return super.performClick();
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text is measured at the larger selected size, so every item fits when it is selected.
        textPaint.setTextSize(selectedTextSize);
        float widest = 0;
        for (int i = 0; i < currentAdapter.getCount(); i++) {
            widest = Math.max(widest, textPaint.measureText(currentAdapter.getItem(i)));
        }
        int desiredWidth = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        // Five items, for example 5 × 79 = 395 px, plus padding.
        int desiredHeight = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the result within what the parent allows.
        setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = currentAdapter.getCount();
        if (count == 0) {
            return;
        }
        // The center of the area inside the padding.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;

        // The two dividers frame the middle slot.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, dividerPaint);

        // half is 3, so one item past each visible edge is drawn too, and items sliding in show up
        // at once; a middle of 10 draws items 7 to 13.
        int half = VISIBLE_ITEMS / 2 + 1;
        int middle = Math.round(scrollOffset / itemHeight);
        int first = Math.max(0, middle - half);
        int last = Math.min(count - 1, middle + half);
        for (int i = first; i <= last; i++) {
            // For example, item 4 at an offset of 237 with 79 px items sits 79 px below the
            // center.
            float itemCenterY = centerY + i * itemHeight - scrollOffset;
            float distance = Math.abs(itemCenterY - centerY) / itemHeight;
            boolean selected = i == currentPosition;
            textPaint.setTextSize(selected ? selectedTextSize : textSize);
            textPaint.setColor(selected ? selectedTextColor : textColor);
            // The text fades with distance: 0 gives 255, 1 gives about 170, and 3 or more gives
            // the floor of 51.
            textPaint.setAlpha((int) (255 * Math.max(0.2f, 1f - distance / half)));
            // Shifts the baseline by the midpoint of ascent and descent so the text is centered
            // vertically on the item.
            float baseline = itemCenterY - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(currentAdapter.getItem(i), centerX, baseline, textPaint);
        }
    }

    /**
     * Told when the wheel has loaded its items and is ready to use.
     */
    public interface PickerInitListener {
        void onPickerInitialized();
    }
}
