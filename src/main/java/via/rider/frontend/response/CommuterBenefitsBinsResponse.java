/*
 * Carries the list of strings the server sends under commuter_benefits_bins. The constructor
 * stores the list reference as is, so getCBBins returns that same list, and changes made through
 * it show up in the response.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class CommuterBenefitsBinsResponse extends BaseResponse
{
    private List<String> mCBBins;

    @JsonCreator
    public CommuterBenefitsBinsResponse(@JsonProperty("uuid") String uuid,
                                        @JsonProperty("commuter_benefits_bins") List<String> cbBins)
    {
        super(uuid);
        this.mCBBins = cbBins;
    }

    @JsonProperty("commuter_benefits_bins")
    public List<String> getCBBins()
    {
        return mCBBins;
    }
}
