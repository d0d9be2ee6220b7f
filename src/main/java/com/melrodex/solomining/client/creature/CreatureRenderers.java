/*
 * Hooks a client-side renderer factory into Fabric's renderer registry for each entity type listed
 * here. Each creature factory is handed a renderer context. It builds a fresh CreatureModel from a
 * fixed asset name, wraps it in a CreatureRenderer, and attaches a glow layer before returning the
 * renderer. The gate shard alone skips GeckoLib and is drawn as a vanilla thrown item. Nothing
 * here holds state; the registry keeps the factories and calls them later.
 */
package com.melrodex.solomining.client.creature;

import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.melrodex.solomining.entity.ModEntities;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;

/**
 * Registers the renderers for the mod's entities: each creature gets a
 * {@link CreatureRenderer} with an {@link AutoGlowingGeoLayer}, and the gate shard
 * uses the vanilla thrown-item renderer.
 */
public final class CreatureRenderers {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private CreatureRenderers() {
    }

    /**
     * Must run on the client before entity renderers are built. Fabric stores each factory against
     * its entity type and invokes it whenever the renderer set is created, so models and renderers
     * are made then rather than here. One call during client initialisation is enough.
     */
    public static void register() {
        // The lambda is the factory and c is the renderer context. The diamond infers the entity
        // type from ModEntities.CAVE_CRAWLER, which must be both an Entity and a GeoAnimatable or
        // this line fails to compile. Through CreatureModel, the name resolves to
        // SoloMiningMod.id("entity/cave_crawler") for geometry and animation and to
        // SoloMiningMod.id("textures/entity/cave_crawler.png") for the skin.
        EntityRendererRegistry.register(ModEntities.CAVE_CRAWLER,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("cave_crawler")).withRenderLayer(AutoGlowingGeoLayer::new));
        // The name string is the only link to the assets and is not checked here. A misspelt name
        // still compiles and only surfaces when the model's resources are looked up at render
        // time.
        EntityRendererRegistry.register(ModEntities.FROST_RIPPER,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("frost_ripper")).withRenderLayer(AutoGlowingGeoLayer::new));
        // withRenderLayer hands back the renderer, which is why the chained call can be the
        // factory's result; AutoGlowingGeoLayer::new is given that renderer to build its layer.
        EntityRendererRegistry.register(ModEntities.DUNE_SCORPION,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("dune_scorpion")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.EMBER_SALAMANDER,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("ember_salamander")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.THORN_BRUTE,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("thorn_brute")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.VOID_STALKER,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("void_stalker")).withRenderLayer(AutoGlowingGeoLayer::new));
        // Every factory call makes its own CreatureModel, so no model instance is shared between
        // entity types or across renderer rebuilds.
        EntityRendererRegistry.register(ModEntities.TREASURE_GOBLIN,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("treasure_goblin")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.CRYSTAL_GOLEM,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("crystal_golem")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.FROST_YETI,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("frost_yeti")).withRenderLayer(AutoGlowingGeoLayer::new));
        // Adding a creature means one more line of this shape with its ModEntities field and asset
        // name. Registration order has no effect, since each entry is keyed by its own entity
        // type.
        EntityRendererRegistry.register(ModEntities.TOMB_MUMMY,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("tomb_mummy")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.CINDER_IMP,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("cinder_imp")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.SPORE_SHAMBLER,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("spore_shambler")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.SCULK_HOUND,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("sculk_hound")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.SHADOW_KNIGHT,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("shadow_knight")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.RIFTLING,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("riftling")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.BOG_TOAD,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("bog_toad")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.MAGMA_CRAB,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("magma_crab")).withRenderLayer(AutoGlowingGeoLayer::new));
        // The asset name is a separate string from the entity field, so it only has to match the
        // files under entity/ and textures/entity/ that CreatureModel builds ids for.
        EntityRendererRegistry.register(ModEntities.BROOD_QUEEN,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("brood_queen")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.FROST_COLOSSUS,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("frost_colossus")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.SAND_PHARAOH,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("sand_pharaoh")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.MAGMA_TYRANT,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("magma_tyrant")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.ELDER_TREANT,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("elder_treant")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.VOID_LORD,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("void_lord")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.TUNNEL_MINER,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("tunnel_miner")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.BURROW_WORM,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("burrow_worm")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.FROST_WRAITH,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("frost_wraith")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.GLACIER_BEETLE,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("glacier_beetle")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.JACKAL_GUARD,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("jackal_guard")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.DESERT_COBRA,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("desert_cobra")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.LAVA_HOUND,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("lava_hound")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.ASH_ELEMENTAL,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("ash_elemental")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.VINE_LASHER,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("vine_lasher")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.MOSS_STAG,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("moss_stag")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.VOID_MANTIS,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("void_mantis")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.VOID_LEECH,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("void_leech")).withRenderLayer(AutoGlowingGeoLayer::new));
        // Every creature receives the same glow layer whatever its texture, so which parts glow is
        // left to that layer and the creature's assets rather than to anything in this file.
        EntityRendererRegistry.register(ModEntities.DEEP_WYRM,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("deep_wyrm")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.FROST_QUEEN,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("frost_queen")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.SAND_SPHINX,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("sand_sphinx")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.LAVA_GIANT,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("lava_giant")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.THORN_WITCH,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("thorn_witch")).withRenderLayer(AutoGlowingGeoLayer::new));
        EntityRendererRegistry.register(ModEntities.ABYSS_EYE,
                c -> new CreatureRenderer<>(c, new CreatureModel<>("abyss_eye")).withRenderLayer(AutoGlowingGeoLayer::new));
        // Vanilla's thrown-item renderer, passed as a constructor reference, draws the gate shard.
        // It therefore has no CreatureModel, no entity/gate_shard asset and no glow layer. Its
        // entity type must satisfy that renderer's type bound, which the compiler checks here.
        EntityRendererRegistry.register(ModEntities.GATE_SHARD, ThrownItemRenderer::new);
    }
}
