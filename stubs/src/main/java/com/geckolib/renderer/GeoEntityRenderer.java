/*
 * Stand-in for GeckoLib's GeoEntityRenderer: holds the model (with its resource ids) and the render
 * layers of one entity type. When it is created it reads the model's geometry and animation files
 * from the classpath, as GeckoLib does (assets/<ns>/geckolib/models/<path>.geo.json and
 * assets/<ns>/geckolib/animations/<path>.animation.json), and throws when one is missing. Nothing is
 * drawn.
 */
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<T, R> {
    private static int renderersRead;

    private final GeoModel<T> model;
    private final List<AutoGlowingGeoLayer> layers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
        read("model", model.getModelResource(null), "models", ".geo.json");
        read("animation", model.getAnimationResource(null), "animations", ".animation.json");
        renderersRead++;
    }

    /** How many renderers created so far have read their model (.geo.json) and animation (.animation.json) file. */
    public static int renderersRead() {
        return renderersRead;
    }

    /** Parses assets/<ns>/geckolib/<dir>/<path><suffix> as a json object; throws naming the id when it is missing. */
    private static void read(String what, Identifier id, String dir, String suffix) {
        String name = "assets/" + id.getNamespace() + "/geckolib/" + dir + "/" + id.getPath() + suffix;
        try (InputStream in = GeoEntityRenderer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("GeckoLib: missing " + what + " " + id + " (" + name + ")");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("GeckoLib: could not read " + what + " " + id + " (" + name + ")", e);
        }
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
