/*
 * Loads named frame-by-frame image animations from an XML file and keeps them by name. The public
 * loader opens the file, advances to the "animations" root and visits each "sequence" child; each
 * sequence's "frame" entries are gathered as image names, expanded by their repeat counts, into a
 * shared buffer until the closing sequence tag, then resolved to atlas patch ids into a
 * FramesSequence. XML and I/O failures are logged rather than thrown, and lookups by an unknown
 * name throw ContentNotFoundException.
 */
package com.talrotra.lib.core.graphics.resources.animation;

import android.content.res.Resources;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.animation.FramesSequence;
import com.talrotra.lib.core.graphics.opengl.texture.ImageNotFoundException;
import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;
import com.talrotra.lib.utils.XmlNodeVisitor;
import com.talrotra.lib.utils.XmlTraversal;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.lib.utils.file.XmlProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class StoreAnimations
{
	private static final String LOG_TAG = StoreAnimations.class.getName();
	private static final Logger LOG 	= Logger.getLogger( LOG_TAG );
	
	private static final String SEQUENCE_TAG = "sequence";
	private static final String ROOT_TAG	 = "animations";
	
	private static final int	FRAMES_PER_SEQUENCE_CAPACITY = 64;
	
	private final HashMap<String, FramesSequence> animations = new HashMap<String, FramesSequence>();
	/**
	 * Scratch buffer shared by every sequence load, so two loads on one instance must not overlap.
	 */
	private final ArrayList<String>				  frames = new ArrayList<String>( FRAMES_PER_SEQUENCE_CAPACITY );
	
	private final AtlasesLoader atlasesInfo;
	
	public StoreAnimations( final AtlasesLoader atlasesInfo )
	{
		this.atlasesInfo = atlasesInfo;
	}
	
	public void loadAnimationsFrom( final Resources resources, final FileSource sourceXml )
	{
		if ( sourceXml == null )
			throw new IllegalArgumentException( "'sourceXml' must be non-null reference" );
		
		// The provider is closed in the finally block whether parsing succeeds, fails or throws.
		final XmlProvider xmlProvider = sourceXml.asXmlFile( resources );
		
		try
		{
			// On a logged parse failure, sequences stored before the failure stay in the map.
			loadAnimationsFrom( xmlProvider.open() );
		}
		catch ( final XmlPullParserException e )
		{
			LOG.severe( "parsing has failed: " + e.getMessage() );
			e.printStackTrace( System.err );
		}
		catch ( final IOException e )
		{
			LOG.severe( "parsing has failed: " + e.getMessage() );
			e.printStackTrace( System.err );
		}
		finally
		{
			xmlProvider.close();
		}
	}
	
	private void loadAnimationsFrom( final XmlPullParser parser ) throws IOException, XmlPullParserException
	{
		if ( parser == null )
			throw new IllegalArgumentException( "'parser' must be non-null reference" );
		
		// Skips events until the root tag is reached or the document ends.
		while ( ! ROOT_TAG.equals( parser.getName() ) && parser.getEventType() != XmlPullParser.END_DOCUMENT )
			parser.next();
		
		// At document end the name does not match, so a file without the root throws
		// IllegalArgumentException, which the public method's handlers do not catch.
		if ( ! ROOT_TAG.equals( parser.getName() ) )
			throw new IllegalArgumentException( "invalid image list file: root tag is not \"animations\"" );
		
		XmlTraversal.visitNodesOnSameLevel( SEQUENCE_TAG, ROOT_TAG, parser, new XmlNodeVisitor()
		{
			@Override
			public void visit( final XmlPullParser nodeHolder ) throws IOException, XmlPullParserException
			{	
				final String name = parser.getAttributeValue( null, "name" );
				// fpm is required: a missing or non-numeric value throws an unchecked exception
				// out of this visitor.
				final float	 fpm  = Float.parseFloat( parser.getAttributeValue( null, "fpm" ) );
				// A missing "looped" attribute means not looped.
				final boolean looped = Boolean.parseBoolean( parser.getAttributeValue( null, "looped" ) );
				
				try
				{
					// A repeated sequence name replaces the earlier entry; a sequence with an
					// ImageNotFoundException is logged and left out.
					animations.put( name, loadSimpleAnimation( parser, fpm, looped ) );
				}
				catch ( final ImageNotFoundException e )
				{
					LOG.severe( "failed to load animation " + name + ": " + e.getMessage() );
				}
			}
		});
	}
	
	private FramesSequence loadSimpleAnimation( final XmlPullParser parser, final float fpm, final boolean looped )
			throws XmlPullParserException, IOException, ImageNotFoundException
	{
		if ( parser == null )
			throw new IllegalArgumentException( "'parser' must be non-null reference" );
		
		// Cleared first because a load that threw midway leaves names behind.
		frames.clear();
		
		int eventType;
		
		// The loop only returns on the closing "sequence" tag.
		for ( ; ; )
		{
			eventType = parser.next();
			
			if ( XmlPullParser.START_TAG == eventType && "frame".equals( parser.getName() ) )
			{
				final String repeatsCountText = parser.getAttributeValue( null, "repeat" );
				// Steps to the element's content, so the image name is expected as text directly
				// inside "frame".
				parser.next();
				final String frameImageName = parser.getText();
				
				if ( repeatsCountText != null )
				{
					try
					{
						// repeat="3" adds the name three times, zero or a negative count adds
						// none, and unparsable text falls back to one copy.
						final int repeatsCount = Integer.parseInt( repeatsCountText );
						
						for ( int i = 0; i < repeatsCount; ++i )
							frames.add( frameImageName );
					}
					catch ( NumberFormatException e )
					{
						LOG.warning( "invalid repeat count " + repeatsCountText + " at line #" + parser.getLineNumber() );
						frames.add( frameImageName );
					}
				}
				else frames.add( frameImageName );
				
			}
			else if ( XmlPullParser.END_TAG == eventType && SEQUENCE_TAG.equals( parser.getName() ) )
			{
				// The length counts repeats: frames a(repeat 2) and b give three frames [a, a, b].
				final FramesSequence animation = new FramesSequence( frames.size(), fpm );
				animation.setLooped( looped );
				
				final int framesCount = frames.size();
				
				for ( int i = 0; i < framesCount; ++i )
					animation.setFrame( i, atlasesInfo.getPatchUid( frames.get( i ) ) );
				
				frames.clear();
				
				return animation;
			}
		}
	}
	
	public FramesSequence getAnimation( String animationName ) throws ContentNotFoundException
	{
		// Checking the key rather than a null result turns any unknown name into a
		// ContentNotFoundException.
		if ( ! animations.containsKey( animationName ) )
			throw new ContentNotFoundException( "image frames animation", animationName );
		
		return animations.get(  animationName );
	}
}
