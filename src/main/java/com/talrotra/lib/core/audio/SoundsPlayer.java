/*
 * Process-wide singleton that manages sound effects and one background music track. Effects are
 * loaded from a SoundInfo array, a single SoundInfo or an XML resource. Each becomes a SoundPool
 * at the index that getSoundId returns for its name, and playSound plays it by that index. Music
 * is one Sound whose completion listener, musicStarter, schedules a replay through musicScheduler
 * after a delay between minMusicDelay and maxMusicDelay milliseconds, so the track repeats until
 * stopMusicTrack sets musicStopped. loadSettings reads volumes and on/off flags from
 * PreferencesController and divides integer levels by 16.
 */
package com.talrotra.lib.core.audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.utils.XmlNodeVisitor;
import com.talrotra.lib.utils.XmlTraversal;
import com.talrotra.lib.utils.file.FileSource;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SoundsPlayer {
    private static final String LOG_TAG = SoundsPlayer.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    public static final int INVALID_SOUND_ID = -1;
    public static final float MAX_VOLUME = 1.0f;
    public static final float MIN_VOLUME = 0.0f;

    private static final int PLAY_MUSIC = 0;

    private final int poolsCapacity;
    /**
     * Maps a sound name to its index in sounds.
     */
    private final TObjectIntHashMap<String> soundsMap = new TObjectIntHashMap<String>();
    private final ArrayList<SoundPool> sounds = new ArrayList<SoundPool>();
    /**
     * Shared with every SoundPool, which adds effects here as they start; stopSoundTracks stops
     * them all. Access is synchronized on the list itself.
     */
    private final LinkedList<Sound> runningSounds = new LinkedList<Sound>();
    private Sound currentMusicTrack;
    /**
     * Resource id of the current track, 0 when the track comes from a file, INVALID_SOUND_ID
     * before any track has played.
     */
    private int currentMusicTrackResource = INVALID_SOUND_ID;
    /**
     * One-shot flag: the next stopMusicTrack call only clears it.
     */
    private boolean ignoreNextMusicStop = false;
    private boolean musicStopped = true;
    private boolean musicEnabled = true;
    private boolean effectsEnabled = true;
    private float effectsVolume = 1.0f;
    /**
     * Stays 0 until loadSettings runs, so music is silent until then.
     */
    private float musicVolume = 0.0f;
    private int maxMusicDelay = 0;
    private int minMusicDelay = 0;

    /**
     * Handler(Callback) binds to the Looper of the thread that creates the SoundsPlayer. The
     * musicStopped check skips a replay when the music was stopped after the message was
     * scheduled.
     */
    private final Handler musicScheduler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            if((PLAY_MUSIC == msg.what) && (null != currentMusicTrack) && (!musicStopped)) { currentMusicTrack.play(false); }
            return false;
        }
    });

    private final MediaPlayer.OnCompletionListener musicStarter = new MediaPlayer.OnCompletionListener() {
        private final Random random = new Random();

        @Override
        public void onCompletion(final MediaPlayer music) {
            // When min equals max the fixed delay is used, because Random.nextInt(0) would throw.
            // For example, min 1000 and max 3000 give a delay from 1000 to 2999 ms.
            if(maxMusicDelay - minMusicDelay == 0) { musicScheduler.sendEmptyMessageDelayed(PLAY_MUSIC, minMusicDelay); }
            else { musicScheduler.sendEmptyMessageDelayed(PLAY_MUSIC, minMusicDelay + random.nextInt(maxMusicDelay - minMusicDelay)); }
        }
    };

    private static SoundsPlayer ourInstance;

    /**
     * Calls after the first do nothing. The constructor itself stores the instance in ourInstance,
     * so the result of new does not need to be kept.
     */
    public static void setup(final Activity context, final int poolsCapacity) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }

        if (null == ourInstance) {
            new SoundsPlayer(poolsCapacity);
            ourInstance.loadSettings(context);
        }
    }

    public static SoundsPlayer getInstance() { return ourInstance; }

    private enum Option {
        INTERRUPT_PLAYING_SOUNDS,
        DO_NOT_UNLOAD_NOW_PLAYING
    }

    /**
     * DO_NOT_UNLOAD_NOW_PLAYING lets pools that are playing finish first; INTERRUPT_PLAYING_SOUNDS
     * releases every pool at once. Resetting soundsLoaded and soundsListFile makes the next XML
     * load run again.
     */
    private void unloadSounds(final Option option) {
        if(Option.DO_NOT_UNLOAD_NOW_PLAYING == option) {
            for(int i = 0, size = sounds.size(); i < size; ++i) {
                final SoundPool sound = sounds.get(i);
                if(sound.isPlaying()) { sound.releaseWhenPlayedToEnd(); }
                else { sound.release(); }
            }
        }
        else {
            for(int i = 0, size = sounds.size(); i < size; ++i) {
                final SoundPool sound = sounds.get(i);
                sound.release();
            }
        }

        soundsMap.clear();
        sounds.clear();
        soundsLoaded = false;
        soundsListFile = 0;
    }

    /**
     * uniqueId must equal the position the pool gets in sounds; every caller passes sounds.size()
     * before the add.
     */
    private void storeSound(final SoundPool sound, final String name, final int uniqueId) {
        soundsMap.put(name, uniqueId);
        sounds.add(sound);
    }

    public SoundsPlayer(final int poolsCapacity) {
        // The constructor is public, but a second instance throws.
        if(null != ourInstance) { throw new IllegalStateException("singleton already created"); }
        ourInstance = this;
        this.poolsCapacity = poolsCapacity;
    }
