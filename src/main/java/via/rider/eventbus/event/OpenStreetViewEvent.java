/*
 * Carries nine values (title, subtitle, GeoPoint, link, key, supplier status, count, distance,
 * timestamp) and can be written into Android parcels and bundles. The parcel constructor must read
 * fields in exactly the order writeToParcel writes them, and CREATOR connects that constructor to
 * the framework. Distance and timestamp are boxed, so each is written with a presence byte to let
 * null survive a round trip.
 */
package via.rider.eventbus.event;

import android.os.Parcel;
import android.os.Parcelable;

import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.common.listeners.GeoPoint;

public class OpenStreetViewEvent implements Parcelable {

  private String title;
  private String subtitle;
  private GeoPoint mode;
  private String link;
  private String key;
  private int count;
  private RideSupplier status;
  private Double distance;
  private Long timestamp;

  public OpenStreetViewEvent(String title, String subtitle, GeoPoint mode, String link,
      String key, RideSupplier status, int count, Double distance, Long timestamp) {
    this.title = title;
    this.subtitle = subtitle;
    this.mode = mode;
    this.link = link;
    this.key = key;
    this.status = status;
    this.count = count;
    this.distance = distance;
    this.timestamp = timestamp;
  }

  public String getTitle() {
    return title;
  }

  public GeoPoint getMode() {
    return mode;
  }

  public String getLink() {
    return link;
  }

  public Double getDistance() {
    return distance;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  /**
   * The framework calls createFromParcel to rebuild an instance from a parcel, which delegates to
   * the protected Parcel constructor.
   */
  public static final Parcelable.Creator<OpenStreetViewEvent> CREATOR =
      new Parcelable.Creator<OpenStreetViewEvent>() {
        @Override
        public OpenStreetViewEvent createFromParcel(Parcel source) {
          return new OpenStreetViewEvent(source);
        }

        @Override
        public OpenStreetViewEvent[] newArray(int size) {
          return new OpenStreetViewEvent[size];
        }
      };

  /**
   * Reads title, subtitle, mode, link, key, status, count, distance and timestamp in that order;
   * changing the order on only one side would shift every later read.
   */
  protected OpenStreetViewEvent(Parcel in) {
    this.title = in.readString();
    this.subtitle = in.readString();
    // readValue needs the class loader to rebuild a GeoPoint, which must be a type
    // Parcel.writeValue can store.
    this.mode = (GeoPoint) in.readValue(GeoPoint.class.getClassLoader());
    this.link = in.readString();
    this.key = in.readString();
    this.status = (RideSupplier) in.readValue(RideSupplier.class.getClassLoader());
    this.count = in.readInt();
    // A presence byte of 0 means the value was null, so no double follows in the parcel.
    this.distance =
        in.readByte() == 0x00 ? null : in.readDouble();
    this.timestamp =
        in.readByte() == 0x00 ? null : in.readLong();
  }

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.title);
    dest.writeString(this.subtitle);
    dest.writeValue(this.mode);
    dest.writeString(this.link);
    dest.writeString(this.key);
    dest.writeValue(this.status);
    dest.writeInt(this.count);
    // writeDouble takes a primitive, so a null Double would fail on unboxing; the flag byte
    // records absence instead. For example, a null distance writes only 0x00, while 1.5 writes
    // 0x01 and then 1.5.
    if (distance == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeDouble(this.distance);
    }
    if (timestamp == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeLong(this.timestamp);
    }
  }
}
