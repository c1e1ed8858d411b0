/*
 * Colors are resolved once, in the constructor, from resource ids against the application context.
 * Subclasses supply onClick, and the selected flag picks one of the two color pairs each time the
 * span is drawn.
 */
package via.rider.components;

import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import singapore.lta.R;

import via.rider.ViaRiderApplication;

/**
 * Abstract class that acts as a {@link ClickableSpan} that also has a selected state, which in turn
 * changes the text color and background color
 */
public abstract class HighlightClickableSpan extends ClickableSpan {

    private final int normalTextColor;
    private final int selectedTextColor;
    private final int selectedBackgroundColor;
    private final int unselectedBackgroundColor;
    private boolean selected;


    public HighlightClickableSpan(@ColorRes int normalTextColor,
                                  @ColorRes int selectedTextColor,
                                  @ColorRes int selectedBackgroundColor) {

        this.normalTextColor = ContextCompat.getColor(ViaRiderApplication.getInstance(), normalTextColor);
        this.selectedTextColor = ContextCompat.getColor(ViaRiderApplication.getInstance(), selectedTextColor);
        this.selectedBackgroundColor = ContextCompat.getColor(ViaRiderApplication.getInstance(), selectedBackgroundColor);
        // The unselected background is the transparent color resource, so unselected text gets no
        // visible highlight.
        this.unselectedBackgroundColor = ContextCompat.getColor(ViaRiderApplication.getInstance(), R.color.transparent);
    }

    /**
     * Only stores the flag; the new colors show on the next redraw, because updateDrawState reads
     * the flag then.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);

        // Set after super, so these colors and the disabled underline replace the link color and
        // underline that ClickableSpan applies.
        ds.setColor(selected ? selectedTextColor : normalTextColor);
        ds.bgColor = selected ? selectedBackgroundColor : unselectedBackgroundColor;
        ds.setUnderlineText(false);
    }
}
