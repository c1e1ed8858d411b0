/*
 * Immutable boarding pass payload holding a boarding code, instructions, a display flag and a time
 * string, read from and written to JSON under snake_case keys.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BoardingPass implements Serializable {

    private final String boardingCode;
    private final String boardingPassInstructions;
    private final Boolean popUpDisplay;
    private final String timeStr;

    /**
     * Every parameter is a reference type, so any key absent from the JSON leaves its field null,
     * the boxed display flag included.
     */
    @JsonCreator
    public BoardingPass(@JsonProperty("boarding_code") String boardingCode,
                        @JsonProperty("boarding_pass_instructions") String boardingPassInstructions,
                        @JsonProperty("pop_up_display") Boolean popUpDisplay,
                        @JsonProperty("boarding_pass_time_str") String timeStr) {
        this.boardingCode = boardingCode;
        this.boardingPassInstructions = boardingPassInstructions;
        this.popUpDisplay = popUpDisplay;
        this.timeStr = timeStr;
    }

    @JsonProperty("boarding_code")
    public String getBoardingCode() {
        return boardingCode;
    }

    @JsonProperty("boarding_pass_instructions")
    public String getBoardingPassInstructions() {
        return boardingPassInstructions;
    }

    /**
     * Without a get or is prefix, this annotation is what makes Jackson write the value as
     * pop_up_display. Callers that unbox the result must handle null.
     */
    @JsonProperty("pop_up_display")
    public Boolean popUpDisplay() {
        return popUpDisplay;
    }

    @JsonProperty("boarding_pass_time_str")
    public String getTimeStr() {
        return timeStr;
    }
}
