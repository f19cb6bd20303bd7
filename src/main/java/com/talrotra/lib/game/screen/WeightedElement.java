/*
 * Holds a raw weight, a derived normalized weight and a skip flag for items picked by weighted
 * random choice. normalizeWeightsImpl turns the raw weights of a list into running sums divided by
 * their total, and findIntervalByWeightOrNullImpl then walks that same list in order, returning
 * the first unskipped element whose stored value reaches a query. Lookups read only the normalized
 * field, so normalization must run after weights change and before any lookup.
 */
package com.talrotra.lib.game.screen;

import com.talrotra.lib.utils.MathUtils;

import java.util.ArrayList;

class WeightedElement
{
    /**
     * Written only by normalizeWeightsImpl; it keeps its earlier value, initially 0, until that
     * method runs on a list holding this element.
     */
    private float normalizedWeight;

    private float originalWeight;

    /**
     * When true, the lookup passes over this element both as a match and as the fallback.
     */
    private boolean forceSkip = false;

    public boolean skip()
    {
        return forceSkip;
    }

    public void forceSkip( boolean skip )
    {
        forceSkip = skip;
    }

    protected final float getOriginalWeight()
    {
        return originalWeight;
    }

    public final void setOriginalWeight( float weight )
    {
        originalWeight = weight;
    }

    float getNormalizedWeight()
    {
        return normalizedWeight;
    }

    boolean isForceSkip()
    {
        return forceSkip;
    }

    private static final float FLT_EPSILON = 1.0e-8f;

    // turns original weights into cumulative weights divided by the total weight
    public static <T extends WeightedElement> void normalizeWeightsImpl( ArrayList<T> elements )
    {
        if ( elements == null )
            throw new IllegalArgumentException( "'elements' must be non-null reference" );

        int elementsCount = elements.size();

        if ( elementsCount > 0 )
        {
            float totalWeight = 0.0f;
            for ( int i = 0; i < elementsCount; ++i )
                totalWeight += elements.get( i ).getOriginalWeight();

            // A total within 1e-8 of zero would make the division meaningless, so in that case the
            // list is left unchanged.
            if ( !( FLT_EPSILON > MathUtils.abs( totalWeight ) ) )
            {
                // From index 1 on, each element gets its predecessor's stored value plus its own
                // raw weight, so list order fixes where each interval sits.
                for ( int i = 1; i < elementsCount; ++i )
                {
                    WeightedElement current = elements.get( i );
                    WeightedElement previous = elements.get( i - 1 );

                    current.normalizedWeight = previous.getNormalizedWeight() + current.originalWeight;
                }

                for ( int i = 0; i < elementsCount; ++i )
                {
                    WeightedElement element = elements.get( i );
                    element.normalizedWeight /= totalWeight;
                }
            }
        }
    }

    // returns the first non-skipped element whose normalized weight reaches q, or the first non-skipped one otherwise
    public static <T extends WeightedElement> T findIntervalByWeightOrNullImpl( ArrayList<T> elements, float q )
    {
        WeightedElement selected = null;

        if ( elements != null )
        {
            if ( elements.size() > 0 )
            {
                WeightedElement firstNonSkippedElement = null;

                int limit = elements.size();

                for ( int i = 0; i < limit; ++i )
                {
                    WeightedElement currentItem = elements.get( i );

                    if ( !currentItem.isForceSkip() )
                    {
                        if ( null == firstNonSkippedElement )
                            firstNonSkippedElement = currentItem;

                        // Example: stored values 0.2, 0.5 and 1.0 with q 0.4 pick the second
                        // element, while q 1.5 matches none and falls back to the first unskipped
                        // one.
                        if ( q <= currentItem.getNormalizedWeight() )
                        {
                            selected = currentItem;
                            break;
                        }
                    }
                }
                if ( selected == null ) selected = firstNonSkippedElement;
            }
        }
        return ( T ) selected;
    }
}
