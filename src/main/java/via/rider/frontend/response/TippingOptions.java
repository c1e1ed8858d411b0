/*
 * Describes the tip choices for the client: plain option strings, richer TipOptions objects, an
 * optional manual entry, the chosen index, a title, text, currency and a driver photo url. The
 * JSON creator fills every field, and the getters write each one back under the same key. Building
 * an instance also flags any manual entry as custom, so that object is changed as a side effect of
 * parsing.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.dto.TipOptions;

public class TippingOptions extends BaseResponse
{
    private final List<String> tippingOptions;
    private final String text;

    /**
     * Boxed and marked NON_NULL, so when no index is chosen the "chosen_index" key is left out of
     * the output rather than written as null.
     */
    @JsonProperty("chosen_index")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final Integer chosenIndex;

    private final String mTitle;

    private final List<TipOptions> mTippingObjects;

    /**
     * The only field that is not final, and a primitive: a missing "pre_selected" key parses as
     * false.
     */
    private boolean mPreSelected;

    private final String mDriverPhotoUrl;

    private final String mCurrency;

    /**
     * Like chosen_index, this is left out of the output when null.
     */
    @JsonProperty("manual_tipping_object")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final TipOptions mManualTippingObject;

    @JsonCreator
    public TippingOptions(@JsonProperty("uuid") String uuid,
                          @JsonProperty("tipping_options") List<String> tippingOptions,
                          @JsonProperty("text") String text,
                          @JsonProperty("chosen_index") Integer chosenIndex,
                          @JsonProperty("title") String title,
                          @JsonProperty("tipping_objects") List<TipOptions> tippingObjects,
                          @JsonProperty("pre_selected") boolean preSelected,
                          @JsonProperty("driver_photo_url") String driverPhotoUrl,
                          @JsonProperty("currency") String currency,
                          @JsonProperty("manual_tipping_object") TipOptions manualTippingObject) {

        super(uuid);
        this.tippingOptions = tippingOptions;
        this.text = text;
        this.chosenIndex = chosenIndex;
        this.mTitle = title;
        this.mTippingObjects = tippingObjects;
        this.mPreSelected = preSelected;
        this.mDriverPhotoUrl = driverPhotoUrl;
        this.mCurrency = currency;
        this.mManualTippingObject = manualTippingObject;
        // Marks the passed object itself, not a copy, as custom; the null check keeps this from
        // throwing when "manual_tipping_object" is absent.
        if(this.mManualTippingObject!=null){
            this.mManualTippingObject.setCustom(true);
        }
    }

    @JsonProperty("tipping_options") public List<String> getTippingOptions() { return tippingOptions; }

    @JsonProperty("text") public String getText() { return this.text; }

    @JsonProperty("chosen_index") public Integer getChosenIndex() { return this.chosenIndex; }

    @JsonProperty("title") public String getTitle() { return this.mTitle; }

    @JsonProperty("tipping_objects") public List<TipOptions> getTippingObjects() { return this.mTippingObjects; }

    @JsonProperty("pre_selected") public boolean isPreSelected() { return this.mPreSelected; }

    @JsonProperty("driver_photo_url") public String getDriverPhotoUrl() { return this.mDriverPhotoUrl; }

    @JsonProperty("currency") public String getCurrency() { return this.mCurrency; }

    @JsonProperty("manual_tipping_object") public TipOptions getManualTippingObject() { return this.mManualTippingObject; }
}
