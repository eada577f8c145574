/*
 * Supplies the byte encodings the state store uses: UTF-8 for text, eight-byte big-endian for
 * longs, and an emptiness test for stored values.
 */
package aws157.instancecontroller.statestore;

import com.google.common.primitives.Longs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StateStoreUtils {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final byte[] EMPTY_STRING = "".getBytes(UTF_8);
    public static final byte[] ZERO = StateStoreUtils.toBytes(0);

    // Convert a long to a big-endian byte array.
    public static byte[] toBytes(long val) {
        return Longs.toByteArray(val);
    }

    /**
     * Reads the first eight bytes as big-endian; Guava throws IllegalArgumentException for shorter
     * arrays.
     */
    public static long fromBytes(byte[] val) {
        return Longs.fromByteArray(val);
    }

    public static boolean isNullOrEmpty(byte[] data) {
        return data == null || data.length == 0 || Arrays.equals(data, EMPTY_STRING);
    }
}
