/*
 * Shows a readable address for a map location, filling it by reverse geocoding through
 * GeocodingService and falling back to a default text taken from XML or a string resource.
 * updateAddress is the entry point. It either reports the text already shown, skips the lookup, or
 * starts an asynchronous lookup that races a timeout Handler, and whichever finishes first reports
 * to the caller's ItemListener. A result goes through applyAddress, which writes the text and
 * records lastLatLng, so a later request for the same point is answered from the current text.
 * Every setText call notifies the optional AddressChangedListener.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import via.rider.AppConstants;
import via.rider.resources.ComponentStyleables;
import via.rider.listeners.ItemListener;
import via.rider.model.Address2;
import via.rider.model.PlaceCategory;
import via.rider.util.GeocodingService;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class AddressTextView extends CustomTextView {

    private static final ViaLogger logger = ViaLogger.forClass(AddressTextView.class);

    /**
     * Text shown when no address is known; it comes from attribute index 0 of
     * AddressTextViewDefault or from setDefaultAddress, and is applied by scaleCompoundDrawables.
     */
    private String defaultAddress;
    private GeocodingService addressFinder;
    /**
     * One-shot switch: when false, the next updateAddress with a new point skips the lookup and
     * sets it back to true, and a lookup result that arrives while it is false is dropped.
     */
    private boolean updateEnabled = true;
    private boolean autoSetAddress = true;
    /**
     * Location of the address currently shown; only applyAddress and setLastAddressLoc set it, and
     * updateAddress compares it with equals to skip repeat lookups.
     */
    private LatLng lastLatLng;
    private AddressChangedListener addressChangedListener;

    public AddressTextView(Context context) {
        super(context);
    }

    public AddressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initDrawableSize(@NonNull Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.initDrawableSize(context, attrs, defStyleAttr, defStyleRes);

        TypedArray styledAttributes =
                context.obtainStyledAttributes(attrs, ComponentStyleables.AddressTextViewDefault, defStyleAttr, defStyleRes);
        // The attribute may be absent, which leaves defaultAddress null; the call below then shows
        // empty text.
        defaultAddress = styledAttributes.getString(0);
        styledAttributes.recycle();

        scaleCompoundDrawables();
    }

    private GeocodingService resolveAddressFinder(boolean withListener) {

        // With a listener, every request builds a fresh GeocodingService; without one, the cached
        // instance is reused and is created on first use.
        if (addressFinder == null || withListener) {
            addressFinder = new GeocodingService(getContext());
        }

        return addressFinder;
    }

    private GeocodingService getAddressFinder() {

        return resolveAddressFinder(false);
    }

    /**
     * When isOrigin is true and a listener is given, no lookup and no lastLatLng check happen: the
     * listener gets the current text, passed three times to Address2.
     */
    public void updateAddress(@NonNull final LatLng latLng, PlaceCategory placeCategory, @Nullable final ItemListener listener, boolean isOrigin) {
        logger.debug("CHECK_ORIGIN_ADDRESS, instance = " + this);

        // handle address not needing update
        if (isOrigin && listener != null) {
            listener.onItemSelected(new Address2(getText().toString(),
					getText().toString(), getText().toString()));
        } else {
            logger.debug("ADDRESS_TV: Update address " + latLng);
            logger.debug("ADDRESS_TV: _OLD_ location " + lastLatLng);
            // skip the search when the location has not changed
            if (latLng.equals(lastLatLng)) {
                logger.debug("ADDRESS_TV: old and new addresses are the same. Ignore search");
                if (listener != null) {
                    listener.onItemSelected(new Address2(getText().toString(),
                            getText().toString(), getText().toString()));
                }
                return;
            } else if (updateEnabled) {
                // new Handler(Callback) binds to the calling thread's Looper, so this must run on
                // a thread that has one; message 256 marks the timeout.
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // If the timeout fires first, the listener gets the text still on screen,
                        // which is the previous address; the lookup result later only updates the
                        // text.
                        if (msg.what == 256 && listener != null) {
                            listener.onItemSelected(new Address2(getText().toString(),
                                    getText().toString(), getText().toString()));
                            logger.error("CHECK_ORIGIN_ADDRESS, ADDRESS_TV: methodWrapper.method 1, text = " + getText() +
                                    ", Timeout geocoding. latLng = " + latLng + ", mLastLatLng = " + lastLatLng);
                        }
                        return false;
                    }
                });
                // post a message to return the old address back if geocoding takes too long
                handler.sendEmptyMessageDelayed(256, AppConstants.defaultTimeoutMillis);
                logger.error("CHECK_ORIGIN_ADDRESS, created handler = " + handler);

                resolveAddressFinder(listener != null).reverseGeocodeAsync(latLng.latitude, latLng.longitude, placeCategory,
                        new ItemListener() {
                            @Override
                            public void onItemSelected(final Address2 address) {
                                // If updating was disabled while the lookup ran, the result is
                                // ignored and the queued timeout still reports the old text.
                                if (updateEnabled) {
                                    // True while the timeout message is still queued, meaning the
                                    // lookup beat the timeout, so the listener is called below
                                    // with the new address. If the timeout already fired, the
                                    // listener was notified there and is not called again.
                                    boolean timeOutHappend = handler.hasMessages(256);

                                    handler.removeCallbacksAndMessages(null);
                                    logger.debug("duplicate address investigation! updateAddress(): Address: " + address.getFullAddress() +
                                            ", addressShort: " + address.getShortAddress());
                                    logger.error("CHECK_ORIGIN_ADDRESS, cleared handler = " + handler);
                                    // The full address is preferred and the short one is the
                                    // fallback; if both are empty, the text and lastLatLng stay
                                    // unchanged.
                                    if (!TextUtils.isEmpty(address.getFullAddress())) {
                                        applyAddress(address.getFullAddress(), latLng);
                                    } else if (!TextUtils.isEmpty(address.getShortAddress())) {
                                        applyAddress(address.getShortAddress(), latLng);
                                    }

                                    // call the listener if there was one passed into here
                                    if (listener != null && timeOutHappend) {
                                        logger.debug("CHECK_ORIGIN_ADDRESS, ADDRESS_TV: BOOK_FLOW, methodWrapper.method 2");
                                        listener.onItemSelected(address);
                                    }
                                    // Empty text here, for example when both strings were empty
                                    // and nothing was shown before, is replaced by the default
                                    // address.
                                    if (TextUtils.isEmpty(getText())) {
                                        scaleCompoundDrawables();
                                    }
                                }
                            }
                        }, true);
            } else {
                logger.debug("ADDRESS_TV: Skip search.");
                // Example: setUpdateEnabled(false) followed by updateAddress with a new point
                // skips only that call; the next call with a new point searches again.
                updateEnabled = true;
            }
        }
    }

    public void applyAddress(String address, LatLng latLng) {
        // When disabled, lastLatLng is not updated either, so a later request for the same point
        // is not treated as a repeat.
        if (autoSetAddress) {
            setText(address);
            setLastAddressLoc(latLng);
        } else {
            logger.debug("Automatically set text is disabled");
        }
    }

    public void setDefaultAddress(@StringRes int defaultAddressResourceId) {
        defaultAddress = getResources().getString(defaultAddressResourceId);
    }

    public void scaleCompoundDrawables() {
        // Because setText is overridden, showing the default also notifies the
        // AddressChangedListener.
        setText(defaultAddress);
    }

    public void setSkipAddressSearch(boolean skipAddressSearch) {

        // Acts on the cached GeocodingService; a later updateAddress with a listener replaces that
        // instance with a new one.
        getAddressFinder().setDisabled(skipAddressSearch);
    }

    public void suppressSearchFor(long timeoutMillis) {

        // Disables lookups now and re-enables them after timeoutMillis on the main thread, on
        // whichever instance getAddressFinder returns at that moment.
        getAddressFinder().setDisabled(true);

        UiHelper.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {

                getAddressFinder().setDisabled(false);
            }
        }, timeoutMillis);
    }

    public void setUpdateEnabled(boolean enable) {
        updateEnabled = enable;
    }

    public void setLastAddressLoc(LatLng latLng) {
        logger.debug("ADDRESS_TV: last loc: " + latLng);
        lastLatLng = latLng;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);

        if (addressChangedListener != null) {
            addressChangedListener.onAddressChanged();
        }
    }

    public String getDefaultAddress() {
        return defaultAddress;
    }

    public interface AddressChangedListener {

        void onAddressChanged();
    }

    public void setAddressChangedListener(AddressChangedListener addressChangedListener) {
        this.addressChangedListener = addressChangedListener;
    }

    public void setAutomaticallySetAddress(boolean autoSetAddress) {
        this.autoSetAddress = autoSetAddress;
    }

    public void cancelAddressSearch() {
        getAddressFinder().throttle();
    }
}
