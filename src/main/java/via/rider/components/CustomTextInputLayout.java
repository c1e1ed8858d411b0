package via.rider.components;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import via.rider.util.ViaLogger;

/**
 * A hack inherited {@link TextInputLayout} in order to turn off the default minimum deminsions and to manage resposnsivness.
 * The developers note refering to the library not our use of it which is referencable via activity_passwordstrength
 * <p>
 * <h5>From TextInputLayout</h5>
 * Whenever the EditText is scaled for some reason (having an error
 * will do this), the internal views such as the floating label will
 * jump. Ideally we'd animate this scale, however performance is not
 * great when doing so. As a workaround, we add a minimum height to it
 * so that there's room to accommodate the jump.
 */
public class CustomTextInputLayout extends TextInputLayout {
    private static final ViaLogger logger = ViaLogger.forClass(CustomTextInputLayout.class);

    public CustomTextInputLayout(Context context) {
        super(context);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the superclass measure, which has already used the old minimums for this
        // pass.
        resetChildMinimumSizes();
    }

    /**
     * Setter for the EditText password visibility plus
     * a postoperative clean up of our hack.
     *
     * @param showVisibilityToggle whether the password visibility toggle is shown
     */
    @Override
    public void setPasswordVisibilityToggleEnabled(boolean showVisibilityToggle) {
        super.setPasswordVisibilityToggleEnabled(showVisibilityToggle);
        resetChildMinimumSizes();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        resetChildMinimumSizes();
    }

    /**
     * Zeroes the minimum width and height of every child of the layout's first child. Runs after
     * measuring, after the password toggle changes and after each added view, so the minimums set
     * by TextInputLayout (see the class note) are cleared each time. Any exception is logged and
     * swallowed, so measuring and adding views never fail here.
     */
    private void resetChildMinimumSizes() {
        try {
            if (getChildCount() > 0) {
                View mainChild = getChildAt(0);
                if (mainChild instanceof ViewGroup) {
                    ViewGroup mainGroup = (ViewGroup) mainChild;
                    int innerChildCount = mainGroup.getChildCount();
                    if (innerChildCount > 0) {
                        for (int i = 0; i < innerChildCount; i++) {
                            View child = mainGroup.getChildAt(i);
                            child.setMinimumHeight(0);
                            child.setMinimumWidth(0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.errorWithThrowable("Unable to update input layout.", e);
        }
    }
}
