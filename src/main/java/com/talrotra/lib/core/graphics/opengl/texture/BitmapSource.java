/*
 * A loadable, freeable atlas bitmap whose width and height addAtlas reads to size the atlas.
 */
package com.talrotra.lib.core.graphics.opengl.texture;

import android.graphics.Bitmap;

public interface BitmapSource 
{
	Bitmap load() throws ImageLoadingException;
	
	void free();
	
	public int getWidth();
	
	public int getHeight();
	
	public String toString();
}
