package com.talrotra.lib.game.screen;

import com.talrotra.lib.utils.file.FileSource;

/**
 * Defines in-game screen. Specifies help page path, screen name and
 * associated music path and {@link FileSource}.
 */
public final class Screen {
    private final String helpPath;
    private final String name;

    private FileSource musicFileSource;
    private String relativePath;

    /**
     * Constructs new screen from specified attributes.
     * 
     * @param name screen name, must be non-null reference
     * @param helpPath help page path, may be null reference
     */
    public Screen(final String name,
                  final String helpPath) {
        if (name == null) {
            throw new IllegalArgumentException("'name' must be non-null reference");
        }

        // A relative help path gets a leading slash, for example "help/main.html" becomes
        // "/help/main.html"; null stays null.
        this.helpPath = helpPath != null && !helpPath.startsWith("/") ? "/" + helpPath : helpPath;
        this.name = name;
    }

    /**
     * Returns help page
     * 
     * @return help page
     */
    public String getHelpPath() {
        return this.helpPath;
    }

    /**
     * Returns screen name
     * 
     * @return screen name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns music file source
     * 
     * @return music file source, may be null
     */
    public FileSource getMusicFileSource() {
        return this.musicFileSource;
    }

    /**
     * Returns local cached relative music resources file path, 
     * like "/screen_music_file.mp3"
     * 
     * @return local cached relative music resources file path
     */
    public String getRelativeMusicPath() {
        return this.relativePath;
    }

    /**
     * Sets local cached relative music resources file path, 
     * like "/screen_music_file.mp3" and the music file source from which
     * the music can be opened for reading.  
     *
     * @param relativePath relative path 
     * @param musicFileSource music file source
     */
    public void setMusicFileSource(final String relativePath, final FileSource musicFileSource) {
        // Both values are stored exactly as passed; unlike the help path, the music path is not
        // given a leading slash. Both stay null until this is called.
        this.musicFileSource = musicFileSource;
        this.relativePath = relativePath;
    }
}
