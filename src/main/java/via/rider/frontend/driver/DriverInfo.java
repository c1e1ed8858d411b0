/*
 * Holds one driver's id, name, contact details, license number and two photo texts. Jackson builds
 * it through the annotated constructor from snake_case keys, and the getters write it back under
 * the same keys. All fields are final and set only in the constructor, so an instance does not
 * change after creation. Any key absent from the input leaves its field null.
 */
package via.rider.frontend.driver;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;

public class DriverInfo implements Serializable {

    private final Long driverId;
    private final PersonName name;
    private final ContactInfo contact;
    private final String licenseNumber;
    private final String photoBlob;

    /**
     * Read from and written to the photo_url key, separate from photoBlob, which comes from
     * photo_blob.
     */
    private final String mImageLink;

    @JsonCreator
    public DriverInfo(@JsonProperty("driver_id") Long driverId,
                      @JsonProperty("name") PersonName name,
                      @JsonProperty("contact") ContactInfo contact,
                      @JsonProperty("license_number") String licenseNumber,
                      @JsonProperty("photo_blob") String photoBlob,
                      @JsonProperty("photo_url") String imageLink) {
        this.driverId = driverId;
        this.name = name;
        this.contact = contact;
        this.licenseNumber = licenseNumber;
        this.photoBlob = photoBlob;
        this.mImageLink=imageLink;
    }

    /**
     * Returns the boxed id, which can be null, so unboxing it to long needs a check first.
     */
    @JsonProperty("driver_id")
    public Long getDriverId() {
        return driverId;
    }

    @JsonProperty("name")
    public PersonName getName() {
        return name;
    }

    @JsonProperty("contact")
    public ContactInfo getContact() {
        return contact;
    }

    @JsonProperty("license_number")
    public String getLicenseNumber() {
        return licenseNumber;
    }

    @JsonProperty("photo_blob")
    public String getPhotoBlob() {
        return photoBlob;
    }

    @JsonProperty("photo_url")
    public  String  getImageLink(){ return mImageLink;}
}
