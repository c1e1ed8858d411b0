/*
 * Holds a phone number's country ISO code, E.164 form and country calling code as three strings,
 * read and written by Jackson under the same keys.
 */
package via.rider.frontend.profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Holds phone details fields
 */
public class PhoneDetails implements Serializable{

    private String mISOCountyCode;
    private String mE164Format;
    private String mCountyPhoneCode;

    /**
     * No value is parsed or checked; each string is stored as received, null included.
     */
    @JsonCreator
    public PhoneDetails(@JsonProperty("country_iso_code") String countyISOCode,
                        @JsonProperty("e164Format") String e164Format,
                        @JsonProperty("country_code") String countyPhoneCode) {
        mISOCountyCode = countyISOCode;
        mE164Format = e164Format;
        mCountyPhoneCode = countyPhoneCode;
    }

    @JsonProperty("country_iso_code")
    public String getISOCountyCode() {
        return mISOCountyCode;
    }

    /**
     * Unlike the other two keys, e164Format is camelCase, and it must be spelled the same in the
     * constructor and here for the value to round-trip.
     */
    @JsonProperty("e164Format")
    public String getE164Format() {
        return mE164Format;
    }

    @JsonProperty("country_code")
    public String getCountyPhoneCode() {
        return mCountyPhoneCode;
    }
}
