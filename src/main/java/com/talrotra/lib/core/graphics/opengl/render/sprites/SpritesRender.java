/*
 * Draws sprite quads sorted into a fixed set of layers, each layer sharing one atlas storage.
 * Constant quads stay until changed or removed through the handle returned at submission. Dynamic
 * quads are cleared for all layers at once and submitted again. Overloads without a layer index
 * target layer 0. perform flushes the layers in index order and gives each layer only the matrix
 * transforms it needs.
 */
package com.talrotra.lib.core.graphics.opengl.render.sprites;

import android.graphics.Rect;

import com.talrotra.lib.core.graphics.opengl.Render;
import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;
import com.talrotra.lib.utils.ColorFour;

import javax.microedition.khronos.opengles.GL10;

public final class SpritesRender implements Render
{
	/**
	 * Returned by findLayerByAtlasId when no layer's atlas id matches.
	 */
	public final static int	INVALID_LAYER			= -1;
	public final static float	PERSPECTIVE_FACTOR	= 2.0f;

	/**
	 * The index in this array equals the id each Layer was constructed with, which quad handles
	 * report back through getLayerId.
	 */
	private final Layer[]		layers;

	private GL10				gl;

	/**
	 * Base shift and scale stay at identity until setBaseShift or setScaleRatio change them; while
	 * all four are at identity, perform skips matrix work for scrolling layers.
	 */
	private float				baseX					= 0.0f;
	private float				baseY					= 0.0f;

	private float				xScaleRatio				= 1.0f;
	private float				yScaleRatio				= 1.0f;

	/**
	 * Every layer receives the same atlas storage and the same fixed and dynamic slot counts.
	 */
	public SpritesRender(int layersCount, AtlasesStorage textures, GL10 gl, int fixedSlotsCount, int dynamicSlotsCount)
	{
		if (gl == null)
			throw new IllegalArgumentException("'gl' must be non-null reference");
		if (layersCount <= 0)
			throw new IllegalArgumentException("'layersCount' must be greater than zero");

		this.gl = gl;

		this.layers = new Layer[layersCount];

		for (int i = 0, size = this.layers.length; i < size; ++i)
		{
			this.layers[i] = new Layer(i, textures, gl, fixedSlotsCount, dynamicSlotsCount);
		}
	}

	private void checkLayerIndex(int layerIx)
	{
		if (layerIx < 0 || this.layers.length <= layerIx)
			throw new IndexOutOfBoundsException(layerIx + " is invalid layer: available only " + this.layers.length);
	}

	public Object submitConstantQuadOrNull(int layerIx, Rect rect, int imageUid)
	{
		checkLayerIndex(layerIx);

		return layers[layerIx].submitConstantQuadOrNull(rect, imageUid);
	}

	public Object submitConstantQuadOrNull(Rect rect, int imageUid)
	{
		return submitConstantQuadOrNull(0, rect, imageUid);
	}

	public void setConstantQuadsImage(int layerIx, int imageUid)
	{
		checkLayerIndex(layerIx);

		layers[layerIx].setConstantQuadsImage(imageUid);
	}

	public void setConstantQuadsImage(int imageUid)
	{
		setConstantQuadsImage(0, imageUid);
	}

	/**
	 * Routes by the layer id stored in the handle, so the handle must be one returned by
	 * submitConstantQuadOrNull; any other object fails the cast.
	 */
	public void changeConstantQuadImage(Object quadHandlerAsObject, int newImageUid)
	{
		FixedCoordQuadHandle h = (FixedCoordQuadHandle) quadHandlerAsObject;

		int layerId = h.getLayerId();

		layers[layerId].changeConstantQuadImage(quadHandlerAsObject, newImageUid);
	}

	public void removeConstantQuad(Object quadHandlerAsObject)
	{
		FixedCoordQuadHandle h = (FixedCoordQuadHandle) quadHandlerAsObject;

		int layerId = h.getLayerId();

		this.layers[layerId].removeConstantQuad(quadHandlerAsObject);
	}

