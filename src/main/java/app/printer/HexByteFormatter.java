package app.printer;

import kotlin.jvm.functions.Function1;

/** Formats a single byte as two lowercase hex digits. */
public final class HexByteFormatter implements Function1 {

    @Override
    public Object invoke(Object byteObj) {
        byte b = (Byte) byteObj;
        // Negative bytes still give two digits: -1 gives "ff", 10 gives "0a".
        return String.format("%02x", b);
    }
}
