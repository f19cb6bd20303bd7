/*
 * Mutable settings for sprite allocation: static and dynamic sprite limits, a layer count and
 * static atlas strings. checkIfAllFieldsSetAndCorrect reports whether they are ready for use. The
 * sprite limits and the atlases start unset, and the layer count defaults to 1.
 */
package com.talrotra.lib.scene;

public final class SpritesPresets
{
	public static final String STATIC_SPRITES_ARE_NOT_REQUIRED = "__!!_null_!!__";

	/**
	 * A value of -1, or any negative value, counts as unset in the check below.
	 */
	private int maxStaticSprites = -1;

	private int maxDynamicSprites = -1;

	private int layersCount = 1;

	private String [] staticSpritesAtlas;

	/**
	 * Returns false when either limit is negative or no atlases are set. With all of them set, it
	 * throws when there are more atlas strings than layers: for example, 2 layers and 3 atlases
	 * throw, while 2 and 2 pass.
	 */
	public boolean checkIfAllFieldsSetAndCorrect()
	{
		boolean result = true;

		boolean someFieldsNotSet = maxDynamicSprites < 0
				|| maxStaticSprites < 0
				|| ( null == staticSpritesAtlas );

		if ( !( someFieldsNotSet ) )
		{
			if ( layersCount < staticSpritesAtlas.length )
				throw new IllegalArgumentException( "static sprites atlases count is greater than layers count" );
		}
		else
			result = false;

		return result;
	}

	public int getLayersCount()
	{
		return layersCount;
	}

	/**
	 * Zero or negative counts are rejected here, so the layer count is always at least 1.
	 */
	public void setLayersCount( int layersCount )
	{
		if ( layersCount <= 0 )
			throw new IllegalArgumentException( "at least one layer must be presented" );

		this.layersCount = layersCount;
	}

	public String[] getStaticSpritesAtlas()
	{
		return staticSpritesAtlas;
	}

	/**
	 * Keeps the varargs array itself, so later changes by the caller to a passed array show up
	 * here.
	 */
	public void setStaticSpritesAtlases( String... staticSpritesAtlasProtocolStrings )
	{
		this.staticSpritesAtlas = staticSpritesAtlasProtocolStrings;
	}

	public int getMaxStaticSprites()
	{
		return maxStaticSprites;
	}

	public void setMaxStaticSprites( int maxStaticSprites )
	{
		this.maxStaticSprites = maxStaticSprites;
	}

	public int getMaxDynamicSprites()
	{
		return maxDynamicSprites;
	}

	public void setMaxDynamicSprites( int maxDynamicSprites )
	{
		this.maxDynamicSprites = maxDynamicSprites;
	}
}
