/*
 * Wraps a byte array in a ByteArrayDataSource and hands that data source to a MediaPlayer through
 * setSource. prepare always throws, so this source can only be used through the MediaPlayer path.
 * Equality, hash code and text form all delegate to the single data source.
 */
package app.media;

import player.Player;

public final class BytesSource implements PlayerSource {
    public final ByteArrayDataSource dataSource;
    
    public BytesSource(byte[] bytes) {
        // Each instance builds its own data source, so equality between two separately built
        // sources rests on that data source's equals, not on the byte contents.
        this.dataSource = new ByteArrayDataSource(bytes);
    }
    
    @Override
    public void setSource(android.media.MediaPlayer mediaPlayer) {
        mediaPlayer.setDataSource(dataSource);
    }
    
    @Override
    public void prepare(Player player) {
        throw new IllegalStateException(
            "Bytes sources are not supported on LOW_LATENCY mode yet."
        );
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BytesSource)) return false;
        
        BytesSource that = (BytesSource) other;
        return dataSource.equals(that.dataSource);
    }
    
    @Override
    public int hashCode() {
        return dataSource.hashCode();
    }
    
    @Override
    public String toString() {
        return "BytesSource(dataSource=" + dataSource + ")";
    }
}
