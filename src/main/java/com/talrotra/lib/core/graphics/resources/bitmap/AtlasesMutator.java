/*
 * Lets code replace the bitmap of one atlas, found by alias through the scene's loader, and
 * stretch one of its patches over that bitmap. The index and size are resolved once in the
 * constructor. If the lookup fails, the mutator stays uninitialized: setSinglePatch does nothing,
 * and width and height report 0.
 */
package com.talrotra.lib.core.graphics.resources.bitmap;

import android.graphics.Bitmap;

import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;
import com.talrotra.lib.core.graphics.opengl.texture.ImageNotFoundException;
import com.talrotra.lib.scene.Scene;

import java.util.logging.Logger;

public final class AtlasesMutator {
    private static final String LOG_TAG = AtlasesMutator.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Marks that no render target atlas was found, since -1 cannot be a storage index.
     */
    private static final int UNINITIALIZED = -1;

    private final AtlasesStorage storage;
    private int atlasWidth;
    private int atlasHeight;
    private int renderTargetIndex = UNINITIALIZED;

    public AtlasesMutator(Scene scene, String popupTextureName) {
        if (null == scene) {
            throw new IllegalArgumentException("'scene' must be non-null reference");
        }

        this.storage = scene.getAtlasesStorage();

        try {
            AtlasesLoader loader = scene.getTextureAtlasesLoader();
            renderTargetIndex = loader.getAtlasIndex(popupTextureName);
            atlasWidth = storage.getAtlasWidth(renderTargetIndex);
            atlasHeight = storage.getAtlasHeight(renderTargetIndex);
        } catch (ImageNotFoundException e) {
            LOG.severe("failed to find render target: " + e.getMessage());
            renderTargetIndex = UNINITIALIZED;
        }
    }

    /**
     * Replaces the whole atlas bitmap, then sets the patch to the rectangle from the origin to the
     * bitmap's size; e.g. a 128x64 bitmap gives the patch 0,0 to 128,64. When initialized, data
     * must be non-null.
     */
    public void setSinglePatch(int patchIndex, Bitmap data) {
        if (UNINITIALIZED != renderTargetIndex) {
            storage.setAtlasData(renderTargetIndex, data);
            storage.setPatchInt(0, 0, data.getWidth(), data.getHeight(), renderTargetIndex, patchIndex);
        }
    }

    public int getAtlasHeight() {
        return atlasHeight;
    }

    public int getAtlasWidth() {
        return atlasWidth;
    }
}
