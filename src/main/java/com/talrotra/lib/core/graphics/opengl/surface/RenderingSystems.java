/*
 * Builds and owns the rendering stack for one GL context: a single atlas storage shared by the
 * sprite and graph renderers, plus an array of all renderers that SurfaceController draws in
 * order. resetGL rebinds everything to a new context after the surface is recreated.
 */
package com.talrotra.lib.core.graphics.opengl.surface;

import com.talrotra.lib.core.graphics.opengl.Render;
import com.talrotra.lib.core.graphics.opengl.render.graph.GraphRender;
import com.talrotra.lib.core.graphics.opengl.render.sprites.SpritesRender;
import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;

import javax.microedition.khronos.opengles.GL10;

public final class RenderingSystems
{
	private static final int						MAX_SCENE_DEPTH	= 128;

	/**
	 * Indexed by RenderKind ordinal, so the enum's declaration order is the draw order: graph
	 * first, then sprites.
	 */
	private Render[]										allRenderers		= new Render[RenderKind.values().length];

	private SpritesRender								spritesRender;
	private GraphRender									graphRender;

	private AtlasesStorage							texturesStorage;

	RenderingSystems(GL10 gl, int spritesLayersCount, int fixedSlotsCount, int dynamicSlotsCount, int textureCacheMegabytes, int singleRecordSize)
	{
		if (gl == null)
			throw new IllegalArgumentException("'gl' must be non-null reference");

		texturesStorage = new AtlasesStorage(gl, textureCacheMegabytes, singleRecordSize);

		spritesRender = new SpritesRender(spritesLayersCount, texturesStorage, gl, fixedSlotsCount, dynamicSlotsCount);
		graphRender = new GraphRender(texturesStorage, gl, MAX_SCENE_DEPTH);

		this.allRenderers[RenderKind.GRAPH_RENDER.ordinal()] = graphRender;
		this.allRenderers[RenderKind.SPRITES_RENDER.ordinal()] = spritesRender;

		// Fails if a RenderKind constant has no renderer assigned above.
		for (Render r : this.allRenderers)
		{
			if (r == null)
				throw new IllegalStateException("not all renderers were initialized");
		}
	}

	void resetGL(GL10 gl)
	{
		if (gl == null)
			throw new IllegalArgumentException("'gl' must be non-null reference");

		// Textures are reset before the renderers that use them.
		this.texturesStorage.resetGL(gl);

		for (Render r : this.allRenderers)
		{
			r.resetGL(gl);
		}
	}

	public SpritesRender getSpritesRender()
	{
		return this.spritesRender;
	}

	public GraphRender getGraphRenderer()
	{
		return this.graphRender;
	}

	public AtlasesStorage getAtlasesStorage()
	{
		return this.texturesStorage;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public Render[] getAllRenderers()
	{
		return this.allRenderers;
	}

	private static enum RenderKind
	{
		GRAPH_RENDER, SPRITES_RENDER
	}
}
