/*
 * Shows a single tip choice inflated from tipping_option_item: a square clickable area holding
 * main text, secondary text and a progress bar, flanked by two spacers whose widths set the gap to
 * neighbouring options. Sizes and spacer widths are written straight into the children's layout
 * params and read back from them, so each getter reflects the last matching setter call. Selection
 * lives in the clickable area's selected state, where its background drawable can reflect it. The
 * view also carries caller-owned data: a position index, an expanded flag and, for the custom
 * option, a tip value in cents with its label.
 */
package via.rider.components.tipping;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import singapore.lta.R;

import via.rider.components.CustomTextView;

public class TippingOptionView extends RelativeLayout {

    private Space leftSpace;
    private Space rightSpace;
    private RelativeLayout clickableArea;
    private CustomTextView mainTextView;
    private CustomTextView secondaryTextView;
    private ProgressBar progressBar;
    private boolean viewExpanded = false;
    private boolean isCustomTip = false;
    private Integer customTipValue;
    private String customTipText;
    /**
     * Integer.MIN_VALUE marks a view whose position has not been set yet.
     */
    private int position = Integer.MIN_VALUE;

    public TippingOptionView(@NonNull Context context) {
        super(context);
        // There is only a context constructor, so the view is built in code; the attrs and style
        // arguments are passed as null and zero, and initViews does not read them.
        initViews(context, null, 0, 0);
    }

    private void initViews(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflates into this view itself so the lookups below find the layout's children; every
        // other method uses these references without a null check.
        inflate(getContext(), R.layout.tipping_option_item, this);
        leftSpace = (Space) findViewById(R.id.tippingLeftSpace);
        rightSpace = (Space) findViewById(R.id.tippingRightSpace);

        clickableArea = (RelativeLayout) findViewById(R.id.rlTippingClickableArea);
        mainTextView = (CustomTextView) findViewById(R.id.tvTippingOptionMainText);
        secondaryTextView = (CustomTextView) findViewById(R.id.tvTippingOptionSecondatyText);
        progressBar = (ProgressBar) findViewById(R.id.pbTippingOptionProgress);
    }

    public void setLeftSpaceWidth(int width) {
        // Mutates the existing layout params in place, then asks for a new layout so the changed
        // gap takes effect.
        leftSpace.getLayoutParams().width = width;
        leftSpace.requestLayout();
    }

    public void setRightSpaceWidth(int width) {
        rightSpace.getLayoutParams().width = width;
        rightSpace.requestLayout();
    }

    public int getRightSpace() {
        return rightSpace.getLayoutParams().width;
    }

    public int getLeftSpace() {
        return leftSpace.getLayoutParams().width;
    }

    /**
     * Makes the clickable area a size-by-size square and gives both spacers the same height so the
     * row lines up; each child and this view are asked to lay out again.
     */
    public void setSize(int size) {
        clickableArea.getLayoutParams().width = size;
        clickableArea.getLayoutParams().height = size;
        leftSpace.getLayoutParams().height = size;
        rightSpace.getLayoutParams().height = size;
        clickableArea.requestLayout();
        leftSpace.requestLayout();
        rightSpace.requestLayout();
        requestLayout();
    }

    /**
     * Reads only the width, since setSize keeps width and height equal.
     */
    public int getSize() {
        return clickableArea.getLayoutParams().width;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setMainText(@NonNull String text) {
        mainTextView.setText(text);
    }

    public void setSecondaryText(@NonNull String text) {
        secondaryTextView.setText(text);
    }

    public String getSecondaryText() {
        // Returns whatever the secondary text view currently shows, including text written by
        // setCustomTip.
        return secondaryTextView.getText().toString();
    }

    public void setMainTextColor(@NonNull ColorStateList color) {
        mainTextView.setTextColor(color);
    }

    public void setSecondaryTextColor(@NonNull ColorStateList color) {
        secondaryTextView.setTextColor(color);
    }

    public void setSecondaryTippingVisibility(int visibility) {
        secondaryTextView.setVisibility(visibility);
    }

    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }


    public void setOptionBackground(@DrawableRes int resource) {
        clickableArea.setBackgroundResource(resource);
    }

    /**
     * Stored as the clickable area's own selected state rather than in a field, so
     * isOptionSelected reads it back from there.
     */
    public void setOptionSelected(boolean selected) {
        clickableArea.setSelected(selected);
    }

    public boolean isOptionSelected() {
        return clickableArea.isSelected();
    }

    public boolean isViewExpanded() {
        return viewExpanded;
    }

    public void setViewExpanded(boolean viewExpanded) {
        this.viewExpanded = viewExpanded;
    }

    public boolean isCustomTip() {
        return isCustomTip;
    }

    public void setIsCustomTip(boolean isCustomTip) {
        this.isCustomTip = isCustomTip;
    }

    public Integer getCustomTipValue() {
        return customTipValue;
    }

    /**
     * The value is in cents and is divided by 100.0 for the format string, so 250 is passed as
     * 2.5. A null value is passed as 0, while the label argument is still the given text.
     */
    public void setCustomTip(Integer customTipValue, String customTipText) {
        this.customTipValue = customTipValue;
        this.customTipText = customTipText;
        setSecondaryText(getResources().getString(R.string.custom_tip_value_format, this.customTipText,
                (this.customTipValue != null ? customTipValue / 100.0 : 0)));
    }

}
