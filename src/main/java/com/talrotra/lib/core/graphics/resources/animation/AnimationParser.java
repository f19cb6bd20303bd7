/*
 * Builds one key-frame animation track from the sibling "frame" elements inside a named XML node,
 * collecting each frame's float value and the interval that follows it in two parallel lists.
 * Records lacking a duration or value, or holding unparsable numbers, are logged and skipped, so
 * the lists stay in step. The result is a KeyFrameInterpolator, or null when no valid frame was
 * read.
 */
package com.talrotra.lib.core.graphics.resources.animation;

import com.talrotra.lib.core.graphics.animation.IntervalBetweenFrames;
import com.talrotra.lib.core.graphics.animation.KeyFrameInterpolator;
import com.talrotra.lib.utils.XmlNodeVisitor;
import com.talrotra.lib.utils.XmlTraversal;

import gnu.trove.list.array.TFloatArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AnimationParser
{	
	private final static String LOG_TAG		   = AnimationParser.class.getName();
	private final static Logger LOG 		   = Logger.getLogger(LOG_TAG);
	
	AnimationParser() {}
	
	KeyFrameInterpolator loadFramesOrNull(
			final XmlPullParser parser, final String nodeName, final long timeOffset ) throws IOException, XmlPullParserException
	{
		if ( parser == null )
			throw new IllegalArgumentException( "'parser' must be non-null reference" );
		
		if ( nodeName == null )
			throw new IllegalArgumentException( "'nodeName' must be non-null reference" );
		
		// Parallel lists: entry i of frames and entry i of intervals come from the same frame
		// element.
		final TFloatArrayList frames = new TFloatArrayList();
		final ArrayList<IntervalBetweenFrames> intervals = new ArrayList<IntervalBetweenFrames>();
		
		XmlTraversal.visitNodesOnSameLevel( "frame", nodeName, parser, new XmlNodeVisitor()
		{
			@Override
			public void visit( final XmlPullParser nodeHolder ) throws IOException, XmlPullParserException
			{
				try
				{
					// Attributes are read through the outer parser, which is the same cursor the
					// traversal advances.
					final String rawDuration = parser.getAttributeValue( null, "duration" );
					final String rawValue = parser.getAttributeValue( null, "value" );
					final String rawNeedInterpolate = parser.getAttributeValue( null, "interpolate" );
					
					// A missing "interpolate" attribute parses as false, so interpolation is off
					// unless stated.
					if ( rawDuration != null && rawValue != null )
					{
						// Both numbers are parsed before either list is written, so a
						// NumberFormatException on value or duration adds nothing and keeps the
						// lists the same length.
						final float value = Float.parseFloat( rawValue );
						intervals.add ( new IntervalBetweenFrames(
								Long.parseLong( rawDuration ), Boolean.parseBoolean( rawNeedInterpolate ) ) );
						frames.add( value );
					}	
					else LOG.severe( String.format(
							"found invalid float frame record in scene file; line #%d", parser.getLineNumber() ) );
				}
				catch ( NumberFormatException e )
				{		
					LOG.severe( String.format( "exception (%s) while parsing float frame; line #%d",
							e.getMessage(), parser.getLineNumber() ) );
				}
			}
		});
		
		final KeyFrameInterpolator interpolator;
		
		// With frames [0, 5, 10] and three intervals, duplicating the last value gives [0, 5, 10,
		// 10], so interval i always runs from frame i to frame i+1, including the final one.
		if ( ! frames.isEmpty() && ! intervals.isEmpty() )
		{
			// doubling last key frame
			frames.add( frames.get( frames.size() - 1 ) );
			
			interpolator = new KeyFrameInterpolator(
					frames.toArray(),
					intervals.toArray( new IntervalBetweenFrames[ intervals.size() ] ),
					timeOffset );
		}
		else
		{
			interpolator = null;
		}
		
		return interpolator;
	}
}
