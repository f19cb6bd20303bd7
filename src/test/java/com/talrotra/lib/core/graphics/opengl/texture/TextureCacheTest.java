/*
 * Checks TextureCache's least-recently-used paging through a GL10 proxy that numbers textures and
 * records deletions. A one-megabyte cache holds four paged 256 x 256 atlases plus one non-paged
 * atlas. A fifth paged atlas then forces an eviction. The test traces texture names, source load
 * counts and patch handles through evictions and reloads.
 */
package com.talrotra.lib.core.graphics.opengl.texture;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureCacheTest
{
	private static final int SIDE = 256;
	
	/**
	 * Hands out texture names 1, 2, 3... and records deleted ones.
	 */
	private static final class FakeGL implements InvocationHandler
	{
		/**
		 * Names start at 1: the non-paged atlas gets 1, paged atlases A to D get 2 to 5, E gets 6
		 * and reloaded B gets 7.
		 */
		int nextName = 1;
		final ArrayList<Integer> deleted = new ArrayList<Integer>();
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if ("glGenTextures".equals(method.getName()))
			{
				((int[])args[1])[(Integer)args[2]] = this.nextName++;
			}
			else if ("glDeleteTextures".equals(method.getName()))
			{
				// Only the name at the given offset is recorded, so deleted lists names in
				// deletion order.
				this.deleted.add(((int[])args[1])[(Integer)args[2]]);
			}
			
			return null;
		}
	}
	
	private static final class CreatedBitmap implements BitmapSource
	{
		int loads = 0;
		
		@Override
		public Bitmap load()
		{
			++this.loads;
			return Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
		}
		
		@Override
		public void free()
		{
		}
		
		@Override
		public int getWidth()
		{
			return SIDE;
		}
		
		@Override
		public int getHeight()
		{
			return SIDE;
		}
	}
	
	@Test
	public void evictsLeastRecentlyUsedPagedTextureAndKeepsNonpagedOne() throws ImageLoadingException
	{
		FakeGL fakeGL = new FakeGL();
		// The proxy returns null from every call, so only void GL10 methods can be called through
		// it without a NullPointerException on unboxing.
		GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, fakeGL);
		
		// One megabyte in pages of 256 x 256 x 4 bytes holds four 256 x 256 textures.
		TextureCache cache = new TextureCache(gl, 1, SIDE);
		cache.prepare(0);
		
		TextureAtlas nonpaged = new TextureAtlas(0, 1, SIDE, SIDE);
		cache.registerNonpagedTexture(nonpaged, new CreatedBitmap());
		
		TextureAtlas[] paged = new TextureAtlas[5];
		CreatedBitmap[] sources = new CreatedBitmap[5];
		
		for (int i = 0; i < 5; ++i)
		{
			paged[i] = new TextureAtlas(i + 1, 1, SIDE, SIDE);
			// Gives each atlas a patch 0 whose texture handle the test reads after evictions.
			paged[i].addPatch(0, 1, 0, 1, 0);
			sources[i] = new CreatedBitmap();
			cache.registerTexture(paged[i], sources[i]);
		}
		
		cache.finalizeNonpagedSet();
		// The non-paged atlas must be loaded first for it to take name 1.
		assertEquals(1, cache.ensureAtlasIsLoaded(0));
		
		// The non-paged texture takes no page: all four paged ones fit.
		for (int i = 0; i < 4; ++i)
		{
			assertEquals(i + 2, cache.ensureAtlasIsLoaded(i + 1));
		}
		assertEquals(Arrays.<Integer>asList(), fakeGL.deleted);
		
		// A used again is loaded only once, and B becomes the least recently used.
		assertEquals(2, cache.ensureAtlasIsLoaded(1));
		assertEquals(1, sources[0].loads);
		
		// After A's reuse the order from least recent is B, C, D, A; E takes name 6 and deletes
		// B's name 3.
		assertEquals(6, cache.ensureAtlasIsLoaded(5));
		assertEquals(Arrays.asList(3), fakeGL.deleted);
		// An evicted atlas's patch handle drops to 0.
		assertEquals(0, paged[1].getPatch(0).getTextureHandle());
		
		// B comes back under a new name and pushes out C.
		assertEquals(7, cache.ensureAtlasIsLoaded(2));
		assertEquals(7, paged[1].getPatch(0).getTextureHandle());
		// Deletions accumulate: C's name 4 follows B's 3.
		assertEquals(Arrays.asList(3, 4), fakeGL.deleted);
		
		// Still name 1 after two evictions: the non-paged texture was never deleted or reloaded.
		assertEquals(1, cache.ensureAtlasIsLoaded(0));
	}
}
