/*
 * Parsed description of one atlas: its bitmap source, its patches in file order, an optional alias
 * and a pool type. The bitmap source is chosen from the file name: ".png" names go to an
 * SdCardBitmap tied to the patches map file, and anything else to an in-app drawable. The loader
 * fills the patches and later exports them by list index, which becomes each patch's index in the
 * atlas.
 */
package com.talrotra.lib.core.graphics.resources.bitmap;

import android.content.Context;

import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;
import com.talrotra.lib.core.graphics.opengl.texture.BitmapSource;
import com.talrotra.lib.core.graphics.opengl.texture.ImageNotFoundException;

import java.io.File;
import java.util.ArrayList;

public final class RawAtlas {
    private static final int DEFAULT_PATCHES_CAPACITY = 64;
    private final BitmapSource atlasBitmap;
    private final ArrayList<RawPatch> patches = new ArrayList<RawPatch>(DEFAULT_PATCHES_CAPACITY);
    private final String bitmapFileName;
    private String alias;
    /**
     * Stays DEFAULT unless the loader saw pool_type="nonpaged".
     */
    private AtlasesStorage.PoolType poolType = AtlasesStorage.PoolType.DEFAULT;

    RawAtlas(Context context, String bitmapFileName, File patchesMapFile, int bitmapWidth, int bitmapHeight) throws ImageNotFoundException {
        this.bitmapFileName = bitmapFileName;

        // The check is case-sensitive, so a name ending in ".PNG" is treated as a drawable
        // resource name.
        if (bitmapFileName.endsWith(".png")) {
            atlasBitmap = new SdCardBitmap(bitmapFileName, patchesMapFile, bitmapWidth, bitmapHeight);
        } else {
            atlasBitmap = new InAppBitmapSource(context, bitmapFileName, bitmapWidth, bitmapHeight);
        }
    }

    void addPatch(String originalFile, float top, float left, float bottom, float right) {
        patches.add(new RawPatch(originalFile, top, left, bottom, right));
    }

    BitmapSource getAtlasSource() {
        return atlasBitmap;
    }

    /**
     * Returns the live list, and the loader relies on its order for patch indices.
     */
    ArrayList<RawPatch> getPatches() {
        return patches;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * This value is the key in the loader's alias map, so atlases without an alias are looked up
     * by bitmap file name.
     */
    String getAlias() {
        return (null != alias) ? alias : bitmapFileName;
    }

    String getBitmapFileName() {
        return bitmapFileName;
    }

    AtlasesStorage.PoolType getPoolType() {
        return poolType;
    }

    void setPoolType(AtlasesStorage.PoolType poolType) {
        if (null == poolType) {
            throw new IllegalArgumentException("'poolType' must be non-null reference");
        }

        this.poolType = poolType;
    }
}
