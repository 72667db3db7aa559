/*
 * Formats one byte as two hex digits, for use as a per-byte mapper such as the uppercase one
 * ErrorChecker builds with type 3. The Byte formatter treats negatives as unsigned, so -1 gives
 * "ff" or "FF". The no-argument invoke only returns Unit.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;

// map แปลงไบต์เป็นเลขฐาน 16 สองหลัก: type 0 ได้ตัวพิมพ์เล็ก ค่าอื่นได้ตัวพิมพ์ใหญ่
public final class Attempts implements Function0, Function1 {
    public final int type;

    public Attempts(int type) {
        this.type = type;
    }

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object o) {
        Byte value = (Byte) o;
        switch (this.type) {
            case 0:
                return String.format("%02x", Arrays.copyOf(new Object[]{value}, 1));
            default:
                return String.format("%02X", Arrays.copyOf(new Object[]{value}, 1));
        }
    }
}
