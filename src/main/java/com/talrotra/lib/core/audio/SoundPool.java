/*
 * Holds up to poolSize Sound copies of a single data source, so the same effect can overlap with
 * itself. allocateSound fills slots one at a time. play takes a free Sound, records it in the
 * shared nowPlaying list and starts it. When it completes, SoundReuser discards that player,
 * builds a fresh Sound in the same slot and returns it to freeSounds, unless the pool has been
 * released. latch guards the slots, freeSounds and released; nowPlaying is shared with
 * SoundsPlayer and is locked on itself.
 */
package com.talrotra.lib.core.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.talrotra.lib.utils.file.FileSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Logger;

final class SoundPool {
    private static final String LOG_TAG = SoundPool.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private final Sound[] pool;
    private final Context context;
    private float volume;
    /**
     * Sounds ready to play. play takes them from the end and recycled ones are put at the front,
     * so recently recycled players are used last.
     */
    private final ArrayList<Sound> freeSounds;
    /**
     * Number of filled slots, counted from index 0; slots at or beyond this count are never
     * played.
     */
    private int poolActualSize;
    private final FileSource dataSource;
    private final LinkedList<Sound> nowPlaying;
    /**
     * Once true, completed players are no longer replaced, so the pool empties as playback ends.
     */
    private boolean released = false;
    private final Object latch = new Object();

    /**
     * One instance per slot; it remembers which slot it must refill.
     */
    private final class SoundReuser implements MediaPlayer.OnCompletionListener {

        private final int soundIndex;

        public SoundReuser(final int soundIndex) { this.soundIndex = soundIndex; }

        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
            try {
                // A completed player is thrown away rather than rewound, and a fresh Sound takes
                // its slot.
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            catch (Throwable e) { LOG.severe("media player (android.media.MediaPlayer) has thrown an exception: " + e); }

            synchronized (latch) {
                // pool[soundIndex] still holds the completed Sound here, because the replacement
                // is only made below.
                synchronized(nowPlaying) { nowPlaying.remove(pool[soundIndex]); }

                if(!released) {
                    // Passes this as the listener, so the new Sound refills the same slot when it
                    // completes.
                    if(dataSource.isGeneralFile())  { pool[soundIndex] = new Sound(context, dataSource.getFile(), this);      }
                    else                            { pool[soundIndex] = new Sound(context, dataSource.getResourceId(), this); }

                    pool[soundIndex].setVolume(volume);
                    freeSounds.add(0, pool[soundIndex]);
                }
            }
        }
    }

    SoundPool(final Context context, final LinkedList<Sound> nowPlaying, final FileSource dataSource, final int poolSize) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }
        if(null == nowPlaying) { throw new IllegalArgumentException("'nowPlaying' must be non-null reference"); }

        this.context = context;
        this.dataSource = dataSource;

        if(poolSize <= 0) { throw new IllegalArgumentException(poolSize + " is not valid pool size"); }

        pool = new Sound[poolSize];
        freeSounds = new ArrayList<Sound>(poolSize);
        this.nowPlaying = nowPlaying;
    }

    boolean allocateSound() {
        // Each pool can be filled at most pool.length times; initPools never asks for more than
        // that.
        if(poolActualSize == pool.length) { throw new IllegalStateException("too much sounds"); }

        // A slot at this index can still hold the stub left by an earlier failed attempt, so it is
        // released before it is overwritten.
        if (null != pool[poolActualSize]) { pool[poolActualSize].release(); }

        if (dataSource.isGeneralFile()) { pool[poolActualSize] = new Sound(context, dataSource.getFile(), new SoundReuser(poolActualSize)); }
        else                            { pool[poolActualSize] = new Sound(context, dataSource.getResourceId(), new SoundReuser(poolActualSize)); }

        ++poolActualSize;

        boolean result;

        // On a stub the count is rolled back, so the same slot is tried again on the next call and
        // the method returns false.
        if (pool[poolActualSize - 1].isStub()) {
            --poolActualSize;
            result = false;
        }
        else { pool[poolActualSize - 1].setVolume(volume); freeSounds.add(pool[poolActualSize - 1]); result = true; }

        return result;
    }
// ------------------------------------------------------------------------------------------------------------------------

    void releaseWhenPlayedToEnd() {
        synchronized (latch) {
            released = true;
            for(int i = 0, size = freeSounds.size(); i < size; ++i) { freeSounds.get(i).release(); }
            freeSounds.clear();
        }
    }

    /**
     * Releases every filled slot, including players that are playing now, and removes them from
     * the shared list.
     */
    void release() {
        synchronized (latch) {
            released = true;
            for(int i = 0; i < poolActualSize; ++i) {
                final Sound pooledSound = pool[i];
                synchronized(nowPlaying) { nowPlaying.remove(pooledSound); }
                pooledSound.release();
            }
            freeSounds.clear();
        }
    }

    void play() {
        final Sound s;

        synchronized (latch) {
            // With no free player the request is dropped. For example, with pool size 2 and both
            // copies playing, a third play is silent.
            if(freeSounds.isEmpty()) { return; }
            s = freeSounds.remove(freeSounds.size() - 1);
            synchronized(nowPlaying) { nowPlaying.add(s); }
        }

        // Started outside the lock; s was already taken off freeSounds, so no other call can pick
        // it.
        s.play(false);
    }

    /**
     * True while any filled slot is not in freeSounds, that is, while it is playing.
     */
    boolean isPlaying() { synchronized(latch) { return freeSounds.size() != poolActualSize; } }

    /**
     * A stopped player never fires its completion callback, so every filled slot is put back into
     * freeSounds here. Sound.play prepares it again before it is reused.
     */
    void stop() {
        synchronized (latch) {
            freeSounds.clear();

            for(int i = 0; i < poolActualSize; ++i) {
                final Sound pooledSound = pool[i];
                pooledSound.stop();
                synchronized(nowPlaying) { nowPlaying.remove(pooledSound); }
                freeSounds.add(pooledSound);
            }
        }
    }

    void setVolume(final float soundVolume) {
        // Stored so that Sounds created later by allocateSound or SoundReuser get the same volume.
        volume = soundVolume;

        synchronized (latch) { for(int i = 0; i < poolActualSize; ++i) { pool[i].setVolume(soundVolume); } }
    }

}
