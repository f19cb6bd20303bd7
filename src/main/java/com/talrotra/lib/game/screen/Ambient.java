/*
 * Keeps a named set of sounds, both as plain SoundInfo objects and paired with their weights. No
 * normalization happens here, and both getters return the live lists.
 */
package com.talrotra.lib.game.screen;

import android.content.Context;

import com.talrotra.lib.core.audio.SoundInfo;

import java.util.ArrayList;

public final class Ambient {


    private final String name;

    private final ArrayList<SoundInfo> sounds =new ArrayList<SoundInfo>();

    private final ArrayList<WeightedSound> weightedSounds =new ArrayList<WeightedSound>();


    public Ambient(final String name) {

        this.name=name;
    }


    public String getName() {

        return name;
    }


    public void addSound(final Context context,
                         final String baseFolder,
                         final String resourcePath,
                         final int weight) {

        final SoundInfo soundInfo=new SoundInfo(context, baseFolder, resourcePath);

        sounds.add(soundInfo);

        weightedSounds.add(new WeightedSound(soundInfo, weight));
    }


    /**
     * Weights are stored as given; no normalization is done here.
     */
    public ArrayList<WeightedSound> getWeightedSounds() {

        return weightedSounds;
    }

    public ArrayList<SoundInfo> getSounds() {

        return sounds;
    }
}
