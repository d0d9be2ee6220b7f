/*
 * Stand-in for GeckoLib's AnimationController: a named controller with a state handler (run for
 * one frame by handleState) and the animations that can be triggered on it by name. Nothing is
 * played or rendered, so the transition time is not kept.
 */
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final StateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnims = new LinkedHashMap<>();

    public AnimationController(String name, int transitionTicks, StateHandler<T> stateHandler) {
        this.name = name;
        this.stateHandler = stateHandler;
    }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerableAnims.put(animName, animation);
        return this;
    }

    public String getName() {
        return name;
    }

    /** The animation registered under animName, or null. */
    public RawAnimation getTriggerableAnim(String animName) {
        return triggerableAnims.get(animName);
    }

    /** Runs the state handler as one frame does: the animation it sets, or null when it stops. */
    public RawAnimation handleState(boolean moving) {
        RawAnimation[] set = new RawAnimation[1];
        PlayState result = stateHandler.handle(new State<>() {
            @Override
            public boolean isMoving() {
                return moving;
            }

            @Override
            public PlayState setAndContinue(RawAnimation animation) {
                set[0] = animation;
                return PlayState.CONTINUE;
            }
        });
        return result == PlayState.CONTINUE ? set[0] : null;
    }

    /** What a state handler sees each frame. */
    public interface State<T extends GeoAnimatable> {
        boolean isMoving();

        /** Sets the animation to play and answers CONTINUE. */
        PlayState setAndContinue(RawAnimation animation);
    }

    /** Picks the animation for the current frame. */
    @FunctionalInterface
    public interface StateHandler<T extends GeoAnimatable> {
        PlayState handle(State<T> state);
    }
}
