/*
 * Highlights the tappable span under the finger and fires it only if the finger is released
 * without leaving it. A DOWN picks the span and selects its text range, and a MOVE off it clears
 * both. Any other action hands the event to LinkMovementMethod only if the span is still held,
 * then resets. The span picked on DOWN is kept in a field between events.
 */
package via.rider.components;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Marks the touched clickable span as selected while the finger stays on it
 */
public class SpanSelectionMovementMethod extends LinkMovementMethod {
    private HighlightClickableSpan buttonAsSpan;

    @Override
    public boolean onTouchEvent(TextView buttonView, Spannable buttonAsSpannable, MotionEvent event) {
        HighlightClickableSpan spanUnder;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            buttonAsSpan = buttonAsSpannable(buttonView, buttonAsSpannable, event);
            if (buttonAsSpan != null) {
                buttonAsSpan.setSelected(true);
                Selection.setSelection(buttonAsSpannable,
                        buttonAsSpannable.getSpanStart(buttonAsSpan),
                        buttonAsSpannable.getSpanEnd(buttonAsSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            spanUnder = buttonAsSpannable(buttonView, buttonAsSpannable, event);
            if (buttonAsSpan != null && spanUnder != buttonAsSpan) {
                buttonAsSpan.setSelected(false);
                buttonAsSpan = null;
                Selection.removeSelection(buttonAsSpannable);
            }
        } else {
            if (buttonAsSpan != null) {
                buttonAsSpan.setSelected(false);
                // Forwarding only here means a release after sliding off the span does not click
                // it; on ACTION_UP, LinkMovementMethod calls the span's onClick.
                super.onTouchEvent(buttonView, buttonAsSpannable, event);
            }
            buttonAsSpan = null;
            Selection.removeSelection(buttonAsSpannable);
        }
        // Every event is consumed, including touches that hit no span.
        return true;
    }

    private HighlightClickableSpan buttonAsSpannable(TextView widget,
                                                  Spannable buffer, MotionEvent event) {
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();

        // Ignore padding
        touchX -= widget.getTotalPaddingLeft();
        touchY -= widget.getTotalPaddingTop();

        // Account for scrollability.
        touchX += widget.getScrollX();
        touchY += widget.getScrollY();

        // The touch is turned into a text offset: view coordinates minus padding plus scroll give
        // layout coordinates, then the line and the nearest character at that x.
        Layout textLayout = widget.getLayout();
        int line = textLayout.getLineForVertical(touchY);
        int off = textLayout.getOffsetForHorizontal(line, touchX);

        HighlightClickableSpan[] spans = buffer.getSpans(off, off, HighlightClickableSpan.class);
        return spans.length>0 && checkIsIntersected(off, buffer, spans[0]) ? spans[0] : null;
    }

    private boolean checkIsIntersected(int off, Spannable buffer, Object span) {
        // Both ends are inclusive, so for a span covering 5 to 10, an offset of 10 still counts as
        // on it.
        return off >= buffer.getSpanStart(span)
                && off <= buffer.getSpanEnd(span);
    }
}
