/*
 * Maps the JSON strings "sms" and "call" to the two constants and back, matching
 * case-insensitively on input.
 */
package via.rider.frontend.verification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum  ContactMethod {
    SMS,
    CALL;
    private static Map<String, ContactMethod> namesMap = new HashMap<String, ContactMethod>();
    static {
        namesMap.put(SMS.name().toLowerCase(), SMS);
        namesMap.put(CALL.name().toLowerCase(), CALL);
    }

    @JsonCreator
    public static ContactMethod forValue(String value) {
        // Unrecognized strings return null; a null argument throws NullPointerException from
        // toLowerCase.
        return namesMap.get(value.toLowerCase());
    }

    @JsonValue
    public String toValue() {
        return name().toLowerCase();
    }
}
