/*
 * Builds the in-ride panel that combines sharing buttons, a tipping view, a support button, a
 * location button and a personal fare meter. initViews looks up every child and must have run
 * before the other methods, most of which forward to those children. The remote sharing
 * configuration gates the visibility of the sharing block, both at setup and in
 * setSpreadLoveVisibility. The class registers itself as the tipping view's TripPriceListener and
 * relays each callback to the listener stored by setTippingListener. The personal meter is
 * measured against screen dimensions cached in initViews.
 */
package via.rider.components.map;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.List;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.components.InRideLocationButton;
import via.rider.components.tipping.TippingView;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.TipOptions;
import via.rider.frontend.error.APIError;
import via.rider.listeners.TripPriceListener;
import via.rider.share.RemoteConfigs;
import via.rider.util.ViaLogger;

public class SpreadLoveView extends BaseCustomView implements TripPriceListener {


    protected final static ViaLogger logger = ViaLogger.forClass(SpreadLoveView.class);

    protected View spreadLoveParent;
    protected CustomTextView enjoyJourneyText;
    protected CustomTextView boxMessageText;
    protected ImageView shareSmsButton;
    protected ImageView shareWhatsappButton;
    protected ImageView shareEmailButton;
    protected ImageView shareFacebookButton;
    protected ImageView shareTwitterButton;
    protected ImageView shareGeneralButton;
    protected View bottomView;
    protected InRideLocationButton inRideLocationButton;
    /**
     * Created anew by each startFareAnimation call and cancelled by stopFareAnimation.
     */
    ObjectAnimator fareAnimator;

    private ImageView supportCenterButton;
    private TippingView tippingView;
    /**
     * Outer receiver of relayed tipping callbacks; while it is null, those callbacks are dropped.
     */
    private TripPriceListener tippingListener;


    private View personalMeterView;
    private CustomTextView fareText;
    private CustomTextView currencyText;
    private View fareInfoButton;
    private ImageView fareProgressBar;
    // personal meter
    private int screenWidth;
    /**
     * Screen size in pixels, captured only in initViews and used by getPersonalMeterHeight; the
     * shown code does not update it afterwards.
     */
    private int screenHeight;

    public SpreadLoveView(Context context) {
        super(context);
    }

