/*
 * Stand-in for GeckoLib's GeoEntityRenderer: holds the model (with its resource ids) and the render
 * layers of one entity type. Nothing is loaded or drawn.
 */
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<T, R> {
    private final GeoModel<T> model;
    private final List<AutoGlowingGeoLayer> layers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T, R> withRenderLayer(Function<? super GeoEntityRenderer<T, R>, ? extends AutoGlowingGeoLayer> factory) {
        layers.add(factory.apply(this));
        return this;
    }

    /** How far a dying entity tips over, in degrees. */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 90.0f;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[model=" + model.getModelResource(null)
                + ", texture=" + model.getTextureResource(null) + ", layers=" + layers
                + ", deathRotation=" + getDeathMaxRotation(null) + "]";
    }
}
