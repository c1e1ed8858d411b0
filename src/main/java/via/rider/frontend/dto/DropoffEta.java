/*
 * Holds a list of DoEtaText entries and one Boolean flag, each read from and written to a fixed
 * snake_case JSON key.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class DropoffEta implements Serializable {
    private final List<DoEtaText> doEtaTexts;
    /**
     * A Boolean wrapper, so an absent key leaves it null; code that unboxes it has to handle that
     * case.
     */
    private final Boolean isDoEtaPredicatedByAlgo;

    @JsonCreator
    public DropoffEta(@JsonProperty("dropoff_eta_texts") List<DoEtaText>
                              texts, @JsonProperty("is_do_eta_predicted_by_algo") Boolean isDoEtaPredicatedByAlgo){
        this.doEtaTexts = texts;
        this.isDoEtaPredicatedByAlgo = isDoEtaPredicatedByAlgo;
    }

    @JsonProperty("dropoff_eta_texts")
    public List<DoEtaText> getDoEtaTexts(){
        return doEtaTexts;
    }

    @JsonProperty("is_do_eta_predicted_by_algo")
    public Boolean isDoEtaPredicatedByAlgo(){
        return isDoEtaPredicatedByAlgo;
    }
}
