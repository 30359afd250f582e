/*
 * Each source either configures a MediaPlayer or loads the low-latency Player.
 */
package app.media;

import player.Player;

/** A source of audio for a MediaPlayer, or for the low-latency Player. */
public interface PlayerSource {
    void setSource(android.media.MediaPlayer mediaPlayer);

    void prepare(Player player);
}
