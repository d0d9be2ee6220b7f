/*
 * Draws GeckoLib-animated entities through GeckoLib's entity renderer and changes only the death
 * pose; the geometry, texture and animation all come from the model passed in.
 */
package com.melrodex.solomining.client.creature;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Renders a GeckoLib creature in the world, with the death tilt suppressed.
 */
public class CreatureRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends GeoEntityRenderer<T, R> {

    public CreatureRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);
    }

    @Override
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // Zero leaves no room for the dying-body rotation, so a killed creature is not tipped over
        // while its death plays out.
        return 0.0f;
    }
}
