/*
 * Stand-in for GeckoLib's AnimatableManager: the controllers of one animatable, by name, what their
 * state handlers play, and the last animation triggered on each of them.
 */
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnimatableManager {
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();
    private final Map<String, String> lastTriggered = new LinkedHashMap<>();

    /** Registers the animatable's controllers (once: the cache makes one manager per instance). */
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    /** Remembers animName as the controller's last triggered animation, if the controller knows it. */
    public boolean triggerAnim(String controllerName, String animName) {
        AnimationController<?> controller = controllers.get(controllerName);
        if (controller == null || controller.getTriggerableAnim(animName) == null) {
            System.out.println("[geckolib] no triggerable animation '" + animName + "' on controller '"
                    + controllerName + "'");
            return false;
        }
        lastTriggered.put(controllerName, animName);
        return true;
    }

    /** Last triggered animation per controller name, in the order the controllers were first triggered. */
    public Map<String, String> lastTriggered() {
        return Collections.unmodifiableMap(lastTriggered);
    }

    /** What each controller's state handler plays this frame (first step's name), for those that play. */
    public Map<String, String> playing(boolean moving) {
        Map<String, String> playing = new LinkedHashMap<>();
        controllers.forEach((name, controller) -> {
            RawAnimation animation = controller.handleState(moving);
            if (animation != null && !animation.getSteps().isEmpty()) {
                playing.put(name, animation.getSteps().get(0).name());
            }
        });
        return playing;
    }

    /** Collects the controllers an animatable adds in registerControllers. */
    public static class ControllerRegistrar {
        private final AnimatableManager manager;

        ControllerRegistrar(AnimatableManager manager) {
            this.manager = manager;
        }

        public ControllerRegistrar add(AnimationController<?> controller) {
            if (manager.controllers.putIfAbsent(controller.getName(), controller) != null) {
                throw new IllegalArgumentException("Duplicate animation controller: " + controller.getName());
            }
            return this;
        }
    }
}
