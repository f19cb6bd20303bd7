/*
 * Loading failure for an image whose mapping is missing.
 */
package com.talrotra.lib.core.graphics.opengl.texture;

public final class ImageNotFoundException extends ImageLoadingException 
{
	public ImageNotFoundException(String imageFilePath) 
	{
		super("mapping for file " + imageFilePath + " was not found");
	}
	
	/**
	 * The message is the prefix and the path joined with no separator, so the prefix must carry
	 * its own spacing.
	 */
	public ImageNotFoundException(String prefix, String imageFilePath) 
	{
		super(prefix + imageFilePath);
	}
}
