/*
 * Packs an atlas index and a patch slot into one int uid and splits it back, with the atlas in the
 * high 16 bits and the slot in the low 16.
 */
package com.talrotra.lib.core.graphics.opengl.texture;

public final class AtlasesUtils 
{
	public static final int MAX_VALUE_TO_PACK = 65536 - 1;
	
	public static final int ATLAS_INDEX_BITS_SHIFT = 16;
	public static final int ATLAS_INDEX_BITS_INV_MASK = 0x0000FFFF;
	
	public static final int BYTES_IN_MEGABYTE = 1024 * 1024;
	public static final int BYTES_PER_CHANNEL = Integer.SIZE / Byte.SIZE;
	
	static public int extractAtlasIndex(int imageUid)
	{
		return ((imageUid >>> AtlasesUtils.ATLAS_INDEX_BITS_SHIFT) & AtlasesUtils.ATLAS_INDEX_BITS_INV_MASK);
	}
	
	static public int extractPatchUid(int imageUid)
	{
		return (imageUid & AtlasesUtils.ATLAS_INDEX_BITS_INV_MASK);
	}

	static public int packImageUid(int atlasIndex, int patchUid)
	{
		// Neither argument is masked, so both must be at most MAX_VALUE_TO_PACK. For example, (3,
		// 7) gives 0x00030007.
		return ((atlasIndex << AtlasesUtils.ATLAS_INDEX_BITS_SHIFT) | patchUid);
	}
	
	private AtlasesUtils()
	{
	}
}
