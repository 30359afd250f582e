package app.printer;

import f1.l_2;

/** Formats a single byte as two lowercase hex digits. */
public final class HexByteFormatter implements l_2 {

    @Override
    public Object e(Object byteObj) {
        byte b = (Byte) byteObj;
        // Negative bytes still give two digits: -1 gives "ff", 10 gives "0a".
        return String.format("%02x", b);
    }
}
