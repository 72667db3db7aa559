/*
 * Immutable, serializable holder of two nullable values, with value-based equality, hashing and a
 * parenthesised string form.
 */
package app.common;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) other;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so both
        // components are compared null-safely.
        return Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second);
    }

    public final int hashCode() {
        Object first = this.first;
        int secondHash = 0;
        // A null component hashes as 0; for example, component hashes 2 and 3 give 2 * 31 + 3 =
        // 65.
        int hashCode = (first == null ? 0 : first.hashCode()) * 31;
        Object second = this.second;
        if (second != null) {
            secondHash = second.hashCode();
        }
        return hashCode + secondHash;
    }

    public final String toString() {
        // For example, first "a" and second null produce "(a, null)".
        return "(" + this.first + ", " + this.second + ')';
    }
}
