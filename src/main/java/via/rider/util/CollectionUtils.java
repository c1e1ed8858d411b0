package via.rider.util;

import java.util.Collection;
import java.util.List;

/**
 * A Utils for any java {@link java.util.Collection} instances.
 *
 */
public class CollectionUtils {

    /**
     * Returns true if a {@link Collection} instance is {@code null} or it's empty.
     *
     * @param collection the given collection to check.
     * @return true if the the {@link Collection} is {@code null} or it's empty.
     */
    public static boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Checks that none of the elements within {@code list} is found in {@code collection}.
     *
     * @param collection the collection to check.
     * @param list       the list of items that will be checked against {@code collection}.
     * @return true if no item within {@code list} is found in {@code collection}.
     */
    public static boolean containsNone(List<?> collection, List<?> list) {
        boolean result = true;
        // An empty list yields true. The loop stops at the first element the collection contains,
        // as decided by its contains method.
        for (Object value : list) {
            result = result && !collection.contains(value);
            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * Checks whether the the content, of the two given {@link List}s, are equal.
     *
     * @param list1 the first item.
     * @param list2 the second item.
     * @return {@code true} if and only if the given {@link List}s are not null.
     * and they have the same size and every two pair of the corresponding elements, are equal.
     */
    public static boolean listsEqual(List<?> list1, List<?> list2) {
        // Two null lists compare as not equal. List.equals also requires the same order, so [1, 2]
        // and [2, 1] differ.
        return (list1 != null && list2 != null) && list1.equals(list2);
    }

}
