/*
 * Carries one announcement's four text fields (title, body, level and timeText) as an immutable
 * value with field-by-field equality and a readable string form.
 */
package app.login;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value type. equals tolerates null fields, but hashCode calls each field's hashCode, so all four
 * must be non-null.
 */
public final class Announcement {
    public final String title;
    public final String body;
    public final String level;
    public final String timeText;

    /**
     * No checks or parsing are done, so level and timeText are kept exactly as passed.
     */
    public Announcement(String title, String body, String level, String timeText) {
        this.title = title;
        this.body = body;
        this.level = level;
        this.timeText = timeText;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This also rejects null, since instanceof is false for it.
        if (!(o instanceof Announcement)) {
            return false;
        }
        Announcement other = (Announcement) o;
        // Null-safe, so two null titles compare equal.
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(body, other.body)) {
            return false;
        }
        if (!Intrinsics.areEqual(level, other.level)) {
            return false;
        }
        if (!Intrinsics.areEqual(timeText, other.timeText)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines fields in equals order with multiplier 31, so equal objects hash equally.
        int result = title.hashCode() * 31;
        result = (body.hashCode() + result) * 31;
        result = (level.hashCode() + result) * 31;
        return timeText.hashCode() + result;
    }

    @Override
    public final String toString() {
        // String concatenation prints a null field as the word null rather than throwing.
        return "Announcement(title=" + title + ", body=" + body + ", level=" + level + ", timeText=" + timeText + ")";
    }
}
