// Stand-in for ChipsLayoutManager (com.beloo.widget.chipslayoutmanager, not served): lays items out in rows left to right, wrapping to the next row, and scrolls vertically.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Every item is laid out (no recycling while scrolling), which suits the short chip lists it is
 * made for. Rows are left-aligned, or packed in the middle with STRATEGY_CENTER_DENSE (the last
 * row too only when withLastRow(true)); other row strategies lay out as the default. Within a
 * row, children sit at the top, the bottom or (any other gravity) the centre.
 */
public class ChipsLayoutManager extends RecyclerView.LayoutManager {
    public static final int STRATEGY_DEFAULT = 1;
    public static final int STRATEGY_CENTER_DENSE = 6;

    private int childGravity = Gravity.CENTER_VERTICAL;
    private boolean scrollingEnabled = true;
    private int rowStrategy = STRATEGY_DEFAULT;
    private boolean strategyWithLastRow;

    private int scrollOffset;
    private int contentHeight;

    ChipsLayoutManager() {
    }

    public static Builder newBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("you have passed null context to builder");
        }
        return new ChipsLayoutManager().new Builder();
    }

    /**
     * Offers only child gravity, scrolling and row strategy; the library's builder also sets
     * orientation and a maximum number of views per row, so every layout here is vertical rows
     * with no row limit.
     */
    public class Builder {
        Builder() {
        }

        public Builder setChildGravity(int gravity) {
            childGravity = gravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean isEnabled) {
            scrollingEnabled = isEnabled;
            return this;
        }

        public StrategyBuilder setRowStrategy(int strategy) {
            rowStrategy = strategy;
            return new StrategyBuilder();
        }

        public ChipsLayoutManager build() {
            return ChipsLayoutManager.this;
        }
    }

    public class StrategyBuilder extends Builder {
        StrategyBuilder() {
        }

        public Builder withLastRow(boolean withLastRow) {
            strategyWithLastRow = withLastRow;
            return this;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Each pass detaches everything and binds, measures and adds every position again, whereas
        // the library fills only the rows in view and recycles the rest, so a long list costs a
        // view per item here.
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            contentHeight = 0;
            scrollOffset = 0;
            return;
        }
        int left = getPaddingLeft();
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        List<List<View>> rows = new ArrayList<>();
        List<View> row = new ArrayList<>();
        int rowWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = decoratedWidthWithMargins(view);
            if (!row.isEmpty() && rowWidth + width > availableWidth) {
                rows.add(row);
                row = new ArrayList<>();
                rowWidth = 0;
            }
            row.add(view);
            rowWidth += width;
        }
        rows.add(row);

        int top = getPaddingTop();
        for (int r = 0; r < rows.size(); r++) {
            List<View> views = rows.get(r);
            int width = 0;
            int height = 0;
            for (View view : views) {
                width += decoratedWidthWithMargins(view);
                height = Math.max(height, decoratedHeightWithMargins(view));
            }
            boolean lastRow = r == rows.size() - 1;
            int x = left;
            if (rowStrategy == STRATEGY_CENTER_DENSE && (!lastRow || strategyWithLastRow)) {
                x += Math.max(0, (availableWidth - width) / 2);
            }
            for (View view : views) {
                int w = decoratedWidthWithMargins(view);
                int h = decoratedHeightWithMargins(view);
                int y = top;
                int vertical = childGravity & Gravity.VERTICAL_GRAVITY_MASK;
                if (vertical == Gravity.BOTTOM) {
                    y += height - h;
                } else if (vertical != Gravity.TOP) {
                    y += (height - h) / 2;
                }
                layoutDecoratedWithMargins(view, x, y, x + w, y + h);
                x += w;
            }
            top += height;
        }
        contentHeight = top + getPaddingBottom();

        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
        offsetChildrenVertical(-scrollOffset);
    }

    private int decoratedWidthWithMargins(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
    }

    private int decoratedHeightWithMargins(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
    }

    private int maxScroll() {
        return getHeight() > 0 ? Math.max(0, contentHeight - getHeight()) : 0;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && maxScroll() > 0;
    }

    /**
     * Scrolling only shifts the children already laid out and clamps to the content height; the
     * library instead lays out rows as they come into view and recycles those that leave it.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int next = Math.max(0, Math.min(scrollOffset + dy, maxScroll()));
        int consumed = next - scrollOffset;
        offsetChildrenVertical(-consumed);
        scrollOffset = next;
        return consumed;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return contentHeight;
    }
}
