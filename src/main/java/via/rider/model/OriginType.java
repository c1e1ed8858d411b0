package via.rider.model;

/**
 * Origin kinds, each carrying a fixed string value, such as "origin-pickup", returned by getValue.
 */
public enum OriginType {
    ORIGIN_PICKUP("origin-pickup"),
    ORIGIN_DESTINATION("origin-destination");

    private String value;

    OriginType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
