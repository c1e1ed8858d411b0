/*
 * Response carrying one string under the JSON key masked_phone, which the constructor stores and
 * the getter returns unchanged; this class does no masking itself.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MaskedPhoneMessage extends BaseResponse {

    private String mMaskedPhone;

    @JsonCreator
    public  MaskedPhoneMessage(@JsonProperty("uuid") String uuid,
                               @JsonProperty("masked_phone") String maskedPhone) {
        super(uuid);
        mMaskedPhone  = maskedPhone;
    }

    @JsonProperty("masked_phone")
    public String getMaskedPhone() {
        return mMaskedPhone;
    }
}
