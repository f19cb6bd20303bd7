package com.talrotra.lib.core.graphics.opengl.texture;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL textures of the registered atlases, indexed like AtlasesStorage's list. Non-paged textures
 * are loaded once and kept. Paged ones are loaded on demand into a working set of
 * maxMegabytesWorkingSet megabytes, counted in pages of workingSetPageSize x workingSetPageSize
 * texels, and the least recently used ones are deleted to make room.
 */
final class TextureCache
{
	private static final String LOG_TAG = TextureCache.class.getName();
	private static final Logger LOG = Logger.getLogger(TextureCache.LOG_TAG);
	
	private final ArrayList<Texture> textures = new ArrayList<Texture>();
	private final long pageBytes;
	private final long maxPages;
	private final int[] textureName = new int[1];
	
	private GL10 openGL;
	private long usedPages = 0;
	private long useCounter = 0;
	
	TextureCache(GL10 openGL, int maxMegabytesWorkingSet, int workingSetPageSize)
	{
		this.openGL = openGL;
		
		// For example, pages of 512 give 512 * 512 * 4 bytes, so 3 megabytes hold three pages.
		this.pageBytes = (long)workingSetPageSize * workingSetPageSize * AtlasesUtils.BYTES_PER_CHANNEL;
		this.maxPages = (long)maxMegabytesWorkingSet * AtlasesUtils.BYTES_IN_MEGABYTE / this.pageBytes;
	}
	
	/**
	 * The old context is gone with its textures, so handles are only forgotten, not deleted.
	 * refill() loads the non-paged set again; paged textures return on demand.
	 */
	void resetGL(GL10 openGL)
	{
		this.openGL = openGL;
		
		for (int i = 0, texturesCount = this.textures.size(); i < texturesCount; ++i)
		{
			Texture texture = this.textures.get(i);
			texture.handle = 0;
			texture.atlas.updateHandle(0);
		}
		
		this.usedPages = 0;
	}
	
	int ensureAtlasIsLoaded(int atlasIndex) throws ImageLoadingException
	{
		Texture texture = this.textures.get(atlasIndex);
		texture.lastUse = ++this.useCounter;
		
		if (0 == texture.handle)
		{
			this.load(texture);
		}
		
		return texture.handle;
	}
	
	/**
	 * Writes data over the atlas texture from its top-left corner. The caller may recycle data
	 * afterwards, so it is not kept: after a context loss the atlas shows its source again.
	 */
	void setNonpagedTextureData(int atlasIndex, Bitmap data)
	{
		try
		{
			int handle = this.ensureAtlasIsLoaded(atlasIndex);
			
			this.openGL.glBindTexture(GL10.GL_TEXTURE_2D, handle);
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, data);
		}
		catch (ImageLoadingException e)
		{
			TextureCache.LOG.severe("failed to load atlas #" + atlasIndex + ": " + e.getMessage());
		}
	}
	
	void registerTexture(TextureAtlas atlas, BitmapSource source)
	{
		this.textures.add(new Texture(atlas, source, true, this.pagesOf(source)));
	}
	
	void registerNonpagedTexture(TextureAtlas atlas, BitmapSource source)
	{
		this.textures.add(new Texture(atlas, source, false, 0));
	}
	
	void refill()
	{
		this.loadNonpagedTextures();
	}
	
	void prepare(int texturesCount)
	{
		for (int i = 0, count = this.textures.size(); i < count; ++i)
		{
			Texture texture = this.textures.get(i);
			
			if (0 != texture.handle)
				this.unload(texture);
		}
		
		this.textures.clear();
		this.textures.ensureCapacity(texturesCount);
	}
	
	/**
	 * Loads every non-paged texture registered so far. Ones registered later are loaded on
	 * first use.
	 */
	void finalizeNonpagedSet()
	{
		this.loadNonpagedTextures();
	}
	
	private void loadNonpagedTextures()
	{
		for (int i = 0, texturesCount = this.textures.size(); i < texturesCount; ++i)
		{
			Texture texture = this.textures.get(i);
			
			if (!texture.paged && (0 == texture.handle))
			{
				try
				{
					this.load(texture);
				}
				catch (ImageLoadingException e)
				{
					TextureCache.LOG.severe("failed to load atlas " + texture.source + ": " + e.getMessage());
				}
			}
		}
	}
	
	private void load(Texture texture) throws ImageLoadingException
	{
		try
		{
			Bitmap bitmap = texture.source.load();
			
			if (texture.paged)
			{
				this.makeRoom(texture.pages);
			}
			
			this.openGL.glGenTextures(1, this.textureName, 0);
			int handle = this.textureName[0];
			
			this.openGL.glBindTexture(GL10.GL_TEXTURE_2D, handle);
			this.openGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			this.openGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			this.openGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			this.openGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			
			texture.handle = handle;
			texture.atlas.updateHandle(handle);
			
			if (texture.paged)
			{
				this.usedPages += texture.pages;
			}
		}
		finally
		{
			// The pixels live in GL now; the source drops (or recycles) its bitmap.
			texture.source.free();
		}
	}
	
	/**
	 * Deletes least recently used paged textures until the given pages fit. A texture bigger than
	 * the whole working set empties it and is loaded anyway.
	 */
	private void makeRoom(long pages)
	{
		while (this.usedPages + pages > this.maxPages)
		{
			Texture leastRecentlyUsed = null;
			
			for (int i = 0, texturesCount = this.textures.size(); i < texturesCount; ++i)
			{
				Texture texture = this.textures.get(i);
				
				if (texture.paged && (0 != texture.handle) && ((null == leastRecentlyUsed) || (texture.lastUse < leastRecentlyUsed.lastUse)))
					leastRecentlyUsed = texture;
			}
			
			if (null == leastRecentlyUsed)
				return;
			
			this.unload(leastRecentlyUsed);
		}
	}
	
	private void unload(Texture texture)
	{
		this.textureName[0] = texture.handle;
		this.openGL.glDeleteTextures(1, this.textureName, 0);
		
		texture.handle = 0;
		texture.atlas.updateHandle(0);
		
		if (texture.paged)
		{
			this.usedPages -= texture.pages;
		}
	}
	
	/**
	 * Whole pages taken by a texture of the source's size: a 600x600 texture takes 2 pages of 512.
	 */
	private long pagesOf(BitmapSource source)
	{
		long bytes = (long)source.getWidth() * source.getHeight() * AtlasesUtils.BYTES_PER_CHANNEL;
		
		return (bytes + this.pageBytes - 1) / this.pageBytes;
	}
	
	private static final class Texture
	{
		final TextureAtlas atlas;
		final BitmapSource source;
		final boolean paged;
		final long pages;
		
		int handle = 0;
		long lastUse = 0;
		
		Texture(TextureAtlas atlas, BitmapSource source, boolean paged, long pages)
		{
			this.atlas = atlas;
			this.source = source;
			this.paged = paged;
			this.pages = pages;
		}
	}
}
