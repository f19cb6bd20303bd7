/*
 * Holds one atlas's pixel size, its GL texture handle and a fixed number of patch slots that start
 * out null. addPatch builds a patch from normalized edges and gives it the current handle.
 * updateHandle stores a new handle and passes it to every filled slot, so the patches follow
 * handle changes.
 */
package com.talrotra.lib.core.graphics.opengl.texture;

import java.util.ArrayList;

final class TextureAtlas
{
	private ArrayList<PatchOnAtlas> patches;
	private final int width;
	private final int height;
	private int index;
	private int textureHandle = 0;	
	
	TextureAtlas(int index, int maxPatchesCount, int width, int height)
	{
		if (0 > maxPatchesCount)
		{
			throw new IllegalArgumentException("'maxPatchesCount' must be >= 0");
		}
		
		if ((0 > width) || (0 > height))
		{
			throw new IllegalArgumentException("'width' and 'height' must be both non-negative");
		}		
		
		this.index = index;
		this.patches = new ArrayList<PatchOnAtlas>(maxPatchesCount);		
		this.width = width;
		this.height = height;
		
		// Slots are pre-filled with null so that set in addPatch can target any index below
		// maxPatchesCount.
		for (int i = 0; i < maxPatchesCount; ++i)
		{
			this.patches.add((null));
		}
	}
	
	int getIndex()
	{
		return this.index;
	}
	
	void updateHandle(int newHandle)
	{
		this.textureHandle = newHandle;
		
		int patchesSize = this.patches.size();
		
		for (int i = 0; i < patchesSize; ++i)
		{
			PatchOnAtlas patch = this.patches.get(i);
			
			if (null != patch)
				patch.updateHandle(newHandle);
		}
	}
	
	public void addPatch(float top, float bottom, float left, float right, int patchIndex)
	{
		PatchOnAtlas patch = new PatchOnAtlas(this.index, this.width, this.height, top, left, bottom, right);
		patch.updateHandle(this.textureHandle);
		
		this.patches.set(patchIndex, patch);
	}
	
	PatchOnAtlas getPatch(int index)
	{
		return this.patches.get(index);
	}
	
	int getWidth()
	{
		return this.width;
	}

	int getHeight()
	{
		return this.height;
	}
}
