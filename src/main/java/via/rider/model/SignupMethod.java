package via.rider.model;

/**
 * Ways a signup can happen, each with the lowercase string returned by getValue.
 */
public enum SignupMethod {
    SIGNUP("signup"),
    AUTO("auto"),
    MANUAL("manual");

    private final String value;

    SignupMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
