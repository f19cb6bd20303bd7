/*
 * Loads a game effects configuration from an XML source and keeps it in name-keyed tables of
 * screens, ambient sound objects, ambient animations and actions, plus time-windowed default
 * ambients, atlas file paths and a few raw string parameters. load clears the tables, walks the
 * document once while each element type's parse method fills its table, then resolves the
 * collected persistent entries against the ambient objects by name, so those entries may name
 * objects defined anywhere in the file. Each table is guarded by its own monitor, and the lookup
 * methods and getAllResources lock the same monitors, so readers see whole entries.
 * getAllResources gathers the referenced relative paths into one de-duplicated list of remote
 * resources.
 */
package com.talrotra.lib.game.screen;

import android.content.Context;

import com.talrotra.lib.core.audio.SoundInfo;
import com.talrotra.lib.game.cache.files.RemoteResource;
import com.talrotra.lib.utils.XmlNodeVisitor;
import com.talrotra.lib.utils.XmlTraversal;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.lib.utils.file.XmlProvider;
import com.talrotra.lib.utils.mutable.MutableRefHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Defines and constructs music config for the game.
 */
public final class Config {
    /**
     * Joined under the base resources folder in the constructor to form the animations folder.
     */
    public static final String ANIMATIONS_FOLDER = "/animations";

    private static final String LOG_TAG = Config.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Screens keyed by their name attribute; a later screen with the same name replaces the
     * earlier one.
     */
    private final HashMap<String, Screen> screens = new HashMap<String, Screen>();
    /**
     * Ambient sound sets keyed by object name; every named object gets an entry, even one with no
     * sounds.
     */
    private final HashMap<String, Ambient> ambients = new HashMap<String, Ambient>();
    private final HashMap<String, Action> actions = new HashMap<String, Action>();
    /**
     * Ambient animation sets keyed by object name, holding only objects that produced at least one
     * animation setup.
     */
    private final HashMap<String, Animations> animations = new HashMap<String, Animations>();
    /**
     * Persistent entries collected during traversal whose object names are not yet resolved; load
     * fills it and empties it again, and it is touched only by load and parseDefaultAmbient.
     */
    private final ArrayList<RawDefaultAmbients> rawDefaultAmbients = new ArrayList<Config.RawDefaultAmbients>();
    /**
     * Resolved time windows in document order; getDefaultAmbients returns the first one covering
     * the current time, so earlier entries win where windows overlap.
     */
    private final ArrayList<DefaultAmbients> defaultAmbients = new ArrayList<DefaultAmbients>();
    /**
     * Atlas url attribute values exactly as written in the file; getAllResources also derives a
     * .png path from each.
     */
    private final ArrayList<String> textureAtlasesMetaDataFiles = new ArrayList<String>();
    private final File baseResourcesFolder;
    private final File animationsFolder;

    /**
     * Starts empty and is replaced by the animation-marker attribute of the ambient-animations
     * element, which yields null if that attribute is absent.
     */
    private String ambientAnimationMarker = "";
    /**
     * These source and delay values are kept as unparsed attribute strings, null until set; load
     * does not reset them, so a file without the element leaves earlier values in place.
     */
    private String defaultAmbientsSources;
    private String defaultAmbientsMaxDelay;
    private String defaultAmbientsMinDelay;
    private String defaultAmbientAnimationsMinDelay;
    private String defaultAmbientAnimationsMaxDelay;

    /**
     * Constructs new empty config.
     * 
     * @param baseResourcesFolder base resources location, may be SD card path
     */
    public Config(final File baseResourcesFolder) {
        if (baseResourcesFolder == null) {
            throw new IllegalArgumentException("'baseResourcesFolder' must be non-null reference");
        }

        this.baseResourcesFolder = baseResourcesFolder;
        this.animationsFolder = new File(baseResourcesFolder, ANIMATIONS_FOLDER);
    }

    public File getBaseResourcesFolder() {
        return this.baseResourcesFolder;
    }

    public File getAnimationsFolder() {
        return this.animationsFolder;
    }

