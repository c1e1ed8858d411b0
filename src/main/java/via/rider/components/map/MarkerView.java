/*
 * A map overlay holding the pickup and drop-off pins, a drop-off info bubble and a
 * PassengersBubble. initViews gives each pin a state-based drawable and stores the child views;
 * every other method reads those fields, so it must run first. Most methods only forward to one
 * child: visibility, enabled state, click listeners, and the whole passenger count and button API,
 * which is passed unchanged to PassengersBubble.
 */
package via.rider.components.map;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import singapore.lta.R;

import via.rider.config.MarkerType;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.util.CardIconUtils;
import via.rider.util.ViewFadeUtils;

public class MarkerView extends BaseCustomView {

    /**
     * Protected, so subclasses can use the pickup pin directly.
     */
    protected ImageView pickupMarker;
    private ImageView dropoffMarker;
    private PassengersBubble passengersBubble;
    private LinearLayout dropoffInfoBubble;

    public MarkerView(Context context) {
        super(context);
    }

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MarkerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initViews() {
        super.initViews();
        pickupMarker = findViewById(R.id.ivPickUpMarker);
        dropoffMarker = findViewById(R.id.ivDropOffMarker);
        dropoffInfoBubble = findViewById(R.id.llDropoffInfoBubble);
        passengersBubble = findViewById(R.id.llPickupPassengersBubble);

        // Each pin gets a StateListDrawable built from its own pin icon and the MARKER_DISABLED
        // icon. A StateListDrawable picks its image from the view's drawable state, which
        // setPickupMarkerEnabled and setDropoffMarkerEnabled change.
        final StateListDrawable originIcon = CardIconUtils.createStateEnabledSelector(
                SeasonalConfigRepository.getInstance().getIcon(MarkerType.ORIGIN_PIN),
                SeasonalConfigRepository.getInstance().getIcon(MarkerType.MARKER_DISABLED,false));

        final StateListDrawable destinationIcon = CardIconUtils.createStateEnabledSelector(
                SeasonalConfigRepository.getInstance().getIcon(MarkerType.DESTINATION_PIN),
                SeasonalConfigRepository.getInstance().getIcon(MarkerType.MARKER_DISABLED,false));

        /* Origin and destination pins each get their own drawable */
        pickupMarker.setImageDrawable(originIcon);
        dropoffMarker.setImageDrawable(destinationIcon);

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.marker_view;
    }

    /**
     * Changes the existing layout params in place, which does not trigger layout by itself, so
     * requestLayout is called afterwards. The parent must be a RelativeLayout for the cast, and
     * the left and right margins are reset to zero.
     */
    public void setVerticalMargins(final int top, final int bottom) {

        final RelativeLayout.LayoutParams markerViewLayoutParams =
                (RelativeLayout.LayoutParams) getLayoutParams();
        markerViewLayoutParams.setMargins(0, top, 0, bottom);
        requestLayout();
    }

    public void setDropoffMarkerVisibility(final int visibility) {
        dropoffMarker.setVisibility(visibility);
    }

    public void animateDropoffMarker() {
        // Fades the drop-off pin in over a duration of 700 through ViewFadeUtils instead of
        // showing it at once.
        ViewFadeUtils.showWithDuration(dropoffMarker, 700L);
    }

    public void setPickupMarkerVisibility(final int pickupMarkerVisibility) {
        pickupMarker.setVisibility(pickupMarkerVisibility);
    }

    public boolean isPickupMarkerVisible() {
        // Only VISIBLE counts; INVISIBLE and GONE both give false, and the parent's visibility is
        // not considered.
        return (pickupMarker.getVisibility() == View.VISIBLE);
    }

    public boolean isDropoffMarkerVisible() {
        return (dropoffMarker.getVisibility() == View.VISIBLE);
    }

    public void setDropoffMarkerClickListener(
            @NonNull final View.OnClickListener listener) {
        dropoffMarker.setOnClickListener(listener);
    }

    public void setPickupMarkerEnabled(boolean enabled) {
        pickupMarker.setEnabled(enabled);
    }

    public void setDropoffMarkerEnabled(boolean enabled) {
        dropoffMarker.setEnabled(enabled);
    }

    public void setPassengersBubbleVisibility(final int visibility) {
        passengersBubble.setVisibility(visibility);
    }

    /**
     * Unlike setPassengersBubbleVisibility, only showing is animated; PassengersBubble applies
     * other values at once.
     */
    public void setPassengersBubbleAnimatedVisibility(final int visibility) {
        passengersBubble.setPassengersBubbleAnimatedVisibility(visibility);
    }

    /**
     * Also records the count that getPassengersCount returns and that the bubble's accessibility
     * text reads.
     */
    public void setPassengersCountText(final int count) {
        passengersBubble.setPassengersCountText(count);
    }

    public void setAddPassengerIcon(
            @DrawableRes final int resId) {
        passengersBubble.setAddPassengerIcon(resId);
    }

    public void setRemovePassengerIcon(
            @DrawableRes final int resId) {
        passengersBubble.setRemovePassengerIcon(resId);
    }

    public void setAddPassengersClicklListener(
            @NonNull final View.OnClickListener listener) {
        passengersBubble.setAddPassengersClicklListener(listener);
    }

    public void setRemovePassengersClicklListener(
            @NonNull final View.OnClickListener listener) {
        passengersBubble.setRemovePassengersClicklListener(listener);
    }

    public void setDropoffInfoBubbleClickListener(
            @NonNull final View.OnClickListener listener) {
        dropoffInfoBubble.setOnClickListener(listener);
    }

    public void setDropoffInfoBubbleVisibility(final int visibility) {
        dropoffInfoBubble.setVisibility(visibility);
    }

    /**
     * Shows the ST zone text instead of the passengers count text.
     */
    public void setStZoneTextVisible(boolean isVisible){
        passengersBubble.setStZoneTextVisible(isVisible);
    }

    /**
     * Returns the ST zone line, which setPassengersCountText fills even while that line is hidden.
     */
    public String getSTPassengersCountText(){
        return passengersBubble.getSTPassengersCountText();
    }

    public void showPassengerButtons(final boolean ani){
        passengersBubble.showPassengerButtons(ani);
    }

    /**
     * When showRemove is true the bubble hides the remove icon and shows the add icon; false does
     * the reverse.
     */
    public void swapPassengerButtons(final boolean showRemove, final boolean ani){
        passengersBubble.swapPassengerButtons(showRemove, ani);
    }

    public int getPassengersCount(){
        return passengersBubble.getPassengersCount();
    }

    public int getAddPassengerIconVisibility(){
        return passengersBubble.getAddPassengerIconVisibility();
    }

    public int getRemovePassengerIconVisibility(){
        return passengersBubble.getRemovePassengerIconVisibility();
    }

    /**
     * Each flag maps to VISIBLE or GONE, never INVISIBLE, so a hidden button takes no space. The
     * bubble also resets a shown button's alpha to maxFraction, undoing any fade left by
     * swapPassengerButtons.
     */
    public void setPassengerButtonVisibilities(
            final boolean addVisible, final boolean removeVisible){

        passengersBubble.setRemovePassengerButtonVisibility(
                removeVisible? View.VISIBLE:View.GONE);

        passengersBubble.setAddPassengerButtonVisibility(
                addVisible? View.VISIBLE:View.GONE);
    }
}
