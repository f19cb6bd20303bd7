/*
 * Describes one rectangular region of an atlas in normalized texture coordinates, along with its
 * size in atlas pixels and the atlas's GL texture handle. The coordinates are kept in a ready
 * four-vertex strip buffer and can also be written as a six-vertex triangle list into a caller's
 * buffer. The handle is set by TextureAtlas, whose updateHandle passes each new handle to every
 * non-null patch it holds.
 */
package com.talrotra.lib.core.graphics.opengl.texture;

import com.talrotra.lib.core.graphics.Patch;
import com.talrotra.lib.core.graphics.opengl.GeometryPrimitives;
import com.talrotra.lib.core.graphics.opengl.utils.DataBuffersUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public final class PatchOnAtlas implements Patch
{	
	private final int atlasId;
	private final float top;
	private final float bottom;
	private final float left;
	private final float right;
	
	private final float width;
	private final float height;
	
	private final FloatBuffer textureCoordsBuffer;	
	
	private int textureHandle = 0;
	
	PatchOnAtlas(int atlasId, int textureWidth, int textureHeight, float top, float left, float bottom, float right)
	{		
		this.textureCoordsBuffer = DataBuffersUtils.allocateFloatBuffer(GeometryPrimitives.FLOATS_ON_TEXCOORDS_STRIP);
		
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
		
		// Strip order is top-left, top-right, bottom-left, bottom-right. The position is reset to
		// 0 so the buffer reads from the start.
		this.textureCoordsBuffer
		.put(this.left).put(this.top)
		.put(this.right).put(this.top)
		.put(this.left).put(this.bottom)
		.put(this.right).put(this.bottom);
		
		((Buffer) this.textureCoordsBuffer).position(0);
		
		// For example, left 0.25 and right 0.375 on a 256-pixel-wide atlas give a width of 32.
		this.width = (right - left) * textureWidth;
		this.height = (bottom - top) * textureHeight;
		this.atlasId = atlasId;
	}
	
	public int getAtlasId()
	{
		return this.atlasId;
	}
	
	@Override
	public float getHeight() 
	{
		return this.height;
	}
	
	@Override
	public float getWidth()
	{
		return this.width;
	}
	
	public int getTextureHandle()
	{
		return this.textureHandle;
	}
	
	public FloatBuffer getTextureCoords()
	{
		return this.textureCoordsBuffer;
	}
	

	/**
	 * Writes 12 floats with absolute puts, which leaves the buffer position unchanged; the buffer
	 * must have room up to startIndex + 12.
	 */
	public void writeTexcoords(FloatBuffer buffer, int startIndex)
	{
		if (null == buffer)
		{
			throw new IllegalArgumentException("'buffer' must be non-null reference");
		}
		
		if (0 > startIndex)
		{
			throw new IllegalArgumentException("'startIndex' must be greater or equals to zero");
		}		
		
		// two triangles of the quad
		buffer
		.put(startIndex, this.left).put(startIndex + 1, this.top).put(startIndex + 2, this.right).put(startIndex + 3, this.top)
		.put(startIndex + 4, this.left).put(startIndex + 5, this.bottom).put(startIndex + 6, this.right).put(startIndex + 7, this.top)
		.put(startIndex + 8, this.right).put(startIndex + 9, this.bottom).put(startIndex + 10, this.left).put(startIndex + 11, this.bottom);
	}

	void updateHandle(int newHandle)
	{
		this.textureHandle = newHandle;
	}	
}