	public void clearDynamicQuads()
	{
		for (int i = 0, size = this.layers.length; i < size; ++i)
		{
			this.layers[i].clearDynamicQuads();
		}
	}

	public void submitDynamicQuad(int layerIx, Rect rect, int angle, int imageUid, ColorFour blend)
	{
		checkLayerIndex(layerIx);

		// Forwards with a zero direction angle and a zero perspective distance.
		this.submitDynamicQuad(layerIx, rect, angle, imageUid, 0.f, 0.f, blend);
	}

	public void submitDynamicQuad(Rect rect, int angle, int imageUid)
	{
		submitDynamicQuad(0, rect, angle, imageUid, null);
	}

	public void submitDynamicQuad(Rect rect, int angle, int imageUid, ColorFour blend)
	{
		submitDynamicQuad(0, rect, angle, imageUid, blend);
	}

	public void submitDynamicQuad(int layerIx, Rect rect, int angle, int imageUid, float directionAngle, float distanceOfPerspective, ColorFour blend)
	{
		checkLayerIndex(layerIx);

		this.layers[layerIx].submitDynamicQuad(rect, angle, imageUid, directionAngle, distanceOfPerspective, blend);
	}

	public void submitDynamicQuad(Rect rect, int angle, int imageUid, float directionAngle, float distanceOfPerspective, ColorFour blend)
	{
		submitDynamicQuad(0, rect, angle, imageUid, directionAngle, distanceOfPerspective, blend);
	}

	public void doNotScrollLayer(int layerIx)
	{
		checkLayerIndex(layerIx);

		this.layers[layerIx].setScrolling(false);
	}

	/**
	 * Returns the first layer, in index order, whose atlas id matches.
	 */
	public int findLayerByAtlasId(int id)
	{
		for (int i = 0, size = this.layers.length; i < size; ++i)
			if (this.layers[i].getAtlasId() == id)
				return i;

		return INVALID_LAYER;
	}

	/* RENDER INTERFACE */

	@Override
	public void resetGL(GL10 gl)
	{
		// Keeps the new context for perform's matrix calls and hands it to every layer.
		this.gl = gl;

		for (int i = 0, size = this.layers.length; i < size; ++i)
		{
			this.layers[i].resetGL(gl);
		}
	}

	@Override
	public void perform(int currentScrollX, int currentScrollY)
	{
		final boolean const2DTransformsApplies = 0.f == this.baseX && 0.f == this.baseY && 1.0f == this.xScaleRatio && 1.0f == this.yScaleRatio;

		for (int i = 0, size = this.layers.length; i < size; ++i)
		{
			final Layer layer = this.layers[i];

			final boolean currentLayerIsScrolling = layer.isScrolling();

			// A matrix is pushed only when this layer needs its own transform; scrolling layers
			// under identity transforms draw directly.
			if (!const2DTransformsApplies || !currentLayerIsScrolling)
			{
				this.gl.glPushMatrix();

				// Cancels the scroll translation SurfaceController applies before calling perform,
				// so this layer stays fixed on screen; the offsets arrive in the same fixed-point
				// units, hence glTranslatex.
				if (!currentLayerIsScrolling)
					this.gl.glTranslatex(-currentScrollX, -currentScrollY, 0);

				// Vertices are scaled first and then shifted: with base shift (10, 0) and scale 2,
				// a vertex at x = 5 ends at 5 * 2 + 10 = 20.
				if (!const2DTransformsApplies)
				{
					this.gl.glTranslatef(this.baseX, this.baseY, 0.f);
					this.gl.glScalef(this.xScaleRatio, this.yScaleRatio, 1.f);
				}
			}

			layer.flushQuads();

			// Uses the same condition as the push so the matrix stack stays balanced.
			if (!const2DTransformsApplies || !currentLayerIsScrolling)
				this.gl.glPopMatrix();
		}
	}

	@Override
	public void setBaseShift(float baseX, float baseY)
	{
		this.baseX = baseX;
		this.baseY = baseY;
	}

	@Override
	public void setScaleRatio(float scale)
	{
		this.xScaleRatio = scale;
		this.yScaleRatio = scale;
	}
}
