/* Stand-in for GeckoLib's RawAnimation: an ordered list of animation steps (name and how it plays). */
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RawAnimation {
    /** One step: the animation name and "loop", "play" or "play_and_hold". */
    public record Step(String name, String mode) {
    }

    private final List<Step> steps = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String name) {
        steps.add(new Step(name, "loop"));
        return this;
    }

    public RawAnimation thenPlay(String name) {
        steps.add(new Step(name, "play"));
        return this;
    }

    public RawAnimation thenPlayAndHold(String name) {
        steps.add(new Step(name, "play_and_hold"));
        return this;
    }

    public List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    @Override
    public String toString() {
        return steps.toString();
    }
}
