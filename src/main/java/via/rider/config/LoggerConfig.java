/*
 * Single flag read from should_write_logs_to_system. The parameter is a primitive boolean, so
 * under Jackson's defaults an absent key becomes false and the getter reports writing as off.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LoggerConfig implements Serializable {

    private final boolean writeLogsToSystemEnabled;

    @JsonCreator
    public LoggerConfig(@JsonProperty("should_write_logs_to_system") boolean writeLogsToSystemEnabled) {
        this.writeLogsToSystemEnabled = writeLogsToSystemEnabled;
    }

    @JsonProperty("should_write_logs_to_system")
    public boolean isWriteLogsToSystemEnabled() {
        return writeLogsToSystemEnabled;
    }
}
