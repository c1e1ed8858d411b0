/*
 * Version of the calling app as a nested JSON object of major_version and minor_version, used
 * inside ClientSpec.
 */
package via.rider.frontend.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientVersion {
    /**
     * Both parts are strings, not numbers, so they compare as text and keep any leading zeros or
     * suffixes as given.
     */
    private final String majorVersion;
    private final String minorVersion;

    @JsonCreator
    public ClientVersion(
            @JsonProperty("major_version") String majorVersion,
            @JsonProperty("minor_version") String minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    @JsonProperty("major_version")
    public String getMajorVersion() { return majorVersion; }

    @JsonProperty("minor_version")
    public String getMinorVersion() { return minorVersion; }
}
