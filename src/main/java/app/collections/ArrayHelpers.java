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
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    /**
     * The result is the formatted bytes joined with nothing between them. An empty array yields an
     * empty result.
     */
    public static String joinBytes(byte[] bytes, Function1 byteFormatter) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append((CharSequence) byteFormatter.invoke(Byte.valueOf(b)));
        }
        return sb.toString();
    }
}
