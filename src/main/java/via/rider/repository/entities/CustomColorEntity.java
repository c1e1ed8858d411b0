/*
 * Plain holder for one themed color row. The no-argument constructor and setters serve the DAO
 * read path, and the two-argument constructor builds new rows. name is annotated non-null, so
 * callers must never pass or set null for it.
 */
package via.rider.repository.entities;

import android.support.annotation.NonNull;

/**
 * A themed color: the button color name it replaces and its value as a color string such as
 * "#FF0000".
 */
public class CustomColorEntity {
    @NonNull
    private String name;
    /**
     * No check is made here, so a null color string is stored and returned as given.
     */
    private String value;

    /**
     * Used by the DAO read path, which then sets every field.
     */
    public CustomColorEntity() {
    }

    public CustomColorEntity(@NonNull String name, String value) {
        this.name = name;
        this.value = value;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
