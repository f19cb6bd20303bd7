/*
 * Wraps one Android MediaPlayer built from a raw resource id or a file, and falls back to a stub
 * (a null player) when creation fails, so playback calls then do nothing. Callers build it, may
 * set the volume, then play; stop marks the player so that the next play prepares it again before
 * starting. Release frees the player and clears the reference, which turns the instance into a
 * stub. Exceptions thrown by the player in setVolume, play, stop and release are logged and
 * swallowed.
 */
package com.talrotra.lib.core.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.util.logging.Logger;

final class Sound {
    private static final String LOG_TAG = Sound.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Null means stub: the resource id was 0, MediaPlayer.create failed, or release has run.
     */
    private MediaPlayer sound;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    /**
     * Set by stop. A stopped MediaPlayer must be prepared again before start, so play checks this
     * flag.
     */
    private boolean stopped = false;

    Sound(final Context context, final int resource, final MediaPlayer.OnCompletionListener onCompletionListener) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }

        // A resource id of 0 is what Resources.getIdentifier returns for an unknown name. In this
        // branch the listener is not stored, so getOnCompletionListener returns null.
        if(0 == resource) {
            LOG.severe("failed to create sound: resource id is 0");
            sound = null;
        }
        else {
            sound = MediaPlayer.create(context, resource);
            this.onCompletionListener = onCompletionListener;
            // MediaPlayer.create returns null when it cannot build the player, and the object then
            // stays a stub.
            if(null == sound) {
                LOG.severe("failed to create sound: not enough memory");
            }
            else if(null != onCompletionListener) {
                sound.setOnCompletionListener(onCompletionListener);
            }
        }
    }

    Sound(final Context context, final File sdCardFile, final MediaPlayer.OnCompletionListener onCompletionListener) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }
        if(null == sdCardFile) { throw new IllegalArgumentException("'sdCardFile' must be non-null reference"); }

        sound = MediaPlayer.create(context, Uri.fromFile(sdCardFile));
        this.onCompletionListener = onCompletionListener;

        if(null == sound) {
            LOG.severe("failed to create sound from " + sdCardFile.getPath());
        }
        else if(null != onCompletionListener) {
            sound.setOnCompletionListener(onCompletionListener);
        }
    }

    Sound(final Context context, final File sdCardFile) {
        this(context, sdCardFile, (MediaPlayer.OnCompletionListener)null);
    }

    Sound(final Context context, final int resource) {
        this(context, resource, (MediaPlayer.OnCompletionListener)null);
    }

    boolean isStub() { return null == sound; }

    void setVolume(final float factor) {
        try {
            if (null != sound) { sound.setVolume(factor, factor); }
        }
        catch(Throwable e) { LOG.severe("failed to set volume: " + e.toString()); }
    }

    void play(final boolean isLooped) {
        if(null != sound) {
            try {
                if(stopped) {
                    // Prepares again only after stop; a player that has just been created or has
                    // completed can start directly.
                    sound.prepare();
                    stopped = false;
                }

                sound.setLooping(isLooped);
                sound.start();
            }
            catch(Throwable e) { LOG.severe("play: " + e.toString()); }
        }
    }

    void release() {
        if(null != sound) {
            try {
                // The listener is detached first so that no completion callback reaches a released
                // player.
                sound.setOnCompletionListener(null);
                sound.release();
            }
            catch(Throwable e) { LOG.severe("release: " + e.toString()); }
            finally { sound = null; }
        }
    }

    void stop() {
        try {
            if(null != sound) {
                sound.stop();
                // The flag is set only when stop did not throw, so a failed stop does not force a
                // prepare on the next play.
                stopped = true;
            }
        }
        catch(Throwable e) { LOG.severe("failed to stop sound: " + e); }
    }

    boolean isStopped() { return stopped; }

    MediaPlayer.OnCompletionListener getOnCompletionListener() { return onCompletionListener; }
}
