/*
 * Static helpers that estimate an iterable's size and wrap varargs in a list.
 */
package app.collections;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class CollectionHelpers {

    public static int sizeOrDefault(Iterable iterable) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        // A non-Collection iterable cannot report its size without being traversed, so 10 is
        // returned as a fixed estimate.
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    public static List asListOrEmpty(Object... elements) {
        if (elements.length > 0) {
            // Arrays.asList is a fixed-size view over the varargs array, not a copy.
            List list = Arrays.asList(elements);
            Intrinsics.checkNotNullExpressionValue(list, "asList(...)");
            return list;
        }
        return CollectionsKt.emptyList();
    }
}
