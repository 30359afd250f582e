/*
 * Owns one SoundPool and the id of its single loaded sound. setSource loads a url at priority 1,
 * and release unloads it.
 */
package player;

import android.media.SoundPool;

import app.media.UrlSource;

/** The LOW_LATENCY mode player: plays one sound loaded into a SoundPool. */
public final class Player {
    public final SoundPool soundPool = new SoundPool.Builder().build();

    /** The id of the sound loaded from the current source, null when none is. */
    public Integer soundId;

    public void setSource(UrlSource source) {
        soundId = soundPool.load(source.url, 1);
    }

    public void release() {
        // With nothing loaded, release does nothing, so calling it twice is harmless.
        if (soundId != null) {
            soundPool.unload(soundId);
            soundId = null;
        }
    }
}
