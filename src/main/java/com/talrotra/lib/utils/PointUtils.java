/*
 * Subtracts points coordinate by coordinate into a result object supplied by the caller; result
 * may be the same object as either input, because each coordinate is read before it is written.
 */
package com.talrotra.lib.utils;

import android.graphics.Point;
import android.graphics.PointF;

public final class PointUtils {
    
    
    private PointUtils() {
        super();
    }
    
    
    
    public static void subtract(final PointF from, final PointF what, final PointF result) {
        result.x = from.x - what.x;
        result.y = from.y - what.y;
    }
    

    
    public static void subtract(final Point from, final Point what, final Point result) {
        result.x = from.x - what.x;
        result.y = from.y - what.y;
    }
    
    
    
}
