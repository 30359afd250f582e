/*
 * Presents a fixed in-memory byte array to MediaPlayer as a random-access source: each read copies
 * a slice out of the array, and getSize reports the full array length.
 */
package app.media;

import android.media.MediaDataSource;

/** Serves an in-memory byte array to a MediaPlayer. */
public final class ByteArrayDataSource extends MediaDataSource {
    public final byte[] bytes;

    public ByteArrayDataSource(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public synchronized void close() {}

    @Override
    public synchronized long getSize() {
        return bytes.length;
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) {
        // A read that starts at or past the end returns -1, which marks end of data.
        if (position >= bytes.length) return -1;
        long remaining = bytes.length - position;
        // Clamps the read to the bytes left. For example, length 10, position 8 and size 5 give
        // remaining 2 and toRead 2. The int casts hold because position is below the array length
        // here.
        int toRead = (int) (position + size > bytes.length ? remaining : size);

        System.arraycopy(bytes, (int) position, buffer, offset, toRead);
        return toRead;
    }
}
