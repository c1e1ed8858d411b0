/*
 * An immutable street and number pair that Jackson builds through the annotated constructor and
 * writes back under the same "street" and "number" keys. It is Serializable, so it can travel
 * inside PlaceDetails.
 */
package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Address2 implements Serializable {
    private final String street;
    private final String number;

    @JsonCreator
    public Address2 (
            @JsonProperty("street") String street,
            @JsonProperty("number") String number
    ){
        this.street = street;
        this.number = number;
    }

    @JsonProperty("street")
    public String getStreet() {
        return street;
    }

    @JsonProperty("number")
    public String getNumber() {
        return number;
    }
}
