/*
 * Parses a proposal deeplink's query string into origin and destination (as text and/or
 * coordinates), referrer, passenger count, quoted price in cents and ETA. It also carries accepted
 * and cancelled flags that callers set later. Values arrive either through the Uri constructor,
 * which runs parse via the base class, or through the Parcel constructor, which reads fields in
 * the order writeToParcel writes them. isValid accepts a link that has some origin and some
 * destination.
 */
package via.rider.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import via.rider.util.ViaLogger;

public class ProposalDeeplink extends CommonDeeplink {
    private static final ViaLogger logger = ViaLogger.forClass(ProposalDeeplink.class);

    private String origin;
    private LatLng originLatLng;
    private String destination;
    private LatLng destinationLatLng;
    private String referrer;
    private int passengersCount;
    private boolean originEmpty;
    private double etaMinutes;
    private int quotePriceCents;
    /**
     * These initializers run after the base constructor has called parse, so anything parse stored
     * in accepted or cancelled would be reset to false.
     */
    private boolean accepted = false;
    private boolean cancelled = false;

    public ProposalDeeplink(@NonNull Uri deeplinkUri) {
        super(deeplinkUri);
    }

    /**
     * Must mirror writeToParcel field for field; coordinates use readValue and writeValue so a
     * null LatLng survives the round trip.
     */
    protected ProposalDeeplink(Parcel in) {
        this.origin = in.readString();
        this.originLatLng = (LatLng) in.readValue(LatLng.class.getClassLoader());
        this.destination = in.readString();
        this.destinationLatLng = (LatLng) in.readValue(LatLng.class.getClassLoader());
        this.referrer = in.readString();
        this.passengersCount = in.readInt();
        this.originEmpty = in.readByte() != 0;
        this.etaMinutes = in.readDouble();
        this.quotePriceCents = in.readInt();
        this.accepted = in.readByte() != 0;
        this.cancelled = in.readByte() != 0;
    }

    @Override
    protected void parse(@NonNull Uri uri) {
        // A null Uri leaves every field at its default.
        if (uri != null) {
            logger.debug("Create deeplink: " + uri.getQuery());
            this.origin = uri.getQueryParameter("origin");
            this.destination = uri.getQueryParameter("destination");
            // Evaluated before originLatLng is read on the next line, so originLatLng is still
            // null here and originEmpty is true exactly when the origin text is missing or empty,
            // even if coordinates follow.
            this.originEmpty = TextUtils.isEmpty(this.origin) && originLatLng == null;
            this.originLatLng = readLatLngParam(uri, "origin_lat", "origin_lng");
            this.destinationLatLng = readLatLngParam(uri, "destination_lat", "destination_lng");
            this.referrer = uri.getQueryParameter("referrer");
            // A missing or non-numeric count defaults to 1 passenger; a missing price defaults to
            // 0 cents.
            this.passengersCount = readIntParam(uri, "passengers_count", 1);
            this.quotePriceCents = readIntParam(uri, "quote_price_in_cents", 0);
            // The ETA is parsed as an integer, so "7.5" fails and yields 0; a link can only supply
            // whole minutes to this double field.
            this.etaMinutes = readIntParam(uri, "quote_eta_in_minutes", 0);
        }
    }

    /**
     * Any failure returns defaultValue: a missing key makes parseInt(null) throw
     * NumberFormatException, and "abc" or "2.0" fail the same way.
     */
    private int readIntParam(@NonNull Uri deeplinkUri, @NonNull String key, int defaultValue) {
        int valueResult;

        try {
            String value = deeplinkUri.getQueryParameter(key);
            valueResult = Integer.parseInt(value);
        } catch (Exception e) {
            valueResult = defaultValue;
        }
        return valueResult;
    }

    /**
     * Returns NaN for a missing or unparseable value; parseDouble(null) throws
     * NullPointerException, which is caught here.
     */
    private double readDoubleParam(@NonNull Uri deeplinkUri, @NonNull String key) {
        double valueResult = Double.NaN;

        try {
            String value = deeplinkUri.getQueryParameter(key);
            valueResult = Double.parseDouble(value);
        } catch (Exception e) {
            // Do nothing.
        }
        return valueResult;
    }

    private LatLng readLatLngParam(@NonNull Uri deeplinkUri, @NonNull String latKey, @NonNull String lngKey) {
        Double lat = readDoubleParam(deeplinkUri, latKey);
        Double lng = readDoubleParam(deeplinkUri, lngKey);

        // Double.equals treats NaN as equal to NaN, unlike ==, so this catches either half being
        // absent; then no LatLng is built.
        if (lat.equals(Double.NaN) || lng.equals(Double.NaN)) {
            return null;
        }

        return new LatLng(lat, lng);
    }

    public String getOrigin() {
        return origin;
    }

    public LatLng getOriginLatLng() {
        return originLatLng;
    }

    public String getDestination() {
        return destination;
    }

    public LatLng getDestinationLatLng() {
        return destinationLatLng;
    }

    public String getReferrer() {
        return referrer;
    }

    public int getPassengersCount() {
        return passengersCount;
    }

    public void setOriginLatLng(LatLng originLatLng) {
        this.originLatLng = originLatLng;
    }

    public void setDestinationLatLng(LatLng destinationLatLng) {
        this.destinationLatLng = destinationLatLng;
    }

    public double getEtaMinutes() {
        return etaMinutes;
    }

    public int getQuotePriceCents() {
        return quotePriceCents;
    }

    /**
     * After parse, originEmpty is set whenever the origin text is empty, so the origin half of
     * this test holds for every parsed link and the result turns on the destination alone.
     */
    public boolean isValid() {
        return (!TextUtils.isEmpty(this.origin) || this.originLatLng != null || originEmpty) &&
                (!TextUtils.isEmpty(this.destination) || this.destinationLatLng != null);
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.origin);
        dest.writeValue(this.originLatLng);
        dest.writeString(this.destination);
        dest.writeValue(this.destinationLatLng);
        dest.writeString(this.referrer);
        dest.writeInt(this.passengersCount);
        dest.writeByte((byte) (originEmpty ? 1 : 0));
        dest.writeDouble(this.etaMinutes);
        dest.writeInt(quotePriceCents);
        dest.writeByte((byte) (accepted ? 1 : 0));
        dest.writeByte((byte) (cancelled ? 1 : 0));
    }

    public static final Creator<ProposalDeeplink> CREATOR = new Creator<ProposalDeeplink>() {
        @Override
        public ProposalDeeplink createFromParcel(Parcel source) {
            return new ProposalDeeplink(source);
        }

        @Override
        public ProposalDeeplink[] newArray(int size) {
            return new ProposalDeeplink[size];
        }
    };
}
