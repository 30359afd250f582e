/*
 * Checks that each app.media source hands a shared MediaPlayer a data source that the Robolectric
 * shadow records and can play. It also checks that BytesSource refuses Player while UrlSource
 * loads a new sound into it, and that ByteArrayDataSource.readAt clamps reads at the end of its
 * data.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import player.Player;

@RunWith(RobolectricTestRunner.class)
public class MediaSourcesTest {
    final MediaPlayer mediaPlayer = new MediaPlayer();

    @Before
    public void everySourceIsPlayable() {
        // The shadow MediaPlayer rejects a data source it has no media info for; this provider
        // gives every source default info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * start is only valid after prepare, so this walks the player through the whole path to
     * playing.
     */
    void assertPlays() throws Exception {
        mediaPlayer.prepare();
        mediaPlayer.start();
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void bytesSourcePlaysFromMemoryAndRefusesTheLowLatencyPlayer() throws Exception {
        BytesSource source = new BytesSource(new byte[] {1, 2, 3});
        source.setSource(mediaPlayer);
        assertEquals(DataSource.toDataSource(source.dataSource), shadowOf(mediaPlayer).getDataSource());
        assertPlays();
        assertThrows(IllegalStateException.class, () -> source.prepare(new Player()));
    }

    @Test
    public void urlSourcePlaysAUrlAndReloadsTheLowLatencyPlayer() throws Exception {
        UrlSource source = new UrlSource("https://example.com/beep.mp3", false);
        source.setSource(mediaPlayer);
        assertEquals(DataSource.toDataSource(source.url), shadowOf(mediaPlayer).getDataSource());
        assertPlays();

        Player player = new Player();
        // Loading an older sound first means the following prepare must replace the id, not merely
        // set it.
        new UrlSource("/sdcard/old.wav", true).prepare(player);
        int oldSound = player.soundId;
        source.prepare(player);
        assertTrue(player.soundId != oldSound);
        player.soundPool.play(player.soundId, 1, 1, 1, 0, 1);
        assertTrue(shadowOf(player.soundPool).wasPathPlayed(source.url));
    }

    @Test
    public void readAtClampsToWhatIsLeft() {
        ByteArrayDataSource data = new ByteArrayDataSource(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        byte[] buffer = new byte[4];
        // From position 8 of 10 bytes only 2 remain, so 2 is returned. Bytes 8 and 9 land at
        // buffer offsets 1 and 2, leaving 0 at offsets 0 and 3. Position 10 is the end and gives
        // -1.
        assertEquals(2, data.readAt(8, buffer, 1, 4));
        assertArrayEquals(new byte[] {0, 8, 9, 0}, buffer);
        assertEquals(-1, data.readAt(10, buffer, 0, 4));
    }
}
