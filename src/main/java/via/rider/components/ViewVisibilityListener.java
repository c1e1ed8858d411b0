package via.rider.components;

import android.support.annotation.NonNull;
import android.view.View;

import com.a.a.b_2;

/**
 * b hides the view while keeping its layout space, and d shows it again. The other callbacks do
 * nothing, and a null view makes both of them no-ops.
 */
public class ViewVisibilityListener implements b_2.i {

    private View view;

    public ViewVisibilityListener(View view) {
        this.view = view;
    }

    @Override
    public void a(@NonNull final b_2 source) {

    }

    @Override
    public void b(@NonNull final b_2 source) {
        if(view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void c(@NonNull final b_2 source) {

    }

    @Override
    public void d(@NonNull final b_2 source) {
        if(view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void a(@NonNull final b_2 source, final float v, final float v1) {

    }

    @Override
    public void a(@NonNull final b_2 source, final int i, final int i1) {

    }
}
