/*
 * Fixed-capacity pool of reusable MovingRect objects filled from index 0; firstFreeSlot counts the
 * live entries, and only the prefix below it is sorted, visited or counted. clear only resets the
 * count, keeping the objects for the next frame.
 */
package com.talrotra.lib.core.graphics.opengl.render.sprites;

import com.talrotra.lib.utils.ColorFour;
import com.talrotra.lib.utils.containers.Visitor;

import java.util.Arrays;

final class MovingRectsArray {
    private int firstFreeSlot = 0;
    private final MovingRect[] store;

    MovingRectsArray(final int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("'capacity' must be greater then zero");
        }
        store = new MovingRect[capacity];
        for (int i = 0; i < capacity; ++i) {
            store[i] = new MovingRect();
        }
        firstFreeSlot = 0;
    }

    void clear() {
        firstFreeSlot = 0;
    }

    void sort() {
        if (firstFreeSlot > 0) {
            Arrays.sort(store, 0, firstFreeSlot);
        }
    }

    MovingRect addQuad(final short x, final short y, final short width, final short height, final short angle, final int image, final ColorFour color) {
        // Callers are expected to check hasFreeSlot first, otherwise overflow throws.
        if (firstFreeSlot >= store.length) {
            throw new IllegalStateException("too much quads");
        }
        // The pooled object itself is returned, so the caller can set further state such as
        // perspective on it.
        store[firstFreeSlot].setup(x, y, width, height, angle, image, color);
        final MovingRect result = store[firstFreeSlot];
        ++firstFreeSlot;
        return result;
    }

    void visitContent(final Visitor<MovingRect> visitor) {
        if (visitor != null) {
            for (int i = 0; i < firstFreeSlot; ++i) {
                visitor.visit(store[i]);
            }
        }
    }

    boolean hasFreeSlot() {
        return firstFreeSlot != store.length;
    }

    int size() {
        return firstFreeSlot;
    }
}
