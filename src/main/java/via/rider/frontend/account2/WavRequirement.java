/*
 * Reads a WAV flag and its title from JSON. The flag is a primitive boolean, so a missing
 * is_wav_required key gives false rather than null, under Jackson's default handling of missing
 * creator properties.
 */
package via.rider.frontend.account2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class WavRequirement implements Serializable {

    private boolean mIsWav;
    private String mWavTitle;

    @JsonCreator
    public WavRequirement(@JsonProperty("is_wav_required") boolean isWav,
                          @JsonProperty("wav_title") String wavTitle) {
        mIsWav = isWav;
        mWavTitle = wavTitle;
    }

    @JsonProperty("is_wav_required")
    public boolean isWav() {
        return mIsWav;
    }

    @JsonProperty("wav_title")
    public String getWavTitle() {
        return mWavTitle;
    }
}
