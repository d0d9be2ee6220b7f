/* Stand-in for GeckoLib's GeoEntity: an animatable entity that can trigger named animations. */
package com.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
    /** Triggers a triggerable animation of one controller; the manager remembers it as the last one. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManager().triggerAnim(controllerName, animName);
    }
}
