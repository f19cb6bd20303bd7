/*
 * Immutable, package-private pairing of a SceneNode with an int layer index.
 */
package com.talrotra.lib.scene;

import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;

final class SceneNodeAndLayer
{
	private final SceneNode node;
	private final int layer;

	SceneNodeAndLayer( SceneNode node, int layer )
	{
		this.node = node;
		this.layer = layer;
	}

	SceneNode getNode()
	{
		return node;
	}

	int getLayer()
	{
		return layer;
	}
}
