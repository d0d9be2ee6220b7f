/* Stand-in for GeckoLib's GeoRenderState: marks a render state used by GeckoLib renderers. */
package com.geckolib.renderer.base;

public interface GeoRenderState {
}
