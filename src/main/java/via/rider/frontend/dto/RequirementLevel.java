/*
 * Three requirement levels, each carrying a lowercase description such as "mandatory" for
 * MANDATORY, returned by getDescription.
 */
package via.rider.frontend.dto;

import java.io.Serializable;

public enum RequirementLevel implements Serializable {
    NONE("none"),
    OPTIONAL("optional"),
    MANDATORY("mandatory");

    private String mDescription;

    RequirementLevel(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
