/*
 * Reads the optional xAnimation and yAnimation children of an enclosing node into two key-frame
 * interpolators, one per axis, both built by AnimationParser with the same time offset. invoke
 * clears both results before walking the children and returns this instance so the getters can
 * follow directly. An axis that is absent or has no valid frames stays null, and each call
 * replaces the previous results.
 */
package com.talrotra.lib.core.graphics.resources.animation;

import com.talrotra.lib.core.graphics.animation.KeyFrameInterpolator;
import com.talrotra.lib.utils.XmlNodeVisitor;
import com.talrotra.lib.utils.XmlTraversal;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class VectorAnimationParser
{
	private static final String NODE_NAME_X_ANIMATION = "xAnimation";
	private static final String NODE_NAME_Y_ANIMATION = "yAnimation";
	private static final String[] PARSED_NODES_NAMES = new String[]{ NODE_NAME_X_ANIMATION, NODE_NAME_Y_ANIMATION };
	
	private final AnimationParser animationParser = new AnimationParser();
	private       KeyFrameInterpolator xAnimation;
	private       KeyFrameInterpolator yAnimation;

	VectorAnimationParser invoke( final XmlPullParser parser, final String enclosingNodeName, final long timeOffset ) throws IOException,
			XmlPullParserException
	{
		if ( parser == null )
			throw new IllegalArgumentException( "'parser' must be non-null reference" );
		
		this.xAnimation = null;
		this.yAnimation = null;
		
		XmlTraversal.visitNodesOnSameLevel( PARSED_NODES_NAMES, enclosingNodeName, parser, new XmlNodeVisitor()
		{
			@Override
			public void visit( final XmlPullParser nodeHolder ) throws IOException, XmlPullParserException
			{
				final String nodeName = nodeHolder.getName();
				
				if ( NODE_NAME_X_ANIMATION.equals( nodeName ) )
				{
					// The axis node's own name is passed as the enclosing name, so frame reading
					// stops at this element's end; a repeated axis element overwrites the earlier
					// result.
					xAnimation = animationParser.loadFramesOrNull( parser, nodeName, timeOffset );
				}
				else if ( NODE_NAME_Y_ANIMATION.equals( nodeName ) )
				{
					yAnimation = animationParser.loadFramesOrNull( parser, nodeName, timeOffset );
				}
			}
		});
			
		return this;
	}

	KeyFrameInterpolator getXAnimationOrNull()
	{
		return this.xAnimation;
	}

	KeyFrameInterpolator getYAnimationOrNull()
	{
		return this.yAnimation;
	}
}