    public SpreadLoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpreadLoveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpreadLoveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A null supplier, or any supplier other than SHARED_TAXI, gets the default expand icon.
     */
    @DrawableRes
    protected int getExpandIconRes(RideSupplier supplier) {
        if (supplier != null && supplier.equals(RideSupplier.SHARED_TAXI)) {
            return R.drawable.ic_expand_tipping_st;
        } else {
            return R.drawable.ic_expand_tipping;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        spreadLoveParent = findViewById(R.id.llSpreadLoveParent);
        enjoyJourneyText = (CustomTextView) findViewById(R.id.tvEnjoyJourney);
        boxMessageText = (CustomTextView) findViewById(R.id.tvSpreadLoveBoxMessage);
        bottomView = findViewById(R.id.bottomView);

        shareSmsButton = (ImageView) findViewById(R.id.ivShareSMS);
        shareEmailButton = (ImageView) findViewById(R.id.ivShareEmail);
        shareFacebookButton = (ImageView) findViewById(R.id.ivShareFacebook);
        shareTwitterButton = (ImageView) findViewById(R.id.ivShareTwitter);
        shareWhatsappButton = (ImageView) findViewById(R.id.ivShareWhatsapp);
        shareGeneralButton = (ImageView) findViewById(R.id.ivShareGeneral);

        // With no sharing option configured, the whole sharing block is hidden. Otherwise each
        // button follows its own remote flag, and the block is shown even if every flag is off.
        if (RemoteConfigs.SharingConfig.hasSharingOptions()) {
            shareSmsButton.setVisibility(RemoteConfigs.SharingConfig.isSmsShareEnabled() ? View.VISIBLE : View.GONE);
            shareEmailButton.setVisibility(RemoteConfigs.SharingConfig.isEmailShareEnabled() ? View.VISIBLE : View.GONE);
            shareFacebookButton.setVisibility(RemoteConfigs.SharingConfig.isFacebookShareEnabled() ? View.VISIBLE : View.GONE);
            shareTwitterButton.setVisibility(RemoteConfigs.SharingConfig.isTwitterShareEnabled() ? View.VISIBLE : View.GONE);
            shareWhatsappButton.setVisibility(RemoteConfigs.SharingConfig.isWhatsAppShareEnabled() ? View.VISIBLE : View.GONE);
            shareGeneralButton.setVisibility(RemoteConfigs.SharingConfig.isGeneralShareEnabled() ? View.VISIBLE : View.GONE);
            spreadLoveParent.setVisibility(VISIBLE);
        } else {
            spreadLoveParent.setVisibility(View.GONE);
        }

        inRideLocationButton = (InRideLocationButton) findViewById(R.id.ivInRideLocation);
        supportCenterButton = (ImageView) findViewById(R.id.ivInRideSupportCenterBtn);
        tippingView = (TippingView) findViewById(R.id.inRideTippingView);
        // The cast requires the view's context to be an Activity; any other context throws
        // ClassCastException here. The view then becomes the tipping listener, so callbacks pass
        // through onFareUpdated and onToggled.
        tippingView.setParentActivity((Activity) getContext());
        tippingView.setProgressBarEnabled(true);
        tippingView.setTippingListener(this);

        WindowManager wim = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wim.getDefaultDisplay();
        Point dimension = new Point();
        display.getSize(dimension);
        screenWidth = dimension.x;
        screenHeight = dimension.y;
        personalMeterView = findViewById(R.id.personalMeterView);
        fareText = (CustomTextView) findViewById(R.id.tvFare);
        fareInfoButton = findViewById(R.id.btnFareInfo);
        currencyText = (CustomTextView) findViewById(R.id.tvCurrency);
        fareProgressBar = (ImageView) findViewById(R.id.progressBarFare);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.spread_love_view;
    }

    public void setTippingOptions(List<TipOptions> list) {
        tippingView.setTippingOptions(list);
    }

    public void setShareSmsClickListener(@NonNull OnClickListener listener) {
        shareSmsButton.setOnClickListener(listener);
    }

    public void setShareEmailClickListener(@NonNull OnClickListener listener) {
        shareEmailButton.setOnClickListener(listener);
    }

    public void setShareFacebookClickListener(@NonNull OnClickListener listener) {
        shareFacebookButton.setOnClickListener(listener);
    }

    public void setShareTwitterClickListener(@NonNull OnClickListener listener) {
        shareTwitterButton.setOnClickListener(listener);
    }

    public void setShareWhatsAppClickListener(@NonNull OnClickListener listener) {
        shareWhatsappButton.setOnClickListener(listener);
    }

    public void setShareGeneralClickListener(@NonNull OnClickListener listener) {
        shareGeneralButton.setOnClickListener(listener);
    }

    /**
     * The requested visibility applies only when sharing options exist; otherwise the block is
     * forced to GONE, whatever value is passed.
     */
    public void setSpreadLoveVisibility(int visibility) {
        if (RemoteConfigs.SharingConfig.hasSharingOptions()) {
            spreadLoveParent.setVisibility(visibility);
        } else {
            spreadLoveParent.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current state, so it is false both when sharing is switched off and when a caller
     * hid the block.
     */
    public boolean isSpreadLoveVisible() {
        return spreadLoveParent.getVisibility() == View.VISIBLE;
    }

    /**
     * Spread-love stays hidden when there is no sharing option to offer.
     */
    public boolean isSpreadLoveHidden() {
        return !RemoteConfigs.SharingConfig.hasSharingOptions();
    }

    /**
     * Measures with unspecified specs, so the result is the block's natural height. A negative Y,
     * meaning the block starts above its parent, is added: a measured 200 px at Y -50 gives 150. A
     * positive Y is ignored.
     */
    public int getTopViewHeight() {
        spreadLoveParent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float top = 0;
        if (spreadLoveParent.getY() < 0) {
            top += spreadLoveParent.getY();
        }
        return (int) top + spreadLoveParent.getMeasuredHeight();
    }


    /**
     * Measures the bottom block as if laid out at the screen width less one margin on each side,
     * capped by the screen height, then adds one more margin. On a 1080 px screen with a 16 px
     * margin, the width spec is exactly 1048 px and the result is the measured height plus 16.
     */
    public int getBottomViewHeight() {
        WindowManager wim = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wim.getDefaultDisplay();
        Point dimension = new Point();
        display.getSize(dimension);

        bottomView.requestLayout();
        bottomView.invalidate();
        int width = dimension.x - getResources().getDimensionPixelOffset(R.dimen.margin_left_ab_style) * 2;
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(dimension.y, MeasureSpec.AT_MOST);
        // requestLayout and invalidate only schedule a later pass; this explicit measure call is
        // what updates the measured height read below.
        bottomView.measure(widthSpec, heightSpec);
        return bottomView.getMeasuredHeight()
                + getResources().getDimensionPixelOffset(R.dimen.margin_left_ab_style);
    }

    public void setInRideZoomModeButtonVisibility(int visibility) {
        inRideLocationButton.setVisibility(visibility);
    }

    public void loadDriverPhoto(@NonNull String url) {
        tippingView.loadDriverPhoto(url);
    }

    public void setDriverPhotoVisibility(int visibility) {
        tippingView.setDriverImageVisibility(visibility);
    }

    /**
     * Sets both the supplier and the expand icon on the tipping view, so the icon matches the
     * supplier set last.
     */
    public void setRideSupplier(@NonNull RideSupplier rideSupplier) {
        tippingView.setRideSupplier(rideSupplier);
        tippingView.setExpandIcon(getExpandIconRes(rideSupplier));
    }

    /**
     * Returns false instead of throwing when the tipping view has not been assigned yet.
     */
    public boolean isTippingExpanded() {
        return tippingView != null && tippingView.isExpanded();
    }

    /**
     * The tipping view keeps this class as its listener. The given listener receives only what
     * onFareUpdated and onToggled relay, and passing null detaches it.
     */
    public void setTippingListener(TripPriceListener listener) {
        tippingView.setTippingListener(this);
        tippingListener = listener;
    }

    /**
     * Relays a tipping change unchanged; each argument may be null and is passed through as is.
     */
    @Override
    public void onFareUpdated(@Nullable Integer percentage,@Nullable Integer optionPosition,@Nullable TipOptions tipOption) {
        if (tippingListener != null) {
            tippingListener.onFareUpdated(percentage, optionPosition, tipOption);
        }
    }

    /**
     * Passes the expanded state on only when an outer listener is set; otherwise the toggle is not
     * reported further.
     */
    @Override
    public void onToggled(boolean expanded) {
        if (tippingListener != null) {
            tippingListener.onToggled(expanded);
        }
    }

    public void setTippingVisible(boolean visible) {
        tippingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isTippingVisible() {
        return tippingView.getVisibility() == View.VISIBLE;
    }

    public void setTippingHeader(@NonNull String header) {
        tippingView.setHeaderText(header);
    }

    public void setTippingSubHeader(@NonNull String subHeader) {
        tippingView.setSubHeaderText(subHeader);
    }

    public void setTippingDisplayed(int index, boolean shouldUpdateRemotePrice) {
        tippingView.selectPosition(index, shouldUpdateRemotePrice);
    }

    public void showTipping() {
        tippingView.clearOptionSelection();
    }

    public void hideTipping() {
        tippingView.resetExpansion();
    }

    public void resetTipping() {
        tippingView.resetOptions();
    }

    public void setTippingCurrency(String currency) {
        tippingView.setTippingCurrency(currency);
    }

    public void showTippingError(@NonNull APIError error) {
        tippingView.showError(error);
    }

    public void setTippingPercent(@NonNull Integer currentTipPercent) {
        tippingView.selectTipAmount(currentTipPercent);
    }

    public void setSpreadLoveMessage(@NonNull String enjoyJourneyMessage, @NonNull String boxMessage) {
        enjoyJourneyText.setText(enjoyJourneyMessage);
        boxMessageText.setText(boxMessage);
    }

    public void setFareInfoButtonClickListener(@NonNull OnClickListener listener) {
        fareInfoButton.setOnClickListener(listener);
    }

    public void setPersonalMeter(@NonNull String text) {
        fareText.setText(text);
    }

    public void setCurrency(@NonNull String text) {
        currencyText.setText(text);
    }

    public void showPersonalMeter() {
        personalMeterView.setVisibility(View.VISIBLE);
    }

    public boolean isPersonalMeterVisible() {
        return personalMeterView.getVisibility() == View.VISIBLE;
    }

    public void hidePersonalMeter() {
        personalMeterView.setVisibility(View.GONE);
    }

    /**
     * Spins the progress image two full turns counterclockwise every 3000 ms, which is 240 degrees
     * per second. It restarts from 0 without end, and the linear interpolator keeps the speed
     * constant. The fare and currency text switch to the disabled colour while it runs.
     */
    public void startFareAnimation() {
        fareProgressBar.setVisibility(View.VISIBLE);
        fareAnimator = ObjectAnimator.ofFloat(fareProgressBar,"rotation", 0, -360 * 2);
        fareAnimator.setDuration(3000); // 3 secs
        fareAnimator.setRepeatCount(ValueAnimator.INFINITE);
        fareAnimator.setRepeatMode(ValueAnimator.RESTART);
        fareAnimator.setInterpolator(new LinearInterpolator());
        fareAnimator.start();
        currencyText.setTextColor(ContextCompat.getColor(getContext(), R.color.personal_meter_disabled_color));
        fareText.setTextColor(ContextCompat.getColor(getContext(),R.color.personal_meter_disabled_color));
    }

    /**
     * Requires startFareAnimation to have run first, since fareAnimator is only assigned there.
     * Hides the spinner and restores the normal meter colour.
     */
    public void stopFareAnimation() {
        fareProgressBar.setVisibility(View.GONE);
        fareAnimator.cancel();
        currencyText.setTextColor(ContextCompat.getColor(getContext(), R.color.personal_meter_color));
        fareText.setTextColor(ContextCompat.getColor(getContext(),R.color.personal_meter_color));
    }

    /**
     * Returns zero when the meter is not VISIBLE, which includes INVISIBLE. Otherwise the meter is
     * measured at exactly the cached screen width, capped by the screen height, and the bottom
     * margin resource is subtracted: a measured 180 px with a 12 px margin returns 168.
     */
    public int getPersonalMeterHeight() {
        int personalMeterHeight = 0;
        if (personalMeterView.getVisibility() == View.VISIBLE) {
            personalMeterView.requestLayout();
            personalMeterView.invalidate();
            int personalMeterBottomMargin = getResources().getDimensionPixelOffset(R.dimen.personal_meter_margin);
            int widthSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST);
            personalMeterView.measure(widthSpec, heightSpec);
            personalMeterHeight = personalMeterView.getMeasuredHeight() - personalMeterBottomMargin;
        }
        return personalMeterHeight;
    }

    /**
     * Lays the personal meter out again, for example after its texts changed.
     */
    public void refreshPersonalMeter() {
        personalMeterView.requestLayout();
        personalMeterView.invalidate();
    }

    public void clearTipping() {
        tippingView.collapse();
    }

    public void setInRideSupportButtonVisibility(int visibility) {
        supportCenterButton.setVisibility(visibility);
    }

    public void setInRideSupportButtonClickListener(OnClickListener listener) {
        supportCenterButton.setOnClickListener(listener);
    }
}
