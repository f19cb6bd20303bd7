/*
 * Checked failure raised while loading an atlas image. ensureAtlasIsLoaded passes it on, and
 * ensurePatchIsInMemory logs it.
 */
package com.talrotra.lib.core.graphics.opengl.texture;

public class ImageLoadingException extends Exception 
{
	public ImageLoadingException(String message) 
	{
		super(message);
	}
}
