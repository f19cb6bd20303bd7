/*
 * Plays sounds driven by game screen events: per-screen music when a screen is entered, a sound
 * when an action runs, and randomly timed ambient sounds. objectsFound rebuilds a weighted list of
 * ambient sounds from the objects on the page and preloads every related sound into the
 * SoundsPlayer. Ambient playback runs as self-rescheduling Handler messages that the inner
 * Scheduler handles. Actions announced by actionOnLoad are queued and replayed when page
 * processing or ajax processing ends. Shared state is guarded by separate locks on ambientSounds,
 * actionsOnLoad, currentScreenLock and player.
 */
package com.talrotra.lib.game.presentation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talrotra.lib.core.audio.SoundInfo;
import com.talrotra.lib.core.audio.SoundsPlayer;
import com.talrotra.lib.game.screen.Action;
import com.talrotra.lib.game.screen.Ambient;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.game.screen.DefaultAmbients;
import com.talrotra.lib.game.screen.Screen;
import com.talrotra.lib.game.screen.WeightedSound;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsAdapter;
import com.talrotra.lib.ui.explorer.parts.script.RawGameScreenObjectData;
import com.talrotra.lib.utils.file.FileSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

public final class OnScreenEventsSoundsPlayer extends GameScreenEventsAdapter implements SoundsProducer {
    private static final String LOG_TAG = OnScreenEventsSoundsPlayer.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * The single message code used for every ambient playback chain.
     */
    private static final int MESSAGE_PLAY_AMBIENT_SOUND = 0;

    /**
     * Both delays stay 0 until metadata sets them, and in that case nextDelay returns 0 and the
     * ambient chains repost with no delay.
     */
    private volatile long minSoundsDelay;
    private volatile long maxSoundsDelay;
    private volatile boolean enabled = true;

    private final SoundsPlayer player;
    private final Context context;
    private final Config config;
    private final Set<String> actionsOnLoad = new HashSet<String>();
    private final ArrayList<WeightedSound> ambientSounds = new ArrayList<WeightedSound>();
    private final Object currentScreenLock = new Object();

    private String currentScreenName;
    private Screen currentScreen;

    private FileSource defaultMusicTrack;

    private final Random random;
    /**
     * Number of parallel ambient chains that launchAmbientSounds starts. It starts at 1, and
     * metaDataFound accepts only values of 1 or more.
     */
    private volatile int ambientSoundsInstances;
    private final Scheduler ambientSoundsPlayer;
    private final Handler ambientSoundsQueue;
    /**
     * While true, objectsFound ignores new objects, so the ambient list built before the ajax
     * update stays in use.
     */
    private boolean afterAjaxProcessing = false;

    public OnScreenEventsSoundsPlayer(
            final Context context,
            final SoundsPlayer player,
            final Config config,
            final FileSource defaultMusicTrack) {
        super();

        this.random = new Random();
        this.currentScreen = null;
        this.currentScreenName = "__DUMMY__";
        this.ambientSoundsInstances = 1;
        this.ambientSoundsPlayer = new Scheduler();
        // Handler(Callback) binds to the looper of the constructing thread, so this object must be
        // created on a thread that has a Looper.
        this.ambientSoundsQueue = new Handler(ambientSoundsPlayer);

        if (null == context)
            throw new IllegalArgumentException("'con' must be non-null reference");
        if (null == player)
            throw new IllegalArgumentException("'player' must be non-null reference");
        this.player = player; // non-null sounds player instance
        this.context = context;
        this.config = config;
        this.defaultMusicTrack = defaultMusicTrack;
    }

    private long nextDelay() {
        // Uniform value between min and max; for example, min 1000 and max 3000 with nextDouble
        // 0.25 gives 1000 + 0.25 * 2000 = 1500 ms.
        return (long) (minSoundsDelay + random.nextDouble() * (maxSoundsDelay - minSoundsDelay));
    }

