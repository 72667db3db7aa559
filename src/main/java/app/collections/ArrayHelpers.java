/*
 * Static helpers for arrays: one copies a range of elements between object arrays, the other
 * builds a string from a byte array by passing each byte through a caller-supplied formatter.
 */
package app.collections;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public abstract class ArrayHelpers {

    /**
     * Copies source indices startIndex up to endIndex (exclusive) into destination starting at
     * index destinationOffset. For example, startIndex=2 and endIndex=5 copy three elements.
     */
    public static final void arrayCopy(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        Intrinsics.checkNotNullParameter(source, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        // The copy length is endIndex minus startIndex, so endIndex below startIndex, or a range
        // past either array's end, makes System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static String joinBytes(byte[] bArr, Function1 byteFormatter) throws IOException {
        StringBuilder sb = new StringBuilder();
        // A prefix goes first, a separator goes before every element after the first (the counter
        // reaches 2 on the second byte), and a postfix goes last.
        sb.append((CharSequence) "");
        int i = 0;
        for (byte b : bArr) {
            i++;
            if (i > 1) {
                sb.append((CharSequence) "");
            }
            // The formatter's result is cast to CharSequence, so any other return type throws
            // ClassCastException.
            sb.append((CharSequence) byteFormatter.invoke(Byte.valueOf(b)));
        }
        sb.append((CharSequence) "");
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return sb2;
    }
}
