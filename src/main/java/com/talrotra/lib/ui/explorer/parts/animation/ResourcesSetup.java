/*
 * Mutable settings holder that AnimationsOverlay reads to build its Scene, texture cache and
 * animator. Callers fill it through public setters, the overlay reads it through package-private
 * getters, and the overlay's constructor rejects it unless checkAllFieldsSet returns true.
 */
package com.talrotra.lib.ui.explorer.parts.animation;

import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.scene.SpritesPresets;
import com.talrotra.lib.utils.DisplayWidthClass;
import com.talrotra.lib.utils.file.FileSource;

import java.util.concurrent.ExecutorService;

public final class ResourcesSetup {
	private ExecutorService        	threadPool;
	/**
	 * Both cache sizes default to 0, so they fail checkAllFieldsSet until set to a positive value.
	 */
	private int                    	textureCacheMegabytes = 	0;
	private int                    	textureCacheRecordSize = 	0;
	private SpritesPresets        	spritesPresets;
	private FileSource[] 			textureAtlases;
	private FileSource   			textureAnimations;
    private FileSource            	graphAnimations;
	private DisplayWidthClass     	contentResolution;
    private Config                	screensConfig;

	/**
	 * True only when all seven references are non-null and both cache sizes are positive; with
	 * textureCacheMegabytes left at 0 it returns false. Only nullness is checked, so an empty
	 * atlas array passes.
	 */
	public boolean checkAllFieldsSet() {
		return (threadPool != null &&
			    textureAtlases != null &&
			    textureAnimations != null &&
			    graphAnimations != null &&
				spritesPresets != null &&
				screensConfig != null &&
				contentResolution != null &&
				(textureCacheMegabytes > 0) &&
				(textureCacheRecordSize > 0));
	}

    ExecutorService getThreadPool() {
        return threadPool;
    }

    public void setThreadPool(ExecutorService threadPool) {
        this.threadPool = threadPool;
    }

	int getTextureCacheMegabytes() {
		return textureCacheMegabytes;
	}

	public void setTextureCacheMegabytes(int textureCacheMegabytes) {
		this.textureCacheMegabytes = textureCacheMegabytes;
	}

	SpritesPresets getSpritesPresets() {
		return spritesPresets;
	}

	public void setSpritesPresets(SpritesPresets spritesPresets) {
		this.spritesPresets = spritesPresets;
	}

	FileSource[] getTextureAtlases() {
		return textureAtlases;
	}

	/**
	 * Called with no arguments, this stores an empty non-null array, which still passes
	 * checkAllFieldsSet.
	 */
	public void setTextureAtlases(FileSource... textureAtlases) {
		this.textureAtlases = textureAtlases;
	}

	FileSource getTextureAnimations() {
		return textureAnimations;
	}

	public void setTextureAnimations(FileSource textureAnimations) {
		this.textureAnimations = textureAnimations;
	}

    FileSource getGraphAnimations() {
        return graphAnimations;
    }

    public void setGraphAnimations(FileSource graphAnimations) {
        this.graphAnimations = graphAnimations;
    }

	DisplayWidthClass getContentResolution() {
		return contentResolution;
	}

	public void setContentResolution(DisplayWidthClass contentResolution) {
		this.contentResolution = contentResolution;
	}

    Config getScreensConfig() {
        return screensConfig;
    }

    public void setScreensConfig(Config screensConfig) {
        this.screensConfig = screensConfig;
    }

	int getTextureCacheRecordSize() {
		return textureCacheRecordSize;
	}

	public void setTextureCacheRecordSize(int textureCacheRecordSize) {
		this.textureCacheRecordSize = textureCacheRecordSize;
	}
}
