/*
 * Carries a rider's name, contact details, marketing email text and WAV flag, both when read from
 * JSON and when written out. The first three fields are fixed at construction; the WAV flag alone
 * can be changed later through setWavRequired, and it is the only value left out of the output
 * when null.
 */
package via.rider.frontend.account2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;

public class ProfileUpdateRequest implements Serializable {

    private final PersonName name;
    private final ContactInfo contact;
    private final String marketingText;
    /**
     * NON_NULL here and on the getter drops is_wav_required from outgoing JSON when it is null, so
     * an unset flag and false are sent differently.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("is_wav_required")
    private Boolean isWavRequired;

    @JsonCreator
    public ProfileUpdateRequest(@JsonProperty("name") PersonName name,
                                @JsonProperty("contact") ContactInfo contact,
                                @JsonProperty("marketing_email_text") String marketingText,
                                @JsonProperty("is_wav_required") Boolean isWavRequired) {
        this.name = name;
        this.contact = contact;
        this.marketingText = marketingText;
        this.isWavRequired = isWavRequired;
    }

    @JsonProperty("name")
    public PersonName getName() {
        return name;
    }

    @JsonProperty("contact")
    public ContactInfo getContact() {
        return contact;
    }

    @JsonProperty("marketing_email_text")
    public String getMarketingText() {
        return marketingText;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("is_wav_required")
    public Boolean isWavRequired() {
        return isWavRequired;
    }

    /**
     * Changes the flag after construction; the new value is what the next serialization writes,
     * and setting null removes the key from the output.
     */
    public void setWavRequired(Boolean wavRequired) {
        isWavRequired = wavRequired;
    }
}
