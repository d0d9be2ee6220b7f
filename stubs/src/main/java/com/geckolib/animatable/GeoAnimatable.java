/* Stand-in for GeckoLib's GeoAnimatable: an object whose animation controllers live in an instance cache. */
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

public interface GeoAnimatable {
    /** Adds this object's controllers; called once per instance, when its cache is first used. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();
}
