/*
 * Carries three display header strings sent by the server, read from JSON by the annotated
 * constructor and written back by getters with the same keys; uuid goes to BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SpreadTheLoveResponse extends BaseResponse {

    private final String buyMoreRideCreditHeader;

    private final String spreadTheLoveBoxHeader;

    private final String spreadTheLoveBoxSubHeader;

    /**
     * The keys spread_the_love_header and spread_the_love_sub_header leave out the Box part of the
     * field names, so renaming a key means editing both this constructor and the matching getter.
     * All three fields are final and have no setters, so the strings are fixed once the response
     * is built.
     */
    @JsonCreator
    public SpreadTheLoveResponse(
            @JsonProperty("uuid") String uuid,
            @JsonProperty("buy_more_ride_credit_header") String buyMoreRideCreditHeader,
            @JsonProperty("spread_the_love_header") String spreadTheLoveBoxHeader,
            @JsonProperty("spread_the_love_sub_header") String spreadTheLoveBoxSubHeader) {
        super (uuid);

        this.buyMoreRideCreditHeader = buyMoreRideCreditHeader;
        this.spreadTheLoveBoxHeader = spreadTheLoveBoxHeader;
        this.spreadTheLoveBoxSubHeader = spreadTheLoveBoxSubHeader;
    }

    @JsonProperty("buy_more_ride_credit_header")
    public String getBuyMoreRideCreditHeader()
    {
        return buyMoreRideCreditHeader;
    }

    @JsonProperty("spread_the_love_header")
    public String getSpreadTheLoveBoxHeader() {
        return spreadTheLoveBoxHeader;
    }

    @JsonProperty("spread_the_love_sub_header")
    public String getSpreadTheLoveBoxSubHeader() {
        return spreadTheLoveBoxSubHeader;
    }


}
