/*
 * Keeps the list of texture atlases and their patch regions, and hands GPU loading to a
 * TextureCache. A loading pass starts with prepareForAtlasesLoading, which empties the list and
 * sizes the cache. addAtlas then appends each atlas, so its list position equals its index, and
 * registers it with the cache as paged or non-paged. Patches are found by a packed uid whose high
 * half selects the atlas and whose low half selects the patch slot.
 */
package com.talrotra.lib.core.graphics.opengl.texture;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.microedition.khronos.opengles.GL10;

public final class AtlasesStorage 
{
	public static final int INVALID_ATLAS_ID = -1;
	
	public enum PoolType
	{
		NON_PAGED,
		DEFAULT
	}
	
	private static final String LOG_TAG = AtlasesStorage.class.getName();
	private static final Logger LOG = Logger.getLogger(AtlasesStorage.LOG_TAG);
	
	/**
	 * Indexed by atlas index: addAtlas gives each atlas the current size as its index, so
	 * positions and indexes stay equal until the next clear.
	 */
	private final ArrayList<TextureAtlas> atlases = new ArrayList<TextureAtlas>();	
	private final TextureCache cache;
	
	public AtlasesStorage(GL10 openGL, int maxMegabytesWorkingSet, int workingSetPageSize)
	{
		this.cache = new TextureCache(openGL, maxMegabytesWorkingSet, workingSetPageSize);
	}
	
	public void resetGL(GL10 openGL)
	{
		this.cache.resetGL(openGL);
	}
	
	public int ensureAtlasIsLoaded(int atlasIndex) throws ImageLoadingException
	{
		return this.cache.ensureAtlasIsLoaded(atlasIndex);
	}
	
	private void clearResources()
	{
		this.atlases.clear();
	}
	
	public PatchOnAtlas getPatch(int patchUid)
	{
		// For example, uid 0x00020005 gives atlas 2, slot 5. An atlas index out of range makes get
		// throw IndexOutOfBoundsException.
		int atlasIndex = AtlasesUtils.extractAtlasIndex(patchUid);
		int patchIndex = AtlasesUtils.extractPatchUid(patchUid);

		return this.atlases.get(atlasIndex).getPatch(patchIndex);
	}
	
	public void setAtlasData(int atlasIndex, Bitmap data)
	{
		this.cache.setNonpagedTextureData(atlasIndex, data);
	}
	
	public PatchOnAtlas ensurePatchIsInMemory(int patchUid)
	{
		int atlasIndex = AtlasesUtils.extractAtlasIndex(patchUid);
		int patchIndex = AtlasesUtils.extractPatchUid(patchUid);
		
		// A load failure is only logged, and the patch is still returned.
		try {
			this.cache.ensureAtlasIsLoaded(atlasIndex);
		} catch (ImageLoadingException e) {		
			AtlasesStorage.LOG.severe(e.getMessage());
		}
		
		return this.atlases.get(atlasIndex).getPatch(patchIndex);
	}
	
	public void setPatchInt(int x, int y, int width, int height, int atlasIndex, int patchIndex)
	{		
		if ((0 > atlasIndex) || (this.atlases.size() <= atlasIndex))
		{
			throw new IllegalArgumentException("'atlasIndex' is less then 0 or too big!");
		}
		
		TextureAtlas atlas = this.atlases.get(atlasIndex);
		
		// Converts the pixel rectangle to 0..1 texture coordinates. For example, x=64 and width=32
		// on a 256-wide atlas give left 0.25 and right 0.375.
		float atlasWidth = atlas.getWidth();
		float atlasHeight = atlas.getHeight();
		
		float top = ((float)y) / atlasHeight;
		float left = ((float)x) / atlasWidth;
		float bottom = ((float)(y + height)) / atlasHeight;
		float right = ((float)(x + width)) / atlasWidth;
		
		atlas.addPatch(top, bottom, left, right, patchIndex);
	}
	
	public void setPatchFloat(float top, float left, float bottom, float right, int atlasIndex, int patchIndex)
	{		
		if ((0 > atlasIndex) || (this.atlases.size() <= atlasIndex))
		{
			throw new IllegalArgumentException("'atlasIndex' is less then 0 or too big!");
		}
		
		TextureAtlas atlas = this.atlases.get(atlasIndex);		
		atlas.addPatch(top, bottom, left, right, patchIndex);
	}
	
	public int addAtlas(BitmapSource atlasData, int maxPatchesCount, PoolType poolType) throws ImageLoadingException
	{
		if (null == atlasData)
		{
			throw new IllegalArgumentException("'atlasData' must be non-null reference");
		}
		
		// Zero is accepted, and the atlas then has no patch slots.
		if (0 > maxPatchesCount)
		{
			throw new IllegalArgumentException("'maxPatchesCount' must be positive");
		}
		
		TextureAtlas atlas = new TextureAtlas(this.atlases.size(), maxPatchesCount, atlasData.getWidth(), atlasData.getHeight());
		
		this.atlases.add(atlas);
		
		// Any pool type other than DEFAULT, null included, goes to the non-paged set.
		if (PoolType.DEFAULT == poolType)
			this.cache.registerTexture(atlas, atlasData);
		else
			this.cache.registerNonpagedTexture(atlas, atlasData);
		
		return atlas.getIndex();
	}
	
	public void refillCache()
	{
		this.cache.refill();
	}
	
	public void prepareForAtlasesLoading(int incomingAtlasesCount)
	{
		if (0 > incomingAtlasesCount)
		{
			throw new IllegalArgumentException("'incomingAtlasesCount' must be >= 0");
		}
		
		// Uids issued before this call then resolve against the atlases added after it.
		this.clearResources();
		
		this.atlases.clear();		
		this.atlases.ensureCapacity(incomingAtlasesCount);
		
		this.cache.prepare(incomingAtlasesCount);
	}
	
	public void finalizeNonpagedAtlases()
	{
		this.cache.finalizeNonpagedSet();
	}
	
	public int getAtlasHeight(int index)
	{
		return this.atlases.get(index).getHeight();
	}
	
	public int getAtlasWidth(int index)
	{
		return this.atlases.get(index).getWidth();
	}
}
