/*
 * Runs the two app.media sources against Robolectric's MediaPlayer and the SoundPool-backed
 * Player, and prints what each step produced. Each source is set on a fresh MediaPlayer, and that
 * player's shadow state is printed. The URL source then loads a sound into Player. The in-memory
 * source is expected to throw IllegalStateException there, and the exception is caught and printed
 * rather than failing the run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import app.media.BytesSource;
import app.media.UrlSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import player.Player;

/** A short example of app.media on Robolectric's MediaPlayer and SoundPool (README.md). */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {
    @Test
    public void run() {
        // Every data source gets default media info, so the shadow MediaPlayer accepts both
        // sources below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        BytesSource bytes = new BytesSource(new byte[] {'R', 'I', 'F', 'F'});
        MediaPlayer bytesPlayer = new MediaPlayer();
        bytes.setSource(bytesPlayer);
        System.out.println("MediaPlayer " + shadowOf(bytesPlayer).getState() + " with " + bytes.dataSource.getSize()
                + " bytes from memory");

        UrlSource url = new UrlSource("https://example.com/sounds/beep.mp3", false);
        MediaPlayer urlPlayer = new MediaPlayer();
        url.setSource(urlPlayer);
        System.out.println("MediaPlayer " + shadowOf(urlPlayer).getState() + " with " + url.url);

        Player player = new Player();
        url.prepare(player);
        System.out.println("Player loaded sound " + player.soundId + " from " + url);
        try {
            bytes.prepare(player);
        } catch (IllegalStateException e) {
            System.out.println("Player refused " + bytes + ": " + e.getMessage());
        }
    }
}
