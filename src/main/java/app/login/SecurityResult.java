/*
 * Holds one environment-check finding: a short code such as "repack" or "hook" and a user-facing
 * detail message, as built by ErrorChecker.check. Equality compares both fields null-safely,
 * hashCode combines them as code * 31 + detail, and toString prints them under the label Finding.
 */
package app.login;

import kotlin.jvm.internal.Intrinsics;

public final class SecurityResult {
    public final String code;
    public final String detail;

    public SecurityResult(String code, String detail) {
        Intrinsics.checkNotNullParameter(detail, "detail");
        this.code = code;
        this.detail = detail;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SecurityResult)) {
            return false;
        }
        SecurityResult other = (SecurityResult) o;
        return Intrinsics.areEqual(this.code, other.code)
                && Intrinsics.areEqual(this.detail, other.detail);
    }

    @Override
    public final int hashCode() {
        int codeHash = this.code.hashCode();
        int detailHash = this.detail.hashCode();
        return codeHash * 31 + detailHash;
    }

    @Override
    public final String toString() {
        return "Finding(code=" + this.code + ", detail=" + this.detail + ")";
    }
}
