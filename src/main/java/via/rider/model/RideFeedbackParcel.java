/*
 * Carries ride feedback (ride, driver and booking ids, a comment and a RideSupplier category)
 * between components as a Parcelable. The parcel constructor reads in the order writeToParcel
 * writes. The category travels as its enum ordinal, so both ends need the RideSupplier constants
 * in the same order.
 */
package via.rider.model;

import android.os.Parcel;
import android.os.Parcelable;

import via.rider.frontend.dto.RideSupplier;

public class RideFeedbackParcel implements Parcelable {

    private RideSupplier category;
    private String comment;
    private Long rideId;
    private Long driverId;
    private Long bookingId;

    private RideFeedbackParcel(Parcel in) {
        this.rideId = in.readLong();
        this.driverId = in.readLong();
        this.bookingId = in.readLong();
        this.comment = in.readString();
        // Turns the stored ordinal back into a constant; an ordinal outside the current values
        // throws ArrayIndexOutOfBoundsException.
        this.category = RideSupplier.values()[in.readInt()];
    }

    public RideFeedbackParcel(Long rideId, Long driverId,
                              Long bookingId, String comment, RideSupplier category) {
        this.rideId = rideId;
        this.driverId = driverId;
        this.bookingId = bookingId;
        this.comment = comment;
        this.category = category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong unboxes each Long, so the ids must be non-null when writing; category must be
        // non-null too, for ordinal().
        dest.writeLong(this.rideId);
        dest.writeLong(this.driverId);
        dest.writeLong(this.bookingId);
        dest.writeString(this.comment);
        dest.writeInt(this.category.ordinal());
    }

    public Long getRideId() {
        return rideId;
    }

    public static final Parcelable.Creator<RideFeedbackParcel> CREATOR = new Parcelable.Creator<RideFeedbackParcel>() {
        @Override
        public RideFeedbackParcel createFromParcel(Parcel source) {
            return new RideFeedbackParcel(source);
        }

        @Override
        public RideFeedbackParcel[] newArray(int size) {
            return new RideFeedbackParcel[size];
        }
    };

    private Boolean submitted = false;

}