    /**
     * Loads config from specified {@link FileSource}.
     * 
     * @param context app context, must be non-null reference
     * @param from source to load config from, must be non-null reference
     */
    public void load(final Context context, final FileSource from) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (from == null) {
            throw new IllegalArgumentException("'from' must be non-null reference");
        }

        // The provider is obtained before the try, so the close in the finally block only ever
        // runs on a provider that exists.
        final XmlProvider xmlProvider = from.asXmlFile(context.getResources());

        try {
            // Opening comes before the tables are cleared, so if opening fails the previous
            // configuration stays intact.
            final XmlPullParser parser = xmlProvider.open();

            synchronized (this.screens) {
                this.screens.clear();
            }

            synchronized (this.ambients) {
                this.ambients.clear();
            }

            synchronized (this.actions) {
                this.actions.clear();
            }

            synchronized (this.defaultAmbients) {
                this.defaultAmbients.clear();
            }

            synchronized (this.animations) {
                this.animations.clear();
            }

            synchronized (this.textureAtlasesMetaDataFiles) {
                this.textureAtlasesMetaDataFiles.clear();
            }

            this.rawDefaultAmbients.clear();

            // Each element whose name is in the array reaches the visitor, which dispatches on the
            // name to the matching parse method, so the tables fill in document order.
            XmlTraversal.visitNodes(new String[] {"screen", "object", "action", "persistent", "ambient", "ambient-animations", "atlas"},
                                    "effects", parser, new XmlNodeVisitor() {
                @Override
                public void visit(final XmlPullParser nodeHolder) throws IOException, XmlPullParserException {
                    if ("screen".equals(nodeHolder.getName())) {
                        Config.this.parseScreen(context, nodeHolder);
                    }
                    else if ("object".equals(nodeHolder.getName())) {
                        Config.this.parseObject(context, nodeHolder);
                    }
                    else if ("action".equals(nodeHolder.getName())) {
                        Config.this.parseAction(context, nodeHolder);
                    }
                    else if ("persistent".equals(nodeHolder.getName())) {
                        // Persistent entries are only recorded here; their object names are
                        // resolved after traversal, once all objects are known.
                        Config.this.parseDefaultAmbient(context, nodeHolder);
                    }
                    else if ("ambient".equals(nodeHolder.getName())) {
                        Config.this.parseAmbientsParameters(context, nodeHolder);
                    }
                    else if ("ambient-animations".equals(nodeHolder.getName())) {
                        Config.this.parseAmbientAnimationsParameters(context, nodeHolder);
                    }
                    else if ("atlas".equals(nodeHolder.getName())) {
                        Config.this.parseAtlas(nodeHolder);
                    }
                }
            });

            // Resolving after traversal lets a persistent entry name an object declared later in
            // the file. Example: an entry naming a and b, where only a was defined, yields a
            // window holding a, with b logged and skipped; a window whose names all fail is still
            // added, with no objects. DefaultAmbients parses the time strings here, so an
            // exception from a malformed time leaves load through this loop, since the catch
            // blocks below handle only IOException and XmlPullParserException.
            synchronized (this.defaultAmbients) {
                for (RawDefaultAmbients rawDefaultAmbient : this.rawDefaultAmbients) {
                    final DefaultAmbients defaults = new DefaultAmbients(rawDefaultAmbient.timeStart,
                                                                         rawDefaultAmbient.timeEnd);

                    for (String objectName : rawDefaultAmbient.names) {
                        synchronized (this.ambients) {
                            final Ambient ambient = this.ambients.get(objectName);
                            if (ambient == null) {
                                LOG.severe("object has not been found for name " + objectName + " while building default objects list");
                            }
                            else {
                                defaults.addAmbientObject(ambient);
                            }
                        }
                    }
                    this.defaultAmbients.add(defaults);
                }
            }

            // Emptied so the unresolved names are not kept once load has finished.
            this.rawDefaultAmbients.clear();
        }
        catch (IOException e) {
            // Parse errors are logged, not rethrown; the tables keep whatever was read before the
            // failure, and the default ambients of this pass are not resolved.
            e.printStackTrace();
            LOG.severe("failed to parse screens XML config");
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            LOG.severe("failed to parse screens XML config");
        }
        finally {
            // Runs whether parsing succeeded or failed once the provider was obtained.
            xmlProvider.close();
        }
    }

    /**
     * An atlas element without a url attribute is ignored; the path is stored unchanged, with no
     * leading slash added.
     */
    private void parseAtlas(final XmlPullParser nodeHolder) {
        final String relativePath = nodeHolder.getAttributeValue(null, "url");
        if (relativePath != null) {
            synchronized (this.textureAtlasesMetaDataFiles) {
                this.textureAtlasesMetaDataFiles.add(relativePath);
            }
        }
    }

    /**
     * Stores the ambient-animations attributes as raw strings; a missing attribute stores null,
     * and a repeated element overwrites the earlier values.
     */
    private void parseAmbientAnimationsParameters(final Context context, final XmlPullParser nodeHolder) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (nodeHolder == null) {
            throw new IllegalArgumentException("'nodeHolder' must be non-null reference");
        }

        this.defaultAmbientAnimationsMinDelay = nodeHolder.getAttributeValue(null, "min-delay");
        this.defaultAmbientAnimationsMaxDelay = nodeHolder.getAttributeValue(null, "max-delay");
        this.ambientAnimationMarker = nodeHolder.getAttributeValue(null, "animation-marker");
    }

    /**
     * Stores the ambient element's min-delay, max-delay and sources attributes as raw strings;
     * missing attributes become null, and a later ambient element overwrites earlier values.
     */
    private void parseAmbientsParameters(final Context context, final XmlPullParser nodeHolder) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (nodeHolder == null) {
            throw new IllegalArgumentException("'nodeHolder' must be non-null reference");
        }

        this.defaultAmbientsMinDelay = nodeHolder.getAttributeValue(null, "min-delay");
        this.defaultAmbientsMaxDelay = nodeHolder.getAttributeValue(null, "max-delay");
        this.defaultAmbientsSources = nodeHolder.getAttributeValue(null, "sources");
    }

    /**
     * Records one persistent time window and the object names inside it without resolving them;
     * load resolves the names after traversal.
     */
    private void parseDefaultAmbient(final Context context, final XmlPullParser nodeHolder) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (nodeHolder == null) {
            throw new IllegalArgumentException("'nodeHolder' must be non-null reference");
        }

        String timeStart = nodeHolder.getAttributeValue(null, "from");
        String timeEnd = nodeHolder.getAttributeValue(null, "to");
        // Missing bounds default to the whole day, so an entry with neither attribute covers
        // 00:00:00 through 23:59:59 inclusive.
        if (timeStart == null) {
            LOG.info("'from' attribute was not provided line #" + nodeHolder.getLineNumber());
            timeStart = "00:00:00";
        }

        if (timeEnd == null) {
            LOG.info("'to' attribute was not provided line #" + nodeHolder.getLineNumber());

            timeEnd = "23:59:59";
        }

        final RawDefaultAmbients defaults = new RawDefaultAmbients();
        // fills raw ambients descriptor
        defaults.timeEnd = timeEnd;
        defaults.timeStart = timeStart;

        // The entry is added only after its children are read; if reading throws, the entry is
        // dropped and the error is only logged.
        try {
            // parses ambient object names
            XmlTraversal.visitNodesOnSameLevel("object", "persistent", nodeHolder, new XmlNodeVisitor() {
                @Override
                public void visit(final XmlPullParser nodeHolder) throws IOException, XmlPullParserException {
                    final String name = nodeHolder.getAttributeValue(null, "name");

                    // Object children without a name attribute are skipped.
                    if (name != null) {
                        defaults.names.add(name);
                    }
                }
            });

            this.rawDefaultAmbients.add(defaults);
        }
        catch (Throwable e) {
            LOG.severe("error while parsing persistent object: " + e.getMessage());
        }
    }

    /**
     * Builds an action from its sound, vibration and animation children, then prepares it and
     * stores it under its name, replacing any action with the same name.
     */
    private void parseAction(final Context context, final XmlPullParser nodeHolder) {
        if (nodeHolder == null) {
            throw new IllegalArgumentException("'nodeHolder' must be non-null reference");
        }

        final String name = nodeHolder.getAttributeValue(null, "name");
        // Actions without a name are logged and not stored.
        if (name == null) {
            LOG.severe("'name' attribute was nod found for action at line #" + nodeHolder.getLineNumber());
        }
        else {
            final Action action = new Action(name);

            try {
                XmlTraversal.visitNodesOnSameLevel(new String[] {"sound", "vibration", "animation"}, "action", nodeHolder, new XmlNodeVisitor() {
                    @Override
                    public void visit(final XmlPullParser nodeHolder) throws IOException, XmlPullParserException {
                        // Number errors are caught per child, so one bad weight or duration skips
                        // only that child while the rest of the action is still read.
                        try {
                            if ("sound".equalsIgnoreCase(nodeHolder.getName())) {
                                // A missing weight counts as 0; a non-numeric weight throws and is
                                // logged below.
                                final String weight = nodeHolder.getAttributeValue(null, "weight");
                                String url = nodeHolder.getAttributeValue(null, "url");
                                url = fixRelativeUrl(url);
                                action.addSound(context, Config.this.baseResourcesFolder.getPath(), url,
                                                weight == null ? 0 : Integer.parseInt(weight));
                            }
                            else if ("vibration".equalsIgnoreCase(nodeHolder.getName())) {
                                // A missing duration hands Long.parseLong a null argument, which
                                // throws NumberFormatException and is logged below without calling
                                // setVibrationDuration.
                                action.setVibrationDuration(Long.parseLong(nodeHolder.getAttributeValue(null, "duration")));
                            }
                            else if ("animation".equalsIgnoreCase(nodeHolder.getName())) {
                                String weight = nodeHolder.getAttributeValue(null, "weight");
                                String animationName = nodeHolder.getAttributeValue(null, "name");

                                if (animationName != null) {
                                    action.addAnimation(animationName, weight == null ? 0 : Integer.parseInt(weight));
                                }
                                else {
                                    LOG.severe("animation on action has no name: line #" + nodeHolder.getLineNumber());
                                }
                            }
                        }
                        catch (NumberFormatException e) {
                            LOG.severe("failed to parse int value for action " + name + "; line #" + nodeHolder.getLineNumber() + "; message: "
                                    + e.getMessage());
                        }
                    }
                });
            }
            catch (Throwable e) {
                // Any other failure while reading children is logged, and the action is still
                // prepared and stored with the children read so far.
                LOG.severe("error while parsing screen with name " + name + ": " + e.getMessage());
            }

            // prepare runs after all children are added and before the action becomes visible
            // through the table.
            action.prepare();

            synchronized (this.actions) {
                this.actions.put(name, action);
            }
        }
    }

    /**
     * Prefixes a slash to relative paths, leaving null, already absolute paths and APK-compiled
     * audio names unchanged. Example: sounds/rain.ogg becomes /sounds/rain.ogg, while
     * /sounds/rain.ogg stays as it is.
     */
    private String fixRelativeUrl(String url) {
        return url != null && !SoundInfo.isAudioFileCompiledIntoApkResources(url) && !url.startsWith("/") ? "/" + url : url;
    }

    /**
     * Builds an object's ambient sound set and ambient animation setups from its ambient-sound and
     * ambient-animation children, then stores them under the object's name.
     */
    private void parseObject(final Context context, final XmlPullParser nodeHolder) {
        if (nodeHolder == null) {
            throw new IllegalArgumentException("'nodeHolder' must be non-null reference");
        }

        final String name = nodeHolder.getAttributeValue(null, "name");

        if (name == null) {
            LOG.severe("'name' attribute was nod found for object at line #" + nodeHolder.getLineNumber());
        }
        else {
            final Ambient ambientSounds = new Ambient(name);
            final Animations ambientAnimations = new Animations(name);

            try {
                XmlTraversal.visitNodesOnSameLevel(new String[] {"ambient-sound", "ambient-animation"}, "object", nodeHolder, new XmlNodeVisitor() {
                    @Override
                    public void visit(final XmlPullParser nodeHolder) throws IOException, XmlPullParserException {
                        try {
                            // The weight is read from the child element itself and is required: a
                            // missing or non-numeric value throws NumberFormatException, so the
                            // whole child is skipped and logged.
                            final int weight = Integer.parseInt(nodeHolder.getAttributeValue(null, "weight"));

                            if ("ambient-sound".equals(nodeHolder.getName())) {
                                String url = nodeHolder.getAttributeValue(null, "url");
                                url = fixRelativeUrl(url);
                                ambientSounds.addSound(context, Config.this.baseResourcesFolder.getPath(), url, weight);
                            }
                            else if ("ambient-animation".equals(nodeHolder.getName())) {
                                // Each object-state file is resolved under the base resources
                                // folder and carries the weight of the enclosing ambient-animation
                                // element and the object name as uid; tokens that are neither an
                                // object-state start nor this element's end are stepped over.
                                final ObjectAnimationsSetup setup = new ObjectAnimationsSetup();
                                // reads object states until the closing ambient-animation tag
                                while (true) {
                                    final int type = nodeHolder.next();
                                    if (XmlPullParser.START_TAG == type && "object-state".equals(nodeHolder.getName())) {
                                        String url = nodeHolder.getAttributeValue(null, "url");
                                        url = fixRelativeUrl(url);
                                        // The id attribute is required; a missing or non-numeric
                                        // id throws and abandons this whole setup, because the
                                        // setup is added only on reaching the closing tag.
                                        final int id = Integer.parseInt(nodeHolder.getAttributeValue(null, "id"));

                                        File file = new File(baseResourcesFolder, url);
                                        WeightedFileSource animationFile = new WeightedFileSource(new FileSource(file), url, weight);
                                        animationFile.setUid(name);
                                        setup.addObjectState(id, animationFile);
                                        continue;
                                    }

                                    // The setup is stored only once its closing tag is reached;
                                    // returning here ends handling of this child.
                                    if (XmlPullParser.END_TAG == type && "ambient-animation".equals(nodeHolder.getName())) {
                                        ambientAnimations.addAnimationSetup(setup);
                                        return;
                                    }
                                }
                            }
                        }
                        catch (NumberFormatException e) {
                            LOG.severe("failed to parse sound weight for object " + name + "; line #" + nodeHolder.getLineNumber());
                        }
                    }
                });
            }
            catch (Throwable e) {
                LOG.severe("error while parsing screen with name " + name + ": " + e.getMessage());
            }

            // The sound set is stored even when no sounds were added, so load can still resolve
            // persistent entries naming this object.
            synchronized (ambients) {
                ambients.put(name, ambientSounds);
            }

            // Objects with no animation setup get no animations entry, so
            // getAnimationsByNameOrNull returns null for them.
            if (!ambientAnimations.getWeightedAnimations().isEmpty()) {
                synchronized (animations) {
                    animations.put(name, ambientAnimations);
                }
            }
        }
    }

    /**
     * Builds a screen from its name plus the help path and music url of its help and music
     * children, and stores it, replacing any screen of the same name.
     */
    private void parseScreen(final Context context, final XmlPullParser nodeHolder) {
        if (nodeHolder == null) {
            throw new IllegalArgumentException("'nodeHolder' must be non-null reference");
        }

        final String name = nodeHolder.getAttributeValue(null, "name");

        if (name == null) {
            LOG.severe("'name' attribute was nod found for object at line #" + nodeHolder.getLineNumber());
        }
        else {
            // The holders carry values out of the anonymous visitor, which cannot assign local
            // variables.
            final MutableRefHolder<String> musicResourceRefHolder = new MutableRefHolder<String>();
            final MutableRefHolder<String> helpPathRefHolder = new MutableRefHolder<String>();

            try {
                XmlTraversal.visitNodesOnSameLevel(new String[] {"music", "help"}, "screen", nodeHolder, new XmlNodeVisitor() {
                    @Override
                    public void visit(final XmlPullParser nodeHolder) throws IOException, XmlPullParserException {
                        if ("help".equals(nodeHolder.getName())) {
                            helpPathRefHolder.setReference(nodeHolder.getAttributeValue(null, "path"));
                        }
                        else if ("music".equals(nodeHolder.getName())) {
                            musicResourceRefHolder.setReference(nodeHolder.getAttributeValue(null, "url"));
                        }
                    }
                });
            }
            catch (Throwable e) {
                // A failure while reading children is logged, and the screen is still stored with
                // whatever values were captured.
                LOG.severe("error while parsing screen with name " + name + ": " + e.getMessage());
            }

            final Screen screen = new Screen(name,
                                             helpPathRefHolder.getReference());
            final String musicResourcePath = musicResourceRefHolder.getReference();
            // A screen without a music url keeps a null music source and a null relative path.
            if (musicResourcePath != null) {
                // Non-APK music is a file under the base resources folder, used without the
                // leading-slash adjustment; APK music is looked up as a raw resource of the app
                // package.
                if (!SoundInfo.isAudioFileCompiledIntoApkResources(musicResourcePath)) {
                    screen.setMusicFileSource(musicResourcePath,
                                              new FileSource(new File(baseResourcesFolder, musicResourcePath)));
                }
                else {
                    // getIdentifier returns 0 when no such raw resource exists, and that 0 is
                    // passed on to the FileSource as is.
                    final int resourceId = context.getResources().getIdentifier(musicResourcePath, "raw", context.getPackageName());
                    screen.setMusicFileSource(musicResourcePath, new FileSource(resourceId));
                }
            }
            synchronized (screens) {
                screens.put(name, screen);
            }
        }
    }

    /**
     * Returns all unique resources which used in current config.
     * 
     * @return sets of unique resources
     */
    public ArrayList<RemoteResource> getAllResources() {
        // A set removes duplicates, so a path used by several screens, objects or actions yields
        // one resource.
        final Set<String> resourcesRelativeUrls = new HashSet<String>();

        synchronized (animations) {
            for (Animations animation : animations.values()) {
                final ArrayList<ObjectAnimationsSetup> setups = animation.getWeightedAnimations();

                for (int i = 0, setupsSize = setups.size(); i < setupsSize; i++) {
                    final ObjectAnimationsSetup setup = setups.get(i);
                    final Collection<WeightedFileSource> states = setup.getAllAnimations();
                    for (WeightedFileSource state : states) {
                        resourcesRelativeUrls.add(state.getRelativePath());
                    }
                }
            }
        }

        synchronized (screens) {
            for (Screen screen : screens.values()) {
                String relativePath = screen.getRelativeMusicPath();
                if (relativePath != null) {
                    resourcesRelativeUrls.add(relativePath);
                }
            }
        }

        synchronized (ambients) {
            for (Ambient ambient : ambients.values()) {
                final ArrayList<SoundInfo> sounds = ambient.getSounds();

                for (int i = 0, soundsSize = sounds.size(); i < soundsSize; i++) {
                    final SoundInfo info = sounds.get(i);
                    final String resourcePath = info.getResourcePath();
                    if (resourcePath != null) {
                        resourcesRelativeUrls.add(resourcePath);
                    }
                }
            }
        }

        synchronized (actions) {
            for (Action action : actions.values()) {
                final ArrayList<SoundInfo> allSounds = action.getAllSounds();

                for (int i = 0, allSoundsSize = allSounds.size(); i < allSoundsSize; i++) {
                    final SoundInfo allSound = allSounds.get(i);
                    final String resourcePath = allSound.getResourcePath();
                    if (resourcePath != null) {
                        resourcesRelativeUrls.add(resourcePath);
                    }
                }
            }
        }

        // The ambients held here were taken from the ambients table during load, so their paths
        // mostly repeat ones already added, and the set absorbs them.
        synchronized (defaultAmbients) {
            for (int j = 0, defaultAmbientsSize = defaultAmbients.size(); j < defaultAmbientsSize; j++) {
                final DefaultAmbients ambients = defaultAmbients.get(j);
                final ArrayList<Ambient> ambientObjects = ambients.getAmbientObjects();

                for (int k = 0, ambientObjectsSize = ambientObjects.size(); k < ambientObjectsSize; k++) {
                    final Ambient ambient = ambientObjects.get(k);
                    final ArrayList<SoundInfo> sounds = ambient.getSounds();
                    for (int i = 0, soundsSize = sounds.size(); i < soundsSize; i++) {
                        final SoundInfo info = sounds.get(i);
                        final String resourcePath = info.getResourcePath();
                        if (resourcePath != null) {
                            resourcesRelativeUrls.add(resourcePath);
                        }
                    }
                }
            }
        }

        synchronized (textureAtlasesMetaDataFiles) {
            resourcesRelativeUrls.addAll(this.textureAtlasesMetaDataFiles);

            for (int i = 0, textureAtlasesMetaDataFilesSize = this.textureAtlasesMetaDataFiles.size(); i < textureAtlasesMetaDataFilesSize; i++) {
                final String file = this.textureAtlasesMetaDataFiles.get(i);
                resourcesRelativeUrls.add(file);
                // Each atlas metadata path also yields its image path by replacing .xml with .png,
                // so atlas/ui.xml adds atlas/ui.png; replace changes every occurrence of .xml in
                // the path.
                resourcesRelativeUrls.add(file.replace(".xml", ".png"));
            }
        }

        final ArrayList<RemoteResource> result = new ArrayList<RemoteResource>(resourcesRelativeUrls.size());

        for (String resourcesRelativeUrl : resourcesRelativeUrls) {
            // Every path becomes a RemoteResource with false as its second argument; the set's
            // iteration order is unspecified, so the result order is too.
            result.add(new RemoteResource(resourcesRelativeUrl, false));
        }

        return result;
    }

    /**
     * Returns default ambient objects for current time or
     * null if no ambient objects should be played.
     * 
     * @return defauls ambient objects descriptor or null
     */
    public DefaultAmbients getDefaultAmbients() {
        // Only the time of day is compared, bounds included, and the first window in document
        // order that contains it is returned. Example: with windows 08:00:00-20:00:00 then
        // 00:00:00-23:59:59, noon returns the first and 22:00 the second; a window whose start is
        // after its end never matches.
        synchronized (this.defaultAmbients) {
            final Date now = new Date();

            for (int i = 0, defaultAmbientsSize = this.defaultAmbients.size(); i < defaultAmbientsSize; i++) {
                DefaultAmbients ambients = this.defaultAmbients.get(i);

                if (ambients.mustBePlayed(now)) {
                    return ambients;
                }
            }

            return null;
        }
    }

    /**
     * Lookups lock the same monitor that load writes under, and each returns null for an unknown
     * name.
     */
    public Screen getScreenByNameOrNull(String name) {
        synchronized (screens) {
            return screens.get(name);
        }
    }

    public Ambient getAmbientByNameOrNull(String name) {
        synchronized (ambients) {
            return ambients.get(name);
        }
    }

    public Action getActionByNameOrNull(String name) {
        synchronized (actions) {
            return actions.get(name);
        }
    }

    public Animations getAnimationsByNameOrNull(String name) {
        synchronized (animations) {
            return animations.get(name);
        }
    }

    public String getDefaultAmbientsSources() {
        return this.defaultAmbientsSources;
    }

    public String getDefaultAmbientsMaxDelay() {
        return this.defaultAmbientsMaxDelay;
    }

    public String getDefaultAmbientsMinDelay() {
        return this.defaultAmbientsMinDelay;
    }

    public String getAmbientAnimationMarker() {
        return this.ambientAnimationMarker;
    }

    public String getDefaultAmbientAnimationsMinDelay() {
        return this.defaultAmbientAnimationsMinDelay;
    }

    public String getDefaultAmbientAnimationsMaxDelay() {
        return this.defaultAmbientAnimationsMaxDelay;
    }

    /**
     * Raw default ambients descriptor.
     */
    private static final class RawDefaultAmbients {
        final ArrayList<String> names = new ArrayList<String>();
        String timeStart;
        String timeEnd;
    }
}
