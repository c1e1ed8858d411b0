/*
 * Holds the first names of the two people in a referral, read from referrer_first_name and
 * referee_first_name. Jackson builds it through the constructor and writes the same keys back
 * through the getters.
 */
package via.rider.frontend.payment2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ReferralDetails implements Serializable {

    private String mReferrerName;
    private String mRefereeName;

    @JsonCreator
    public ReferralDetails(@JsonProperty("referrer_first_name") String referrerName,
                           @JsonProperty("referee_first_name") String refereeName) {
        mReferrerName = referrerName;
        mRefereeName = refereeName;
    }

    @JsonProperty("referrer_first_name")
    public String getReferrerName() {
        return mReferrerName;
    }

    @JsonProperty("referee_first_name")
    public String getRefereeName() {
        return mRefereeName;
    }
}