// ------------------------------------------------------------------------------------------------------------------------

    public void setMusicDelay(final int minMusicDelay, final int maxMusicDelay) {
        if(maxMusicDelay < 0) {
            throw new IllegalArgumentException(maxMusicDelay + " is not a valid delay: must be greater or equals zero");
        }
        else if(minMusicDelay < 0) {
            throw new IllegalArgumentException(minMusicDelay + " is not a valid delay: must be greater or equals zero");
        }
        else if(minMusicDelay > maxMusicDelay) {
            throw new IllegalArgumentException("minMusicDelay is greater than maxMusicDelay");
        }

        this.maxMusicDelay = maxMusicDelay;
        this.minMusicDelay = minMusicDelay;
    }

    /**
     * Appends to the loaded set without unloading it. initPools(usedSounds) fills only the new
     * pool. A repeated name points the map at the new pool, and the old pool stays in the list.
     */
    public void addSound(final Context context, final SoundInfo sound) {
        if(null == sound) { throw new IllegalArgumentException("'sound' must be non-null reference"); }
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }

        final SoundPool pool = new SoundPool(context, runningSounds, sound.getResource(), poolsCapacity);
        pool.setVolume(effectsVolume);
        final int usedSounds = sounds.size();
        storeSound(pool, sound.getName(), sounds.size());
        initPools(usedSounds);
    }

    public void loadSounds(final Context context, final SoundInfo[] allSounds) {
        if(null == allSounds) { throw new IllegalArgumentException("'allSounds' must be non-null reference"); }
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }

        // Pools that are playing finish before they are freed, while ids start again from 0.
        unloadSounds(Option.DO_NOT_UNLOAD_NOW_PLAYING);

        for(int i = 0, size = allSounds.length; i < size; ++i) {
            final SoundInfo sound = allSounds[i];
            final SoundPool pool = new SoundPool(context, runningSounds,sound.getResource(), poolsCapacity);
            pool.setVolume(effectsVolume);
            storeSound(pool, sound.getName(), sounds.size());
        }

        initPools();
        soundsLoaded = true;
        soundsListFile = 0;
    }

    private boolean soundsLoaded;
    private int soundsListFile = 0;

    public void loadSoundsAccordingXmlConfiguration(final Context context, final int xmlId) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }

        // Skips loading when the same XML id is already loaded.
        if(!soundsLoaded || soundsListFile != xmlId) {
            unloadSounds(Option.DO_NOT_UNLOAD_NOW_PLAYING);

            final Resources resources = context.getResources();
            final XmlResourceParser parser = resources.getXml(xmlId);

            try {
                XmlTraversal.visitNodes("sound", "sounds", parser, new XmlNodeVisitor() {
                    @Override
                    public void visit(final XmlPullParser nodeHolder) {
                        final String name = nodeHolder.getAttributeValue(null, "name");
                        final String resource = nodeHolder.getAttributeValue(null, "resource");
                        if(null != name && null != resource) {
                            // Entries with no matching raw resource are skipped, so ids count only
                            // the entries that were accepted.
                            final int soundResource = resources.getIdentifier(resource, "raw", context.getPackageName());
                            if (0 != soundResource) {
                                final SoundPool pool = new SoundPool(context, runningSounds,new FileSource(soundResource), poolsCapacity);
                                pool.setVolume(effectsVolume);
                                storeSound(pool, name, sounds.size());
                            }
                            else { LOG.severe("resource for sound named '" + name + "' could not be found"); }
                        }
                        else { LOG.severe("found bad 'sound' node: no 'name' or 'resource' attribute(s)"); }
                    }
                });

                initPools();
                // Recorded only after a successful parse; on failure soundsListFile stays 0, so
                // the next call loads again.
                soundsListFile = xmlId;
            }
            catch (IOException e) {
                LOG.severe("failed to load sounds config from xml: " + e.getMessage());
                e.printStackTrace();
            }
            catch (XmlPullParserException e) {
                LOG.severe("failed to load sounds config from xml: " + e.getMessage());
                e.printStackTrace();
            }
            finally {
                // The parser is closed whether or not parsing failed.
                parser.close();
            }

            soundsLoaded = true;
        }
    }
