/*
 * Immutable value holding the outcome of one login attempt: a success flag, user id and name, a
 * sign and time string, and an error message. The constructor fills defaults from a bitmask, then
 * requires every string to be non-null, and equals, hashCode and toString all cover the six
 * fields.
 */
package app.login;

import kotlin.jvm.internal.Intrinsics;

public final class LoginResult {
    public final boolean success;
    public final String userId;
    public final String userName;
    public final String sign;
    public final String time;
    public final String error;

    /**
     * Each set bit in mask replaces one string with "": 2 userId, 4 userName, 8 sign, 16 time, 32
     * error; success has no default bit. LoginTask passes 30 (2+4+8+16), so the four user fields
     * become "" and only its error message is kept.
     */
    public LoginResult(boolean success, String userId, String userName, String sign, String time, String error, int mask) {
        if ((mask & 2) != 0) {
            userId = "";
        }
        if ((mask & 4) != 0) {
            userName = "";
        }
        if ((mask & 8) != 0) {
            sign = "";
        }
        if ((mask & 16) != 0) {
            time = "";
        }
        if ((mask & 32) != 0) {
            error = "";
        }
        // The checks run after the defaults, so a null argument is accepted only when its mask bit
        // is set; any other null throws here.
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(userName, "userName");
        Intrinsics.checkNotNullParameter(sign, "sign");
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(error, "error");
        this.success = success;
        this.userId = userId;
        this.userName = userName;
        this.sign = sign;
        this.time = time;
        this.error = error;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            return (other instanceof LoginResult) && this.success == ((LoginResult) other).success && this.userId.equals(((LoginResult) other).userId) && this.userName.equals(((LoginResult) other).userName) && this.sign.equals(((LoginResult) other).sign) && this.time.equals(((LoginResult) other).time) && this.error.equals(((LoginResult) other).error);
        }
        return true;
    }

    public final int hashCode() {
        // Standard 31-multiplier fold starting from success, so results that are equal by equals
        // also share a hash code.
        return this.error.hashCode() + ((this.time.hashCode() + ((this.sign.hashCode() + ((this.userName.hashCode() + ((this.userId.hashCode() + (Boolean.hashCode(this.success) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Result(success=" + this.success + ", userId=" + this.userId + ", userName=" + this.userName + ", sign=" + this.sign + ", time=" + this.time + ", error=" + this.error + ")";
    }
}
