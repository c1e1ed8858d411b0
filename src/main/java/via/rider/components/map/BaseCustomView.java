/*
 * Base for views that fill themselves from a layout resource. Every constructor runs the same
 * setup: it records the display size, inflates the subclass's layout into this RelativeLayout, and
 * then calls initViews, which in turn calls bindViews. All of this happens inside the superclass
 * constructor, before a subclass's own field initialisers and constructor body run.
 */
package via.rider.components.map;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Base of the app's composite views (toolbar, map panels, markers, address views). On creation it
 * inflates {@link #getLayoutResourceId()} into itself and then calls {@link #initViews()}, where
 * subclasses look up their children. Its children get {@link RelativeLayout.LayoutParams}.
 */
public abstract class BaseCustomView extends RelativeLayout {

    /** The display width in pixels: the most room the view can take across. */
    protected int availableWidth;

    /** The display height in pixels: the most room the view can take down. */
    protected int availableHeight;

    public BaseCustomView(Context context) {
        super(context);
        init();
    }

    public BaseCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BaseCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Java runs subclass field initialisers after this returns. A subclass field assigned in
     * initViews must therefore not also have an initialiser, or the initialiser overwrites the
     * value.
     */
    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // This is the whole display's size, not the parent's, so it does not shrink for sibling
        // views or margins.
        availableWidth = metrics.widthPixels;
        availableHeight = metrics.heightPixels;
        // Inflation must come before initViews, because subclasses look their children up there.
        inflate(getContext(), getLayoutResourceId(), this);
        initViews();
    }

    /**
     * The layout inflated into this view.
     */
    @LayoutRes
    protected abstract int getLayoutResourceId();

    /**
     * Called once the layout is inflated. Subclasses look up their children here and call super
     * first; the base binds the views through {@link #bindViews()}.
     */
    protected void initViews() {
        bindViews();
    }

    /**
     * Looks up the children of the inflated layout. Empty by default.
     */
    protected void bindViews() {
    }

    /**
     * The width the view wants with no constraint (it is measured with UNSPECIFIED specs).
     */
    protected int measureViewWidth(View view) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // This overwrites the view's own measured size until it is measured again with real specs.
        view.measure(unspecified, unspecified);
        return view.getMeasuredWidth();
    }
}