    /**
     * pause background work, including background sounds and music unwinding
     */
    public void pauseBackgroundWork() {
        // Pending messages are dropped and the Scheduler is paused, so any message already on its
        // way is consumed without reposting and every chain ends.
        ambientSoundsQueue.removeMessages(MESSAGE_PLAY_AMBIENT_SOUND);
        ambientSoundsPlayer.setPaused(true);
        player.stopSoundTracks();
    }

    /**
     * restores background work, including background sounds and music unwinding
     */
    public void resumeBackgroundWork() {
        // Unpausing must come before relaunching, or the new first message would be swallowed by
        // the paused Scheduler.
        ambientSoundsPlayer.setPaused(false);
        launchAmbientSounds();
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public int getCurrentScreenMusic() {
        synchronized (currentScreenLock) {
            // Yields 0 when there is no screen, no music, or the music is a general file;
            // otherwise it yields the music's resource id.
            return (null == currentScreen) || (null == currentScreen.getMusicFileSource()) ||
                    (currentScreen.getMusicFileSource().isGeneralFile()) ? 0 :
                    currentScreen.getMusicFileSource().getResourceId();
        }
    }

    private void prepareAmbientSounds() {
        // Runs while objectsFound holds the ambientSounds lock, so the Scheduler cannot pick from
        // the list before its weights are normalized.
        WeightedSound.normalizeWeights(ambientSounds);
        launchAmbientSounds();
    }

    private void launchAmbientSounds() {
        // Clears existing chains first so repeated calls do not pile up; with 3 instances, one
        // message fires now and two fire after random delays, giving three chains that each repost
        // themselves.
        ambientSoundsQueue.removeMessages(MESSAGE_PLAY_AMBIENT_SOUND);
        if (ambientSoundsInstances > 0) {
            ambientSoundsQueue.sendEmptyMessage(MESSAGE_PLAY_AMBIENT_SOUND);
            for (int i = 1; i < ambientSoundsInstances; ++i) {
                ambientSoundsQueue.sendEmptyMessageDelayed(MESSAGE_PLAY_AMBIENT_SOUND, nextDelay());
            }
        }
    }

    private void executeOnLoadActions() {
        synchronized (actionsOnLoad) {
            // actionExecuted runs while this lock is held and takes the player lock inside it, so
            // the locks are taken in the order actionsOnLoad, then player.
            for (final String action : actionsOnLoad) {
                this.actionExecuted(action); // run action sounds execution
            }
            // Clearing after the replay makes each queued action sound once; because the set
            // removes duplicate names, the replay order is whatever the HashSet gives.
            actionsOnLoad.clear(); // remove actions to prevent their repeating
        }
    }

    /**
     * free resources associated with sounds
     */
    public void freeSoundsResources() {
        synchronized (player) {
            player.freeSoundsResources();
        }
    }

    @Override
    public void forcePlayAmbientSound(String name) {
        final Ambient ambient = config.getAmbientByNameOrNull(name);
        if (null != ambient) {
            final ArrayList<SoundInfo> sounds = ambient.getSounds();
            if (!sounds.isEmpty()) {
                // Picks one of the ambient's sounds uniformly at random and loads it first if the
                // player doesn't know it yet.
                final SoundInfo sound = sounds.get(random.nextInt(sounds.size()));
                ensureSoundInMemory(sound);
                synchronized (player) {
                    player.playSound(sound.getTag());
                }
            }
        }

    }

    // make sure sound have been loaded into memory
    private void ensureSoundInMemory(final SoundInfo soundInfo) {
        // Loads only when the player reports INVALID_SOUND_ID for the name, then stores the new id
        // in the tag that playSound reads.
        if ((null != soundInfo) && (SoundsPlayer.INVALID_SOUND_ID == player.getSoundId(soundInfo.getName()))) {
            // sound haven't been loaded into memory yet
            player.addSound(context, soundInfo);
            soundInfo.setTag(player.getSoundId(soundInfo.getName()));
        }
    }

    @Override
    public void pageProcessingFinished() {
        executeOnLoadActions();
    }

    @Override
    public void actionOnLoad(String name) {
        synchronized (actionsOnLoad) {
            // Duplicate names collapse into one entry, so an action announced twice before the
            // page finishes plays once.
            actionsOnLoad.add(name); // add new action to be executed after page load
        }
    }

    @Override
    public void screenEntered(final String newScreenName) {
        synchronized (currentScreenLock) {
            // The name is compared ignoring case, so re-entering the same screen leaves the
            // current music playing instead of restarting it.
            if (!currentScreenName.equalsIgnoreCase(newScreenName)) {
                currentScreen = config.getScreenByNameOrNull(newScreenName);
                // An unknown screen, or one without music, falls back to the default track, or
                // stops the music when no default is set.
                if ((null == currentScreen) || (null == currentScreen.getMusicFileSource())) {
                    // we don't have associated sound track or music. So just check for default music
                    synchronized (player) {
                        if (defaultMusicTrack == null)
                            player.stopMusicTrack();
                        else
                            player.playMusicTrack(context, defaultMusicTrack);
                    }
                } else {
                    final FileSource musicFile = currentScreen.getMusicFileSource();
                    synchronized (player) {
                        player.playMusicTrack(context, musicFile);
                    }
                }

                // The name is stored even when the config has no such screen, so a repeated entry
                // into that unknown screen is ignored as well.
                currentScreenName = newScreenName;
            }
        }
    }

    @Override
    public void actionExecuted(String actionName) {
        // Sounds are skipped for a null name, while disabled, or for actions with no sounds.
        if ((null != actionName) && enabled) {
            final Action action = config.getActionByNameOrNull(actionName);
            if ((null != action) && action.hasSounds()) {
                synchronized (player) {
                    final SoundInfo sound = action.getRandomSoundOrNull(random);
                    if (null != sound) {
                        ensureSoundInMemory(sound);
                        player.playSound(sound.getTag()); // there is sound associated with action pressing
                    }
                }
            }
        }
    }

    @Override
    public void afterAjaxProcessingStart() {
        afterAjaxProcessing = true;
    }

    @Override
    public void afterAjaxProcessingEnd() {
        afterAjaxProcessing = false;
        executeOnLoadActions();
    }

    @Override
    public void objectsFound(ArrayList<RawGameScreenObjectData> objectsArray) {
        // Page objects that arrive during ajax processing are ignored, and the ambient list and
        // preloaded sounds stay unchanged.
        if (!afterAjaxProcessing) {
            // we are not inside ajax processing pipe. So we can start objects processing
            final ArrayList<RawGameScreenObjectData> objects = objectsArray == null ? new ArrayList<RawGameScreenObjectData>() : objectsArray;
            synchronized (ambientSounds) {
                final HashSet<SoundInfo> allSounds = new HashSet<SoundInfo>(objects.size());
                // The ambient list is rebuilt from scratch for each new set of page objects.
                ambientSounds.clear();
                for (int i = 0, size = objects.size(); i < size; ++i) {
                    // check whether each object has an ambient or action associated and then process it
                    final String objectName = objects.get(i).getFullName().getName();
                    // When a name matches both an ambient and an action, only the ambient is used.
                    final Ambient ambient = config.getAmbientByNameOrNull(objectName);
                    if (null != ambient) {
                        allSounds.addAll(ambient.getSounds());
                        final ArrayList<WeightedSound> weightedSounds = ambient.getWeightedSounds();
                        // collect weighted associations between sounds and their ranges
                        for (int j = 0, total = weightedSounds.size(); j < total; ++j) {
                            // Copies are stored, so the list's entries are separate objects from
                            // the ones held by the config.
                            ambientSounds.add(weightedSounds.get(j).makeCopy());
                        }
                    } else {
                        final Action action = config.getActionByNameOrNull(objectName);
                        if (null != action) {
                            // accumulate all possible sounds for given action
                            allSounds.addAll(action.getAllSounds());
                        }
                    }
                }
                // Default ambients are added on every rebuild, on top of those found on the page.
                final DefaultAmbients defaultAmbients = config.getDefaultAmbients();
                if (null != defaultAmbients) {
                    // add the ambients configured for every screen
                    final ArrayList<Ambient> defaultAmbientsArray = defaultAmbients.getAmbientObjects();
                    for (int i = 0, size = defaultAmbientsArray.size(); i < size; ++i) {
                        final Ambient ambient = defaultAmbientsArray.get(i);
                        final ArrayList<WeightedSound> weightedSounds = ambient.getWeightedSounds();
                        // collect weighted associations between sounds and their ranges
                        for (int j = 0, total = weightedSounds.size(); j < total; ++j) {
                            ambientSounds.add(weightedSounds.get(j).makeCopy());
                        }
                        allSounds.addAll(ambient.getSounds());
                    }
                }

                synchronized (player) {
                    // so query all sounds of interest into sounds cache
                    final SoundInfo[] allSoundsArray = allSounds.toArray(new SoundInfo[allSounds.size()]);
                    player.loadSounds(context, allSoundsArray);
                    // now all sounds are in cache, so update references to their ids
                    for (int i = 0, size = allSoundsArray.length; i < size; ++i) {
                        final SoundInfo soundInfo = allSoundsArray[i];
                        // After the bulk load, each SoundInfo tag is refreshed to the player's id,
                        // which is what playSound receives later.
                        soundInfo.setTag(player.getSoundId(soundInfo.getName()));
                    }
                }
                // Restarts the ambient chains with the new list while the ambientSounds lock is
                // still held.
                prepareAmbientSounds();
            }
        }
    }

    @Override
    public void metaDataFound(String key, String value) {
        if (null != value) {
            try {
                // Only the min-delay key ignores case; the other two keys must match exactly.
                if ("ambient-min-delay".equalsIgnoreCase(key)) {
                    long newValue = Long.parseLong(value);
                    // Zero or negative delays are ignored and the previous value is kept.
                    if (0 < newValue)
                        minSoundsDelay = newValue;
                } else if ("ambient-max-delay".equals(key)) {
                    long newValue = Long.parseLong(value);
                    if (0 < newValue)
                        maxSoundsDelay = newValue;
                } else if ("ambient-sources".equals(key)) {
                    // For example, "ambient-sources" with "3" gives three chains the next time
                    // launchAmbientSounds runs.
                    int newValue = Integer.parseInt(value);
                    if (1 <= newValue)
                        ambientSoundsInstances = newValue;
                }
            } catch (final NumberFormatException e) {
                // A non-numeric value is logged and leaves the setting as it was.
                LOG.severe("illegal pair has come to 'metaDataFound': " + key + " - " + value);
            }
        }
    }

    /**
     * Handler callback that plays one weighted random ambient sound for each message and then
     * reposts the message, which keeps the chain going.
     */
    private final class Scheduler implements Handler.Callback {
        private volatile boolean paused = false;

        public void setPaused(final boolean paused) {
            this.paused = paused;
        }

        @Override
        public boolean handleMessage(Message message) {
            boolean result = true;
            // When paused, the message is consumed and not reposted, so the chain ends here.
            if (!paused) {
                if (message.what == MESSAGE_PLAY_AMBIENT_SOUND) {
                    // play next sound from ambient set
                    WeightedSound nextSound = null;
                    synchronized (ambientSounds) {
                        // While disabled or with an empty list nothing plays, but the message is
                        // still reposted, so sounds come back without a relaunch.
                        if ((ambientSounds.size() > 0) && (enabled))
                            nextSound = WeightedSound.findIntervalByWeightOrNull(ambientSounds, random.nextFloat());
                    }
                    if (null != nextSound) {
                        synchronized (player) {
                            player.playSound(nextSound.getSound().getTag());
                        }
                    }

                    // determine a time delay between two sounds
                    final long nextDelay = nextDelay();
                    ambientSoundsQueue.sendEmptyMessageDelayed(MESSAGE_PLAY_AMBIENT_SOUND, nextDelay);
                    result = true;
                } else {
                    // Returning false for other message codes lets the Handler process them
                    // itself.
                    result = false;
                }
            }
            return result;
        }
    }
}
