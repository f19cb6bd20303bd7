/*
 * Callbacks from SurfaceController: surfaceReady once when the renderers are first built, the
 * recreation pair around each context reset, and viewportResolutionObtained on every size change.
 */
package com.talrotra.lib.core.graphics.opengl.surface;

import com.talrotra.lib.core.graphics.opengl.render.graph.GraphRender;
import com.talrotra.lib.core.graphics.opengl.render.sprites.SpritesRender;
import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;

public interface SurfaceListener
{
	public void surfaceReady(SpritesRender spritesRender, GraphRender graphRender, AtlasesStorage texturesStorage);

	public void surfaceRecreationStarted();

	public void surfaceRecreated();

	public void viewportResolutionObtained(int width, int height);
}
