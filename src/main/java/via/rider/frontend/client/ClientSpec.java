/*
 * Describes the calling app and device for JSON exchange: app type and version, operating system,
 * and device name, model, OS version and id. Jackson builds it through the constructor and writes
 * it through the getters, nesting ClientVersion as its own object.
 */
package via.rider.frontend.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientSpec {
    private final ClientType clientType;
    private final ClientVersion clientVersion;
    private ClientOs clientOs;
    /**
     * Several fields share one declaration; each is set once by the constructor and has no setter,
     * even though only clientType and clientVersion are final.
     */
    private String mDeviceName, mDeviceModel, mDeviceOSVersion, mDeviceId;

    @JsonCreator
    public ClientSpec(
            @JsonProperty("client_type") ClientType clientType,
            @JsonProperty("client_version") ClientVersion clientVersion,
            @JsonProperty("client_os") ClientOs clientOs,
            @JsonProperty("device_name") String deviceName,
            @JsonProperty("device_model") String deviceModel,
            @JsonProperty("client_os_version") String deviceOSVersion,
            @JsonProperty("device_id") String deviceId) {
        this.clientType = clientType;
        this.clientVersion = clientVersion;
        this.clientOs = clientOs;
        this.mDeviceName = deviceName;
        this.mDeviceModel = deviceModel;
        this.mDeviceOSVersion = deviceOSVersion;
        this.mDeviceId = deviceId;
    }

    @JsonProperty("client_type")
    public ClientType getClientType() { return clientType; }

    @JsonProperty("client_version")
    public ClientVersion getClientVersion() { return clientVersion; }

    @JsonProperty("client_os")
    public ClientOs getClientOs() { return clientOs; }

    @JsonProperty("device_name")
    public String getDeviceName() {
        return mDeviceName;
    }

    @JsonProperty("device_model")
    public String getDeviceModel() {
        return mDeviceModel;
    }

    @JsonProperty("client_os_version")
    public String getDeviceOSVersion() {
        return mDeviceOSVersion;
    }

    @JsonProperty("device_id")
    public String getDeviceId() {
        return mDeviceId;
    }
}
