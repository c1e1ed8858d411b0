/*
 * A serializable, minimal counterpart of java.util.Optional offering of, ofNullable, empty, get,
 * isPresent and orElse. The private no-arg constructor creates the shared EMPTY instance, and the
 * other constructor rejects null. A null value therefore always means "empty", and every check
 * tests value against null.
 */
package via.rider.util;

import java.io.Serializable;
import java.util.NoSuchElementException;

public final class Optional<T> implements Serializable {

    private static final Optional<?> EMPTY = new Optional<>();

    private final T value;

    private Optional() {
        value = null;
    }

    public static <T> Optional<T> empty() {
        // The unchecked cast works for any T because EMPTY never holds a value.
        return (Optional<T>) EMPTY;
    }

    private Optional(T value) {
        if (value == null) {
            // of(null) throws here; use ofNullable for values that may be null.
            throw new NullPointerException();
        }
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : of(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Optional)) return false;

        Optional<?> other = (Optional<?>) obj;
        // Two empty instances are equal because both values are null. Otherwise equality is
        // delegated to value.equals.
        return value == other.value || (value != null && value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // Empty instances hash to 0, matching the equals rule above.
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return value != null ? String.format("Optional[%s]", value) : "Optional.empty";
    }
}
