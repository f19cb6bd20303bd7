/*
 * Language-level helpers: byte sizes of char and float, a null-or-empty array test, and reflective
 * constructor lookup that returns null instead of throwing.
 */
package com.talrotra.lib.utils;

import java.lang.reflect.Constructor;

public final class LangUtils {

    public static final int SIZE_OF_CHAR = 2;

    /**
     * Float.SIZE / Byte.SIZE = 32 / 8 = 4 bytes.
     */
    public static final int SIZE_OF_FLOAT = Float.SIZE/Byte.SIZE;

    private LangUtils() {
        super();
    }

    public static boolean isNullOrEmpty(final String[] data) {
        return null == data || 0 >= data.length;
    }

    public static <T> Constructor<T> getConstructorOrNull(final Class<T> clazz, final Class<?> ... argumentsTypes) {
        if (clazz == null) {
            throw new IllegalArgumentException("'clazz' must be non-null reference");
        }

        Constructor<T> result = null;
        try {
            // getConstructor sees only public constructors; no match yields null.
            result = clazz.getConstructor(argumentsTypes);
        }
        catch (NoSuchMethodException ignored) {
        }

        return result;
    }
}
