/* Stand-in for GeckoLib's PlayState: what a controller's state handler answers. */
package com.geckolib.animation.object;

public enum PlayState {
    CONTINUE,
    STOP
}
