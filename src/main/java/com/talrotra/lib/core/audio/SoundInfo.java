/*
 * Describes one named sound and works out where its audio comes from. A path whose extension is in
 * AUDIO_FILE_EXTENSIONS is read as a file under the sounds folder; any other path is looked up as
 * a raw resource name. SoundsPlayer.addSound passes the resulting FileSource to a SoundPool.
 */
package com.talrotra.lib.core.audio;

import android.content.Context;

import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.lib.utils.file.FilesUtils;

import java.io.File;
import java.util.HashSet;

public final class SoundInfo {
    public static final HashSet<String> AUDIO_FILE_EXTENSIONS = new HashSet<String>();

    static {
        AUDIO_FILE_EXTENSIONS.add(".ogg");
        AUDIO_FILE_EXTENSIONS.add(".mp3");
    }

    /**
     * Returns true for a non-null path whose extension is not in the set, as decided by
     * FilesUtils.hasExtension. Such a path is then treated as a raw resource name rather than a
     * file.
     */
    public static boolean isAudioFileCompiledIntoApkResources(final String resourcePath) {
        return null != resourcePath && !FilesUtils.hasExtension(resourcePath, AUDIO_FILE_EXTENSIONS);
    }

    private final String name;
    private final String resourcePath;
    private final FileSource resource;
    /**
     * Free integer for callers; it is never set in the constructor, so it starts at 0.
     */
    private int tag;
// ------------------------------------------------------------------------------------------------------------------------

    public SoundInfo(final Context context, final String soundsFolder, final String nameOfSound) {
        this(context, soundsFolder, nameOfSound, nameOfSound);
    }

    public SoundInfo(final Context context, final String soundsFolder, final String fileName, final String nameOfSound) {
        if(null == context) { throw new IllegalArgumentException("'context' must be non-null reference"); }
        if(null == fileName) { throw new IllegalArgumentException("'resource' must be non-null reference"); }
        if(null == nameOfSound) { throw new IllegalArgumentException("'name' must be non-null reference"); }
        if(null == soundsFolder) { throw new IllegalArgumentException("'baseFolder' must be non-null reference"); }

        this.name            = nameOfSound;
        this.resourcePath    = fileName;

        // If getIdentifier finds no resource it returns 0, and Sound later treats that id as a
        // stub. The file path is built by plain concatenation, so soundsFolder must already end
        // with a separator.
        if(isAudioFileCompiledIntoApkResources(fileName)) { this.resource = new FileSource(context.getResources().getIdentifier(fileName, "raw", context.getPackageName())); }
        else { this.resource = new FileSource(new File(soundsFolder + fileName));                                                 }
    }

    public FileSource getResource() { return resource; }

    public String getName() { return name; }

    public int getTag() { return tag; }

    public void setTag(final int tag) { this.tag = tag; }

    public String getResourcePath() { return resourcePath; }

}
