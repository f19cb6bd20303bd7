/*
 * A weighted entry wrapping a SoundInfo that cannot be null, for random choice among sounds. Its
 * static methods apply the shared normalize and lookup routines to lists of this type.
 */
package com.talrotra.lib.game.screen;

import com.talrotra.lib.core.audio.SoundInfo;

import java.util.ArrayList;

public final class WeightedSound extends WeightedElement
{
    private final SoundInfo sound;

    public WeightedSound( SoundInfo sound, float initialWeight )
    {
        super();

        if ( sound == null )
            throw new IllegalArgumentException( "'sound' must be non-null reference" );

        this.sound = sound;

        setOriginalWeight( initialWeight );
    }

    public SoundInfo getSound()
    {
        return sound;
    }

    /**
     * Shares the same SoundInfo and raw weight; the skip flag and normalized weight start fresh,
     * so the copy needs normalizing before lookups.
     */
    public WeightedSound makeCopy()
    {
        return new WeightedSound( sound, getOriginalWeight() );
    }

    public static void normalizeWeights( ArrayList< WeightedSound > weightedSounds )
    {
        normalizeWeightsImpl( weightedSounds );
    }

    public static WeightedSound findIntervalByWeightOrNull( ArrayList< WeightedSound > sounds , float normalizedRandomValue )
    {
        return findIntervalByWeightOrNullImpl( sounds, normalizedRandomValue );
    }
}
