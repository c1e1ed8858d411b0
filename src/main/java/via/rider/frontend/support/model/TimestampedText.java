/*
 * Pairs a display text with a numeric timestamp, both read from and written to the keys text and
 * timestamp.
 */
package via.rider.frontend.support.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A text together with the timestamp it describes
 */
public class TimestampedText implements Serializable {
    private String mText;
    /**
     * A boxed Double, so a missing timestamp stays null rather than becoming zero; callers must
     * check it before unboxing.
     */
    private Double mTimestamp;

    @JsonCreator
    public TimestampedText(@JsonProperty("text") String text,
                           @JsonProperty("timestamp") Double timestamp) {
        mText = text;
        mTimestamp = timestamp;
    }

    @JsonProperty("text")
    public String getText() {
        return mText;
    }

    @JsonProperty("timestamp")
    public Double getTimestamp() {
        return mTimestamp;
    }
}
