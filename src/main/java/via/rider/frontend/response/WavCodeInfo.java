/*
 * Carries a message, a RiderAccount under "rider_account", an "is_wav_code" flag and the web and
 * app links. The JSON creator fills them all after the uuid goes to BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account2.RiderAccount;

public class WavCodeInfo extends BaseResponse
{
    private String message;
    /**
     * The same RiderAccount type that AccountInfo reads from "account" sits under the key
     * "rider_account" here, so the two responses are not interchangeable in JSON.
     */
    private RiderAccount riderAccount;
    /**
     * Primitive, so a missing "is_wav_code" key parses as false.
     */
    private boolean isWavCode;
    /**
     * Uses the same "wav_web_link" and "wav_app_link" keys as AccountInfo.
     */
    private final String mWebLink;
    private final String mAppLink;

    @JsonCreator
    public WavCodeInfo(@JsonProperty("uuid") String uuid,
                       @JsonProperty("message") String message,
                       @JsonProperty("rider_account") RiderAccount riderAccount,
                       @JsonProperty("is_wav_code") boolean isWavCode,
                       @JsonProperty("wav_web_link") String webLink,
                       @JsonProperty("wav_app_link") String appLink)
    {
        super(uuid);
        this.message = message;
        this.riderAccount = riderAccount;
        this.isWavCode = isWavCode;
        this.mWebLink = webLink;
        this.mAppLink = appLink;
    }

    @JsonProperty("wav_web_link") public String getWebLink() { return this.mWebLink; }

    @JsonProperty("wav_app_link") public String getAppLink() { return this.mAppLink; }

    @JsonProperty("message") public String getMessage() { return this.message; }

    @JsonProperty("rider_account") public RiderAccount getRiderAccount() { return this.riderAccount; }

    @JsonProperty("is_wav_code") public boolean isWavCode() { return isWavCode; }
}
