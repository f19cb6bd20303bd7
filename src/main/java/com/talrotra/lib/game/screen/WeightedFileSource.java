/*
 * A weighted entry that names a file as a FileSource plus a relative path, with an optional string
 * id and an opaque caller tag. Its static methods bind the shared normalize and lookup routines to
 * lists of this type, and makeCopy clones the identity and raw weight into a fresh entry.
 */
package com.talrotra.lib.game.screen;

import com.talrotra.lib.utils.file.FileSource;

import java.util.ArrayList;

public final class WeightedFileSource extends WeightedElement
{
    /**
     * Opaque caller-owned value that this class only stores and returns. makeCopy does not carry
     * it over.
     */
    private Object tag = null;

    private final FileSource fileSource;

    private final String relativePath;

    public WeightedFileSource( FileSource fileSource, String relativePath, float initialWeight )
    {
        super();
        this.uid = null;
        this.fileSource = fileSource;
        this.relativePath = relativePath;
        setOriginalWeight( initialWeight );
    }

    /**
     * Used only by makeCopy, so that a copy keeps the uid that the public constructor would reset
     * to null.
     */
    private WeightedFileSource( FileSource fileSource, String relativePath, float initialWeight, String uid )
    {
        this( fileSource, relativePath, initialWeight );
        setUid( uid );
    }

    public FileSource getFileSource()
    {
        return fileSource;
    }

    public static void normalizeWeights( ArrayList< WeightedFileSource > fileSources )
    {
        normalizeWeightsImpl( fileSources );
    }

    public static WeightedFileSource findIntervalByWeightOrNull( ArrayList< WeightedFileSource > sources, float normalizedRandomValue )
    {
        return findIntervalByWeightOrNullImpl( sources, normalizedRandomValue );
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag( Object tag )
    {
        this.tag = tag;
    }

    public String getRelativePath()
    {
        return relativePath;
    }

    /**
     * The copy starts with no tag, no skip flag and a normalized weight of 0, so it must be
     * normalized again before any lookup.
     */
    public WeightedFileSource makeCopy()
    {
        return new WeightedFileSource( fileSource, relativePath, getOriginalWeight(), uid );
    }

    private String uid;

    public String getUid()
    {
        return uid;
    }

    public void setUid( String uid )
    {
        this.uid = uid;
    }

}
