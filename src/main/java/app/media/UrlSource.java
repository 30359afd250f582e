/*
 * Describes media by a URL string plus a local flag. setSource passes the URL to a MediaPlayer.
 * prepare releases a Player and then assigns this source to it. Equality and hash code use both
 * fields, so the same URL with a different flag counts as a different source.
 */
package app.media;

import player.Player;

public final class UrlSource implements PlayerSource {
    public final String url;
    public final boolean isLocal;
    
    public UrlSource(String url, boolean isLocal) {
        this.url = url;
        this.isLocal = isLocal;
    }
    
    @Override
    public void setSource(android.media.MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.setDataSource(url);
        } catch (Throwable thrown) {
            // MediaPlayer.setDataSource(String) declares checked exceptions. rethrow lets them
            // escape unchanged without a throws clause. Its RuntimeException return type lets this
            // line be written as a throw statement, so the compiler sees the method end here.
            throw rethrow(thrown);
        }
    }
    
    @Override
    public void prepare(Player player) {
        player.release();
        player.setSource(this);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof UrlSource)) return false;
        
        UrlSource that = (UrlSource) obj;
        if (!url.equals(that.url)) return false;
        if (isLocal != that.isLocal) return false;
        
        return true;
    }
    
    @Override
    public int hashCode() {
        int result = url.hashCode();
        // Combines both fields that equals compares, so equal sources always get equal hash codes.
        result = 31 * result + Boolean.hashCode(isLocal);
        return result;
    }
    
    @Override
    public String toString() {
        return "UrlSource(url=" + url + ", isLocal=" + isLocal + ")";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased, so the
        // original throwable is thrown as is.
        throw (T) thrown;
    }
}
