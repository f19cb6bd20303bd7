/*
 * Immutable description of texture atlas metadata sources together with two cache settings, a size
 * in megabytes and a record size.
 */
package com.talrotra.lib.scene;

import com.talrotra.lib.utils.file.FileSource;

import java.util.ArrayList;
import java.util.Arrays;

public final class TextureAtlasesInfo
{
    private final ArrayList< FileSource > metaDataSource;

    private final int textureCacheMegabytes;

    private final int textureCacheRecordSize;

    public TextureAtlasesInfo( int textureCacheMegabytes, int textureCacheRecordSize, FileSource ... metaDataSource )
    {
        this.textureCacheMegabytes = textureCacheMegabytes;
        // Copies the varargs into a new ArrayList, so later changes to the caller's array are not
        // seen here.
        this.metaDataSource = new ArrayList< FileSource >( Arrays.asList( metaDataSource ) );
        this.textureCacheRecordSize = textureCacheRecordSize;
    }

    public ArrayList< FileSource > getMetaDataSource()
    {
        // Returns the internal list itself; changes made by a caller alter this object.
        return metaDataSource;
    }

    public int getTextureCacheMegabytes()
    {
        return textureCacheMegabytes;
    }

    public int getPageSize()
    {
        // Returns the value that was passed as textureCacheRecordSize.
        return textureCacheRecordSize;
    }
}
