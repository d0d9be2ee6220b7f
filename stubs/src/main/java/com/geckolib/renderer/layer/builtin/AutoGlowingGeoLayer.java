/* Stand-in for GeckoLib's AutoGlowingGeoLayer: a glow layer added to a renderer; it draws nothing. */
package com.geckolib.renderer.layer.builtin;

import com.geckolib.renderer.GeoEntityRenderer;

public class AutoGlowingGeoLayer {
    private final GeoEntityRenderer<?, ?> renderer;

    public AutoGlowingGeoLayer(GeoEntityRenderer<?, ?> renderer) {
        this.renderer = renderer;
    }

    @Override
    public String toString() {
        return "AutoGlowingGeoLayer(" + renderer.getClass().getSimpleName() + ")";
    }
}