// ------------------------------------------------------------------------------------------------------------------------

    private void initPools() { initPools(0); }

    /**
     * Fills the pools round-robin: the outer loop is one round per copy. With capacity 3 and pools
     * A and B the order is A, B, A, B, A, B. A failed allocation is only logged, so that pool ends
     * up with fewer copies, and soonLoadedIndex counts from the start index.
     */
    private void initPools(final int from) {
        for(int i = 0; i < poolsCapacity; ++i) {
            int soonLoadedIndex = 0;
            for(int j = from, size = sounds.size(); j < size; ++j, ++soonLoadedIndex) {
                final SoundPool soundPool = sounds.get(j);
                if (soundPool.allocateSound()) { continue; }
                LOG.severe("error while loading sounds: poolsCapacity == " + poolsCapacity + "; sound pool index == " + soonLoadedIndex + "; pools count == " + sounds.size());
            }
        }
    }

    public void playSound(final int poolIndex) {
        // Invalid ids and disabled effects are ignored silently; only an out-of-range id is
        // logged.
        if(INVALID_SOUND_ID != poolIndex && effectsEnabled) {
            if(poolIndex >= 0 && sounds.size() > poolIndex) { sounds.get(poolIndex).play(); }
            else {
                LOG.severe("playSound: sound id '" + poolIndex + "' is invalid");
            }
        }
    }

    public void playMusicTrack(final Context context, final FileSource musicFileSource) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }
        if(null == musicFileSource) { throw new IllegalArgumentException("'musicFileSource' must be non-null reference"); }
        if(musicFileSource.isGeneralFile()) { playMusicTrack(context, musicFileSource.getFile()); }
        else { playMusicTrack(context, musicFileSource.getResourceId());}
    }

    /**
     * Always restarts the track, even for the same file, and sets the resource id to 0 for a
     * file-based track.
     */
    public void playMusicTrack(final Context context, final File sdCardFile) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }
        if(null == sdCardFile) { throw new IllegalArgumentException("'sdCardFile' must be non-null reference"); }

        if(musicEnabled) {
            if (null != currentMusicTrack) {
                currentMusicTrack.stop();
                currentMusicTrack.release();
                currentMusicTrack = null;
            }

            currentMusicTrackResource = 0;
            currentMusicTrack = new Sound(context, sdCardFile, musicStarter);
            currentMusicTrack.setVolume(musicVolume);
            musicStopped = false;
            currentMusicTrack.play(false);
        }
    }

    public void playMusicTrack(final Context context, final int resourceId) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }

        // The same resource is not restarted while it plays. It is restarted only when it differs
        // or when the current track was stopped. Nothing happens when music is disabled.
        if(musicEnabled && (currentMusicTrackResource != resourceId || (null != currentMusicTrack && currentMusicTrack.isStopped()))) {
            if(null != currentMusicTrack) {
                currentMusicTrack.stop();
                currentMusicTrack.release();
                currentMusicTrack = null;
            }

            currentMusicTrackResource = resourceId;
            currentMusicTrack = new Sound(context, currentMusicTrackResource, musicStarter);
            currentMusicTrack.setVolume(musicVolume);
            musicStopped = false;
            currentMusicTrack.play(false);
        }
    }

    public void stopSoundTracks() {
        // Locks the shared list that the pools also lock, and stops each running effect before
        // clearing it.
        synchronized (runningSounds) {
            for(int i = 0, size = runningSounds.size(); i < size; ++i) {
                final Sound running = runningSounds.get(i);
                running.stop();
            }

            runningSounds.clear();
        }
    }

    public void stopMusicTrack() {
        // Consumes the one-shot flag set by ignoreNextMusicStop and leaves the music playing.
        if (ignoreNextMusicStop) { ignoreNextMusicStop = false; }
        else {
            if(null != currentMusicTrack) { currentMusicTrack.stop(); }
            // Also cancels a pending delayed repeat.
            musicScheduler.removeMessages(PLAY_MUSIC);
            // Makes any scheduled replay that is already queued do nothing when it is delivered.
            musicStopped = true;
        }
    }

    public void setEffectsVolume(final float volume) {
        // The value is stored before the check, so pools created later still get it.
        effectsVolume = volume;

        if(soundsLoaded) { for(int i = 0, size = sounds.size(); i < size; i++) { sounds.get(i).setVolume(volume); } }
    }

    public int getSoundId(final String soundName) {
        int result;

        // The contains check is needed because a Trove get on a missing key returns the no-entry
        // value, 0 by default, which is also a valid index.
        if(soundsMap.contains(soundName)) { result = soundsMap.get(soundName); }
        else {
            result = INVALID_SOUND_ID;
            LOG.fine("getSoundId: failed to find id for sound named '" + soundName + "'");
        }

        return result;
    }

    public void loadSettings(final Activity context) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference");}

        final PreferencesController preferencesController = new PreferencesController(context);

        final int musicVolume = preferencesController.getMusicVolume();
        final int effectsVolume = preferencesController.getEffectsVolume();
        final boolean musicEnabled = preferencesController.isMusicEnabled();
        final boolean effectsEnabled = preferencesController.areEffectsEnabled();

        loadSettings(context, musicVolume, effectsVolume, musicEnabled, effectsEnabled);
    }

    public void loadSettings(final Context context, final int musicVolume, final int effectsVolume,
                             final boolean isMusicEnabled, final boolean areEffectsEnabled) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference");}
        if(0 > musicVolume) { throw new IllegalArgumentException(musicVolume + " is not valid music volume"); }

        // Levels are divided by 16: 8 becomes 0.5 and 16 becomes MAX_VOLUME. Only musicVolume is
        // checked for a negative value.
        this.effectsVolume = effectsVolume / 16.0f;
        this.musicVolume = musicVolume / 16.0f;
        musicEnabled = isMusicEnabled;
        this.effectsEnabled = areEffectsEnabled;

        // Disabling music goes through stopMusicTrack, so a pending ignoreNextMusicStop can keep
        // the current track playing.
        if(!musicEnabled) { if(null != currentMusicTrack) { stopMusicTrack();} }
        else if(null != currentMusicTrack) { currentMusicTrack.setVolume(this.musicVolume); }

        for(int i = 0, size = sounds.size(); i < size; ++i) { sounds.get(i).setVolume(this.effectsVolume); }
    }

    public void ignoreNextMusicStop() { ignoreNextMusicStop = true; }

    /**
     * Releases every pool, including effects that are playing now.
     */
    public void freeSoundsResources() { unloadSounds(Option.INTERRUPT_PLAYING_SOUNDS); }

}
