package via.rider.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import singapore.lta.R;

import via.rider.util.KeyboardUtils;

/**
 * Base activity with toolbar.
 */
public abstract class BaseToolbarActivity extends RiderBaseActivity {

    /**
     * Stays null when the layout id or toolbar id is 0, or when no view has that id.
     */
    protected Toolbar toolbar;

    /**
     *
     * @return layout resource id set as content view; 0 skips content and toolbar setup
     */
    @LayoutRes
    public abstract int getAppsFlyerId();

    /**
     *
     * @return toolbar R.id
     */
    @IdRes
    public abstract int getToolbarResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies to whatever action bar exists before content is set. Returning early on a zero
        // layout id skips both setContentView and toolbar setup.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        if (getAppsFlyerId() != 0) {
            setContentView(getAppsFlyerId());
        } else {
            return;
        }

        if (getToolbarResId() == 0) {
            return;
        }

        toolbar = (Toolbar) findViewById(getToolbarResId());
        if (toolbar != null) {
            // Once the toolbar is installed, getSupportActionBar returns it, so the calls below
            // need no null check.
            setSupportActionBar(toolbar);
            //Enabling onclick event for back button of the toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setNavigationIcon(getNavigationIconRes());
            //Removing name from the action bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // A description resource of 0 leaves the default content description.
            if (getNavigationDescriptionRes() != 0) {
                getSupportActionBar().setHomeActionContentDescription(
                        getString(getNavigationDescriptionRes()));
            }

            // On API 18 and below, the navigation button also finishes through an explicit
            // listener.
            if (Build.VERSION.SDK_INT <= 18) {
                toolbar.setNavigationOnClickListener(view -> finish());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item finishes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard before finishing.
     */
    @Override
    public void finish() {
        KeyboardUtils.hideKeyboard(this);
        super.finish();
    }

    /**
     * Allow to use custom icon for back button.
     */
    protected int getNavigationIconRes() {
        return R.drawable.ic_close_white_24dp;
    }

    /**
     * Allow to be used to set back button.
     */
    protected void setNavigationIcon(int iconRes) {
        getSupportActionBar().setHomeAsUpIndicator(iconRes);
    }

    /**
     * Allow to set content description string resource to navigation button.
     */
    protected int getNavigationDescriptionRes() {
        return R.string.talkback_back_button;
    }
}
