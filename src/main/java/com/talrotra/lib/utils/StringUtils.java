package com.talrotra.lib.utils;

public final class StringUtils {
    
    
    private static final String HEXES = "0123456789abcdef";
    
    
    
    private StringUtils() {
        super();
    }
    
    

    /**
     * Gives two lowercase digits per byte, so {0x0A, -1} gives "0aff"; null input gives null.
     */
    public static String toHexString(final byte[] raw) {
        if (raw == null) {
            return null;
        }
        
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        
        for (final byte b : raw) {
            // The mask drops the sign bits from int promotion, so a negative byte gives 0..15
            // rather than a negative index.
            hex.append(HEXES.charAt((b & 0xF0) >> 4))
                    .append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }
    
    
    
    /**
     * Concatenates all elements from the given array into a string.
     *
     * @param array elements to concatenate
     * @param divider separator for the elements
     *
     * @return string containing all elements, separated by divider
     **/
    public static String flatten(final String[] array, final String divider) {
        if (array == null) {
            return null;
        }

        // A null divider joins with nothing; null elements become "null", so {"a", null} with ","
        // gives "a,null".
        final String usedDivider = (divider == null) ? "" : divider;

        final StringBuilder builder = new StringBuilder();

        // For an empty array this is -1, so the loop and the last append are skipped and the
        // result is empty.
        final int upperBound = array.length - 1;

        for (int i = 0; i < upperBound; i++) {
            builder.append(array[i])
                    .append(usedDivider);
        }

        // Last element must be appended.
        if (upperBound >= 0) {
            builder.append(array[upperBound]);
        }

        return builder.toString();
    }
    

    
    public static boolean isNullOrEmpty(final String string) {
        return string == null || string.length() <= 0;
    }

    

}
