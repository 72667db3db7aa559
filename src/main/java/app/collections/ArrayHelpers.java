package app.collections;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public abstract class ArrayHelpers {

    /**
     * Copies source indices i2 up to i3 (exclusive) into destination starting at index i. For
     * example, i2=2 and i3=5 copy three elements.
     */
    public static final void arrayCopy(Object[] objArr, Object[] objArr2, int i, int i2, int i3) {
        Intrinsics.checkNotNullParameter(objArr, "<this>");
        Intrinsics.checkNotNullParameter(objArr2, "destination");
        System.arraycopy(objArr, i2, objArr2, i, i3 - i2);
    }

    /**
     * Prefix, separator and suffix are all empty, so the result is the formatted bytes joined with
     * nothing between them. An empty array yields an empty result.
     */
    public static String joinBytes(byte[] bArr, Function1 byteFormatter) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "");
        int i = 0;
        for (byte b : bArr) {
            i++;
            if (i > 1) {
                sb.append((CharSequence) "");
            }
            sb.append((CharSequence) byteFormatter.invoke(Byte.valueOf(b)));
        }
        sb.append((CharSequence) "");
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return sb2;
    }
}
