/*
 * Holds a named list of ObjectAnimationsSetup objects in the order they were added; null setups
 * are dropped.
 */
package com.talrotra.lib.game.screen;

import java.util.ArrayList;

public final class Animations {


    private final String name;

    private final ArrayList<ObjectAnimationsSetup> sources =new ArrayList<ObjectAnimationsSetup>(1);


    public Animations(final String name) {

        this.name=name;
    }


    public String getName() {

        return name;
    }


    public void addAnimationSetup(final ObjectAnimationsSetup setup) {

        if (null!=setup)
            sources.add(setup);
    }


    /**
     * Returns the live list itself.
     */
    public ArrayList<ObjectAnimationsSetup> getWeightedAnimations() {

        return sources;
    }
}
