/*
 * Immutable currency and meter reading, both kept as strings exactly as received; nothing here
 * parses the meter as a number or checks the currency.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MeterFare implements Serializable{

    private final String currency;
    private final String meter;

    @JsonCreator
    public MeterFare(@JsonProperty("currency") String currency,
                     @JsonProperty("meter") String meter){
        // An absent key leaves its field null.
        this.currency = currency;
        this.meter = meter;
    }

    @JsonProperty("currency")
    public String getCurrency(){
        return currency;
    }

    @JsonProperty("meter")
    public String getMeter(){
        return meter;
    }
}
