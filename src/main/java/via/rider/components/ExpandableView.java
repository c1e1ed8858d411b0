/*
 * Renders a payment method row with a checkbox, logo and name, plus a caller-supplied inner view
 * that can be expanded or collapsed. The checkbox's checked flag is the only record of whether the
 * row is expanded. expand and collapse flip it first, then resize the second child either with a
 * 300 ms linear height animation or at once. setExpandableView must run before expand or collapse
 * can resize the inner view, because it inserts that view as the second child and records the full
 * height the animations grow to. One animator is kept so that a new resize is skipped while one
 * runs, and it is finished when the view leaves the window.
 */
package via.rider.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.util.ViaLogger;

/**
 * A list cell that has two parts: the fixed part and the inner part which can expand or collapse
 */
public class ExpandableView<T extends View> extends LinearLayout {

    private static final ViaLogger logger = ViaLogger.forClass(ExpandableView.class);

    /**
     * Holds the latest height animation and is checked by isAnimating; it stays null until the
     * first animated expand or collapse.
     */
    private ValueAnimator animator;
    /**
     * Full height of the inner view, measured once in setExpandableView; it is the end point of
     * expand and the start point of collapse.
     */
    private int expandedHeight;

    private CheckableImageView checkBox;
    private ImageView logoView;

    private CustomTextView nameView;

    private T expandableView;

    private View dividerView;

    public ExpandableView(T expandableView, int initialExpandedStatus, @NonNull Context context) {
        this(context, null);
        setExpandableView(expandableView,initialExpandedStatus);
    }

    public ExpandableView(@NonNull Context context) {
        this(context, null);
    }

    public ExpandableView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ExpandableView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.expandable_payment_method_layout, this);

        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        checkBox = findViewById(R.id.civPaymentMethodSelector);
        logoView = findViewById(R.id.icPaymentMethodLogo);
        nameView = findViewById(R.id.tvPaymentMethodName);
        dividerView = findViewById(R.id.horizontalTopDivider);

    }

    public void setExpandableView(T expandableView,int initialVisibility){
        this.expandableView = expandableView;
        this.expandableView.setVisibility(initialVisibility);
        // saving the expanded height
        expandableView.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs, so this is the height the inner view asks for
        // with no limit. The value is taken only here, so later changes to the inner view's
        // content do not update it.
        expandedHeight = expandableView.getMeasuredHeight();
        // Index 1 makes it the second child, the one that expand and collapse fetch with
        // getChildAt(1).
        addView(this.expandableView,1);
    }

    /**
     * Sets the name of payment method
     */
    public void setPaymentMethodName(String name){
        nameView.setText(name);
    }

    /**
     * Sets the logo of payment method
     */
    public void setPaymentMethodLogo(@DrawableRes int source) {
        logoView.setImageResource(source);
    }

    /**
     * Sets visibility of the top divider of the payment method item.
     */
    public void setDividerVisibility(int visibility) {
        dividerView.setVisibility(visibility);
    }

    /**
     * Expands the view
     */
    public void expand(boolean initialized, boolean withAnimation) {
        expandView(getChildAt(1), initialized, withAnimation);
    }

    /**
     * Collapses the view
     */
    public void collapse(boolean initialized, boolean withAnimation) {
        collapseView(getChildAt(1), initialized, withAnimation);
    }

    private void expandView(@Nullable final View child, boolean initialized, boolean withAnimation) {
        logger.debug("ExpandableView: expand");

        // The checkbox is set even when the resize below is skipped (not initialized,
        // mid-animation or no child), so the expanded state can change without the child being
        // resized.
        if (!isExpanded()) {
            checkBox.setChecked(true);
            if (initialized && !isAnimating() && child != null) {
                if (withAnimation) {
                    animateHeight(child, 0, expandedHeight, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(final Animator animator) {
                            // Made visible at the start so the growing height is seen from the
                            // first frame.
                            child.setVisibility(VISIBLE);
                        }
                    });
                } else {
                    setViewHeight(child, expandedHeight, true);
                }
            }
        }
    }

    private void collapseView(@Nullable final View child, boolean initialized, boolean withAnimation) {
        logger.debug("ExpandableView: collapse");

        if (isExpanded()) {
            checkBox.setChecked(false);
            if (initialized && !isAnimating() && child != null) {
                if (withAnimation) {
                    animateHeight(child, expandedHeight, 0, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animator) {
                            // Hidden only at the end so the shrinking height stays visible
                            // throughout.
                            child.setVisibility(GONE);
                        }
                    });
                } else {
                    setViewHeight(child, 0, false);
                }
            }
        }
    }

    private void animateHeight(@NonNull final View child, int startHeight, int endHeight, @NonNull final AnimatorListenerAdapter listener) {
        logger.debug("ExpandableView: animateView");

        animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            // Each frame writes the animated int into the layout height. For example, going from 0
            // to 120 px over 300 ms passes about 60 px halfway, since the interpolator is linear.
            child.getLayoutParams().height = (int) animation.getAnimatedValue();
            child.requestLayout();
        });
        animator.addListener(listener);
        animator.setDuration(300);
        animator.start();
    }

    private void setViewHeight(@NonNull final View child, int height, boolean isExpanded) {
        // Repeats the checkbox state that expandView or collapseView already set, keeping the flag
        // and the child's visibility consistent.
        checkBox.setChecked(isExpanded);
        child.getLayoutParams().height = height;
        child.requestLayout();
        child.setVisibility(isExpanded ? VISIBLE : GONE);
    }

    /**
     * Check if view currently animating
     */
    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public T getExpandableView() {
        return expandableView;
    }

    public boolean isExpanded() {
        return checkBox.isChecked();
    }

    /**
     * Sets visibility of the selection check box
     */
    public void setCheckBoxVisibility(int visibility) {

        checkBox.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null && animator.isRunning()) {
            // end() jumps to the final height and fires onAnimationEnd, so a collapse in progress
            // still ends with the child GONE.
            animator.end();
        }
    }
}
