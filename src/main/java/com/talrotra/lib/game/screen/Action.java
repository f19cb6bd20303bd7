/*
 * Holds a named action's vibration length, weighted sounds and weighted animations. Sounds and
 * animations are added first, then prepare normalizes the sound weights and locks the action;
 * adding afterwards throws, and random picks throw before prepare. A sound pick looks up a
 * normalized interval in WeightedSound, while an animation pick is worked out here from the raw
 * weights.
 */
package com.talrotra.lib.game.screen;

import android.content.Context;

import com.talrotra.lib.core.audio.SoundInfo;

import java.util.ArrayList;
import java.util.Random;

public final class Action {


    private final String name;

    private long vibrationDuration=0L;

    /**
     * Every added sound in order; weightedSounds pairs the same SoundInfo objects with their
     * weights.
     */
    private final ArrayList<SoundInfo> sounds =new ArrayList<SoundInfo>();

    private final ArrayList<WeightedSound> weightedSounds =new ArrayList<WeightedSound>();

    private final ArrayList<String> animations =new ArrayList<String>();

    /**
     * Parallel to animations by index.
     */
    private final ArrayList<Integer> animationWeights =new ArrayList<Integer>();

    /**
     * True until prepare; it allows adding and blocks random picks, and false does the reverse.
     */
    private boolean needPreparation =true;


    public Action(final String name) {

        this.name=name;
    }


    public String getName() {

        return name;
    }


    public long getVibrationDuration() {

        return vibrationDuration;
    }
    public void setVibrationDuration(final long vibrationDuration) {

        this.vibrationDuration=vibrationDuration;
    }


    public void addSound(final Context context,
                         final String baseFolder,
                         final String resourcePath,
                         final int weight) {

        if (!needPreparation)
            throw new IllegalStateException("can not add sounds after random generation being prepared");

        final SoundInfo soundInfo=new SoundInfo(context, baseFolder, resourcePath);

        sounds.add(soundInfo);

        weightedSounds.add(new WeightedSound(soundInfo, weight));
    }


    public void addAnimation(final String animation,
                             final int weight) {

        if (!needPreparation)
            throw new IllegalStateException("can not add animations after random generation being prepared");

        animations.add(animation);

        animationWeights.add(weight);
    }


    public ArrayList<SoundInfo> getAllSounds() {

        return sounds;
    }


    public boolean hasSounds() {

        return !weightedSounds.isEmpty();
    }

    public boolean hasAnimations() {

        return !animations.isEmpty();
    }


    /**
     * Only sound weights are normalized; animation weights stay raw. Nothing stops a second call,
     * which normalizes again.
     */
    public void prepare() {

        WeightedSound.normalizeWeights(weightedSounds);

        needPreparation =false;
    }


    public SoundInfo getRandomSoundOrNull(final Random random) {

        if (needPreparation)
            throw new IllegalStateException("this action has not been prepared for random sounds generation");

        if (!hasSounds())
            throw new IllegalStateException("this action has no sounds");

        if (null==random)
            throw new IllegalArgumentException("'random' must be non-null reference");

        // nextFloat lies in [0, 1) and is matched against the normalized sound intervals; if no
        // interval matches, null is returned.
        final float randomValue=random.nextFloat();

        final WeightedSound sound= WeightedSound.findIntervalByWeightOrNull(weightedSounds, randomValue);

        return (null!=sound)
                ?sound.getSound()
                :null;
    }

    public String getRandomAnimation(final Random random) {

        if (needPreparation)
            throw new IllegalStateException("this action has not been prepared for random animations generation");

        if (animations.isEmpty())
            throw new IllegalStateException("this action has no animations");

        if (null==random)
            throw new IllegalArgumentException("'random' must be non-null reference");

        // Weighted pick over all added animations; uniform when no weight is positive.
        long total=0L;
        // Weights of zero or less are left out of the total and are never picked.
        for (final int weight : animationWeights)
            if (weight>0)
                total+=weight;

        if (total<=0L)
            return animations.get(random.nextInt(animations.size()));

        // Example: weights 2, 0, 3 give total 5; a value of 3.1 drops to 1.1 after the first
        // weight, skips the second, and goes to -1.9 at the third, so index 2 is returned.
        double value=random.nextDouble()*total;
        int lastIndex=0;
        for (int i=0; i<animations.size(); i++) {
            final int weight=animationWeights.get(i);
            if (weight<=0)
                continue;
            lastIndex=i;
            value-=weight;
            if (value<0)
                return animations.get(i);
        }
        // Reached only if rounding leaves the value at or above zero; returns the last animation
        // with a positive weight.
        return animations.get(lastIndex);
    }

}
