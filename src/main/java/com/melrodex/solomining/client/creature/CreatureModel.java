package com.melrodex.solomining.client.creature;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.melrodex.solomining.SoloMiningMod;

import net.minecraft.resources.Identifier;

/**
 * One GeckoLib model + texture pair for a creature, resolved from its name.
 *
 * <p>{@link #getModelResource} and {@link #getAnimationResource} both return the
 * same {@code entity/<name>} id; the texture is {@code textures/entity/<name>.png}.
 */
public final class CreatureModel<T extends GeoAnimatable> extends GeoModel<T> {

    private final Identifier model;
    private final Identifier texture;

    public CreatureModel(String name) {
        this.model = SoloMiningMod.id("entity/" + name);
        this.texture = SoloMiningMod.id("textures/entity/" + name + ".png");
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return this.model;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return this.texture;
    }

    @Override
    public Identifier getAnimationResource(T animatable) {
        return this.model;
    }
}
