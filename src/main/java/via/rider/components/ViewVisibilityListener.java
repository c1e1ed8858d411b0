package via.rider.components;

import android.support.annotation.NonNull;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

/**
 * onOpen hides the view while keeping its layout space, and onClose shows it again. The other
 * callbacks do nothing, and a null view makes both of them no-ops.
 */
public class ViewVisibilityListener implements SwipeLayout.SwipeListener {

    private View view;

    public ViewVisibilityListener(View view) {
        this.view = view;
    }

    @Override
    public void onStartOpen(@NonNull final SwipeLayout source) {

    }

    @Override
    public void onOpen(@NonNull final SwipeLayout source) {
        if(view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStartClose(@NonNull final SwipeLayout source) {

    }

    @Override
    public void onClose(@NonNull final SwipeLayout source) {
        if(view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHandRelease(@NonNull final SwipeLayout source, final float v, final float v1) {

    }

    @Override
    public void onUpdate(@NonNull final SwipeLayout source, final int i, final int i1) {

    }
}
