/*
 * Holds one update-check result as ten public final values: an enabled flag, title and message
 * text, latest version code and name, a minimum code, APK URL, size and SHA-256 text, and a
 * changelog. isUpdatable makes the one decision from minCode and apkUrl. equals, hashCode and
 * toString treat the object as a plain value over all ten fields, in declaration order. There are
 * no setters, so an instance never changes after construction.
 */
package app;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInfo {
    public final boolean enabled;
    public final String title;
    public final String message;
    public final int latestCode;
    public final String latestName;
    public final int minCode;
    public final String apkUrl;
    public final long apkSize;
    public final String apkSha256;
    public final String changelog;

    /**
     * Stores the arguments as given, with no null or range checks, so a null String only fails
     * later in hashCode or isUpdatable.
     */
    public UpdateInfo(boolean enabled, String title, String message, int latestCode, String latestName, int minCode,
                      String apkUrl, long apkSize, String apkSha256, String changelog) {
        this.enabled = enabled;
        this.title = title;
        this.message = message;
        this.latestCode = latestCode;
        this.latestName = latestName;
        this.minCode = minCode;
        this.apkUrl = apkUrl;
        this.apkSize = apkSize;
        this.apkSha256 = apkSha256;
        this.changelog = changelog;
    }

    /**
     * True only when minCode exceeds 14, this version, and apkUrl is non-empty. Example: minCode 15
     * with a URL gives true, minCode 14 gives false. A null apkUrl throws.
     */
    public final boolean isUpdatable() {
        // The && short-circuits, so apkUrl is read only when minCode is above 14. For example,
        // minCode 14 with a null apkUrl returns false without throwing.
        return 14 < minCode && apkUrl.length() > 0;
    }

    /**
     * Compares every field, including changelog and apkSha256. Any change in server-sent text
     * makes two infos unequal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false. The class is final, so no
        // subclass can break symmetry.
        if (!(o instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo other = (UpdateInfo) o;
        if (enabled != other.enabled) {
            return false;
        }
        // Intrinsics.areEqual counts two nulls as equal and otherwise calls equals on the first
        // value.
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(message, other.message)) {
            return false;
        }
        if (latestCode != other.latestCode) {
            return false;
        }
        if (!Intrinsics.areEqual(latestName, other.latestName)) {
            return false;
        }
        if (minCode != other.minCode) {
            return false;
        }
        if (!Intrinsics.areEqual(apkUrl, other.apkUrl)) {
            return false;
        }
        if (apkSize != other.apkSize) {
            return false;
        }
        if (!Intrinsics.areEqual(apkSha256, other.apkSha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(changelog, other.changelog)) {
            return false;
        }
        return true;
    }

    /**
     * Every String field is dereferenced, so all must be non-null.
     */
    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. Each later step adds a field
        // hash and multiplies by 31, wrapping on int overflow.
        int result = Boolean.hashCode(enabled) * 31;
        result = (title.hashCode() + result) * 31;
        result = (message.hashCode() + result) * 31;
        result = (Integer.hashCode(latestCode) + result) * 31;
        result = (latestName.hashCode() + result) * 31;
        result = (Integer.hashCode(minCode) + result) * 31;
        result = (apkUrl.hashCode() + result) * 31;
        result = (Long.hashCode(apkSize) + result) * 31;
        result = (apkSha256.hashCode() + result) * 31;
        return changelog.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Prints as "Info(...)", not under the class name.
        return "Info(enabled=" + enabled + ", title=" + title + ", message=" + message + ", latestCode=" + latestCode
                + ", latestName=" + latestName + ", minCode=" + minCode + ", apkUrl=" + apkUrl + ", apkSize="
                + apkSize + ", apkSha256=" + apkSha256 + ", changelog=" + changelog + ")";
    }
}
