/*
 * Creates and registers the mod's creature, boss, shard and goblin entity types in the built-in
 * entity type registry, and groups them into spawn pools per dungeon theme. Every static field is
 * registered through register() while the class is being initialized. Calling initialize()
 * therefore first runs all of those registrations and then attaches default attributes to the
 * living types. bossesOf, nativesOf and creaturesFor only read these fields and build lists from
 * them, so they can be called once the class is loaded. Sizes passed to sized() are width then
 * height, and every native creature uses a client tracking range of 8.
 */
package com.melrodex.solomining.entity;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.dungeon.DungeonTheme;
import com.melrodex.solomining.dungeon.PortalRank;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;

/**
 * All custom {@link EntityType}s of the mod and their default attributes.
 */
public final class ModEntities {

    /** Native dungeon creatures. */
    public static final EntityType<CaveCrawler> CAVE_CRAWLER =
            register("cave_crawler", EntityType.Builder.of(CaveCrawler::new, MobCategory.MONSTER)
                    .sized(1.4F, 0.9F).clientTrackingRange(8));
    /**
     * The first six fields are, in order, the first native of DEEP_CAVE, ICE_WASTELAND,
     * SAND_TEMPLE, VOLCANIC_DEPTHS, OVERGROWN_RUIN and ABYSSAL_VOID, matching the case order in
     * nativesOf.
     */
    public static final EntityType<FrostRipper> FROST_RIPPER =
            register("frost_ripper", EntityType.Builder.of(FrostRipper::new, MobCategory.MONSTER)
                    .sized(0.9F, 1.1F).clientTrackingRange(8));
    public static final EntityType<DuneScorpion> DUNE_SCORPION =
            register("dune_scorpion", EntityType.Builder.of(DuneScorpion::new, MobCategory.MONSTER)
                    .sized(1.3F, 0.9F).clientTrackingRange(8));
    /**
     * Among the natives, fireImmune() is set only on the volcanic creatures (EMBER_SALAMANDER,
     * CINDER_IMP, LAVA_HOUND, ASH_ELEMENTAL) and on MAGMA_CRAB.
     */
    public static final EntityType<EmberSalamander> EMBER_SALAMANDER =
            register("ember_salamander", EntityType.Builder.of(EmberSalamander::new, MobCategory.MONSTER)
                    .sized(1.0F, 0.7F).fireImmune().clientTrackingRange(8));
    public static final EntityType<ThornBrute> THORN_BRUTE =
            register("thorn_brute", EntityType.Builder.of(ThornBrute::new, MobCategory.MONSTER)
                    .sized(1.2F, 2.3F).clientTrackingRange(8));
    public static final EntityType<VoidStalker> VOID_STALKER =
            register("void_stalker", EntityType.Builder.of(VoidStalker::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.6F).clientTrackingRange(8));

    /**
     * This block holds the second native of each theme, again in nativesOf case order.
     */
    public static final EntityType<CrystalGolem> CRYSTAL_GOLEM =
            register("crystal_golem", EntityType.Builder.of(CrystalGolem::new, MobCategory.MONSTER)
                    .sized(1.2F, 2.4F).clientTrackingRange(8));
    public static final EntityType<FrostYeti> FROST_YETI =
            register("frost_yeti", EntityType.Builder.of(FrostYeti::new, MobCategory.MONSTER)
                    .sized(1.3F, 2.5F).clientTrackingRange(8));
    public static final EntityType<TombMummy> TOMB_MUMMY =
            register("tomb_mummy", EntityType.Builder.of(TombMummy::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(8));
    public static final EntityType<CinderImp> CINDER_IMP =
            register("cinder_imp", EntityType.Builder.of(CinderImp::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.1F).fireImmune().clientTrackingRange(8));
    public static final EntityType<SporeShambler> SPORE_SHAMBLER =
            register("spore_shambler", EntityType.Builder.of(SporeShambler::new, MobCategory.MONSTER)
                    .sized(0.8F, 2.1F).clientTrackingRange(8));
    public static final EntityType<SculkHound> SCULK_HOUND =
            register("sculk_hound", EntityType.Builder.of(SculkHound::new, MobCategory.MONSTER)
                    .sized(0.9F, 1.1F).clientTrackingRange(8));
    /**
     * SHADOW_KNIGHT is in no theme's native list; creaturesFor adds it only for ranks scoring at
     * least B.
     */
    public static final EntityType<ShadowKnight> SHADOW_KNIGHT =
            register("shadow_knight", EntityType.Builder.of(ShadowKnight::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.3F).clientTrackingRange(8));

    /**
     * RIFTLING is appended to every pool that creaturesFor builds, whatever the theme or rank.
     */
    public static final EntityType<Riftling> RIFTLING =
            register("riftling", EntityType.Builder.of(Riftling::new, MobCategory.MONSTER)
                    .sized(0.6F, 0.7F).clientTrackingRange(8));

    /**
     * BOG_TOAD joins DEEP_CAVE and OVERGROWN_RUIN pools, and MAGMA_CRAB joins SAND_TEMPLE and
     * VOLCANIC_DEPTHS pools, both through creaturesFor rather than nativesOf.
     */
    public static final EntityType<BogToad> BOG_TOAD =
            register("bog_toad", EntityType.Builder.of(BogToad::new, MobCategory.MONSTER)
                    .sized(1.1F, 0.9F).clientTrackingRange(8));
    public static final EntityType<MagmaCrab> MAGMA_CRAB =
            register("magma_crab", EntityType.Builder.of(MagmaCrab::new, MobCategory.MONSTER)
                    .sized(1.4F, 0.8F).fireImmune().clientTrackingRange(8));

    /**
     * These twelve fields are the third and fourth natives of each theme, paired per theme in
     * nativesOf.
     */
    public static final EntityType<TunnelMiner> TUNNEL_MINER =
            register("tunnel_miner", EntityType.Builder.of(TunnelMiner::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.45F).clientTrackingRange(8));
    public static final EntityType<BurrowWorm> BURROW_WORM =
            register("burrow_worm", EntityType.Builder.of(BurrowWorm::new, MobCategory.MONSTER)
                    .sized(1.2F, 0.6F).clientTrackingRange(8));
    public static final EntityType<FrostWraith> FROST_WRAITH =
            register("frost_wraith", EntityType.Builder.of(FrostWraith::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.2F).clientTrackingRange(8));
    public static final EntityType<GlacierBeetle> GLACIER_BEETLE =
            register("glacier_beetle", EntityType.Builder.of(GlacierBeetle::new, MobCategory.MONSTER)
                    .sized(1.4F, 0.8F).clientTrackingRange(8));
    public static final EntityType<JackalGuard> JACKAL_GUARD =
            register("jackal_guard", EntityType.Builder.of(JackalGuard::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.0F).clientTrackingRange(8));
    public static final EntityType<DesertCobra> DESERT_COBRA =
            register("desert_cobra", EntityType.Builder.of(DesertCobra::new, MobCategory.MONSTER)
                    .sized(0.8F, 1.2F).clientTrackingRange(8));
    public static final EntityType<LavaHound> LAVA_HOUND =
            register("lava_hound", EntityType.Builder.of(LavaHound::new, MobCategory.MONSTER)
                    .sized(0.9F, 1.2F).fireImmune().clientTrackingRange(8));
    public static final EntityType<AshElemental> ASH_ELEMENTAL =
            register("ash_elemental", EntityType.Builder.of(AshElemental::new, MobCategory.MONSTER)
                    .sized(0.8F, 1.7F).fireImmune().clientTrackingRange(8));
    public static final EntityType<VineLasher> VINE_LASHER =
            register("vine_lasher", EntityType.Builder.of(VineLasher::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.0F).clientTrackingRange(8));
    public static final EntityType<MossStag> MOSS_STAG =
            register("moss_stag", EntityType.Builder.of(MossStag::new, MobCategory.MONSTER)
                    .sized(1.3F, 1.8F).clientTrackingRange(8));
    public static final EntityType<VoidMantis> VOID_MANTIS =
            register("void_mantis", EntityType.Builder.of(VoidMantis::new, MobCategory.MONSTER)
                    .sized(0.7F, 1.9F).clientTrackingRange(8));
    public static final EntityType<VoidLeech> VOID_LEECH =
            register("void_leech", EntityType.Builder.of(VoidLeech::new, MobCategory.MONSTER)
                    .sized(0.9F, 0.55F).clientTrackingRange(8));

    /** Gate bosses — all share {@link GateBoss}. */
    public static final EntityType<GateBoss> BROOD_QUEEN =
            boss("brood_queen", 1.4F, 0.9F);
    /**
     * Boss hitboxes are separate literals, even where they equal a native's, such as SAND_PHARAOH
     * and TOMB_MUMMY at 0.6 by 1.95. Resizing one therefore does not resize the other.
     */
    public static final EntityType<GateBoss> FROST_COLOSSUS =
            boss("frost_colossus", 1.3F, 2.5F);
    public static final EntityType<GateBoss> SAND_PHARAOH =
            boss("sand_pharaoh", 0.6F, 1.95F);
    public static final EntityType<GateBoss> MAGMA_TYRANT =
            boss("magma_tyrant", 1.0F, 0.7F);
    public static final EntityType<GateBoss> ELDER_TREANT =
            boss("elder_treant", 1.2F, 2.3F);
    public static final EntityType<GateBoss> VOID_LORD =
            boss("void_lord", 0.7F, 2.6F);

    /**
     * These six are the second boss of each theme, returned as the second element by bossesOf.
     */
    public static final EntityType<GateBoss> DEEP_WYRM = boss("deep_wyrm", 1.3F, 0.9F);
    public static final EntityType<GateBoss> FROST_QUEEN = boss("frost_queen", 0.7F, 2.3F);
    public static final EntityType<GateBoss> SAND_SPHINX = boss("sand_sphinx", 1.2F, 1.8F);
    public static final EntityType<GateBoss> LAVA_GIANT = boss("lava_giant", 1.4F, 2.7F);
    public static final EntityType<GateBoss> THORN_WITCH = boss("thorn_witch", 0.7F, 2.2F);
    public static final EntityType<GateBoss> ABYSS_EYE = boss("abyss_eye", 1.2F, 1.8F);

    /**
     * The shard uses the MISC category, a 0.25 box, a tracking range of 4 and an update interval
     * of 10. It is the only type here that initialize() gives no default attributes.
     */
    public static final EntityType<GateShard> GATE_SHARD =
            register("gate_shard", EntityType.Builder.<GateShard>of(GateShard::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(10));

    /**
     * The goblin is registered as a CREATURE rather than a MONSTER, and no pool method here
     * returns it.
     */
    public static final EntityType<TreasureGoblin> TREASURE_GOBLIN =
            register("treasure_goblin", EntityType.Builder.of(TreasureGoblin::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.0F).clientTrackingRange(8));

    /**
     * Static holder only; the private constructor keeps it from being instantiated.
     */
    private ModEntities() {}

    /** Registers a {@link GateBoss} type with the given hitbox. */
    private static EntityType<GateBoss> boss(String id, float width, float height) {
        // Bosses use a tracking range of 10 instead of the natives' 8. Fire immunity is chosen by
        // comparing the id string, so renaming magma_tyrant or lava_giant silently drops their
        // immunity. The builder is reassigned because fireImmune() is applied conditionally after
        // the chain.
        var b = EntityType.Builder.of(GateBoss::new, MobCategory.MONSTER)
                .sized(width, height).clientTrackingRange(10);
        // The fire-themed bosses are immune to fire.
        if (id.equals("magma_tyrant") || id.equals("lava_giant")) b = b.fireImmune();
        return register(id, b);
    }

    /** The two bosses of a dungeon theme. */
    public static List<EntityType<GateBoss>> bossesOf(DungeonTheme theme) {
        // The switch expression covers every DungeonTheme constant with no default, so adding a
        // theme will not compile until it gets a case here. Each result is an immutable
        // two-element List.of, with the earlier-registered boss first.
        return switch (theme) {
            case DEEP_CAVE -> List.of(BROOD_QUEEN, DEEP_WYRM);
            case ICE_WASTELAND -> List.of(FROST_COLOSSUS, FROST_QUEEN);
            case SAND_TEMPLE -> List.of(SAND_PHARAOH, SAND_SPHINX);
            case VOLCANIC_DEPTHS -> List.of(MAGMA_TYRANT, LAVA_GIANT);
            case OVERGROWN_RUIN -> List.of(ELDER_TREANT, THORN_WITCH);
            case ABYSSAL_VOID -> List.of(VOID_LORD, ABYSS_EYE);
        };
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType.Builder<T> builder) {
        // The id becomes the registry key path through SoloMiningMod.id, so each id passed here
        // must be distinct. The same key is handed both to build() and to Registry.register, and
        // the registered type is returned to be stored in the field.
        ResourceKey<EntityType<?>> key =
                ResourceKey.create(Registries.ENTITY_TYPE, SoloMiningMod.id(id));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /** The native-creature pool for a dungeon theme. */
    public static List<EntityType<? extends Mob>> nativesOf(DungeonTheme theme) {
        // Each theme yields exactly four natives in an immutable List.of, and like bossesOf, a new
        // theme requires a new case. Callers that need to add entries must copy the list, as
        // creaturesFor does.
        return switch (theme) {
            case DEEP_CAVE -> List.of(CAVE_CRAWLER, CRYSTAL_GOLEM, TUNNEL_MINER, BURROW_WORM);
            case ICE_WASTELAND -> List.of(FROST_RIPPER, FROST_YETI, FROST_WRAITH, GLACIER_BEETLE);
            case SAND_TEMPLE -> List.of(DUNE_SCORPION, TOMB_MUMMY, JACKAL_GUARD, DESERT_COBRA);
            case VOLCANIC_DEPTHS -> List.of(EMBER_SALAMANDER, CINDER_IMP, LAVA_HOUND, ASH_ELEMENTAL);
            case OVERGROWN_RUIN -> List.of(THORN_BRUTE, SPORE_SHAMBLER, VINE_LASHER, MOSS_STAG);
            case ABYSSAL_VOID -> List.of(VOID_STALKER, SCULK_HOUND, VOID_MANTIS, VOID_LEECH);
        };
    }

    /**
     * The full creature pool for a dungeon: the theme's natives, a bog toad or magma crab
     * for some themes, and riftlings. Ranks of B and above also add the Shadow Knight.
     */
    public static List<EntityType<? extends Mob>> creaturesFor(
            DungeonTheme theme, PortalRank rank) {
        // Copied into an ArrayList because the List.of from nativesOf cannot be added to. For
        // example, DEEP_CAVE with a null rank gives 4 natives, BOG_TOAD and RIFTLING, 6 in all.
        // SAND_TEMPLE at rank B gives 4 natives, MAGMA_CRAB, RIFTLING and SHADOW_KNIGHT, 7 in all.
        // ICE_WASTELAND and ABYSSAL_VOID never get a toad or crab, so they hold 5 or 6.
        var pool = new ArrayList<EntityType<? extends Mob>>(nativesOf(theme));
        if (theme == DungeonTheme.DEEP_CAVE || theme == DungeonTheme.OVERGROWN_RUIN) {
            pool.add(BOG_TOAD);
        }
        if (theme == DungeonTheme.SAND_TEMPLE || theme == DungeonTheme.VOLCANIC_DEPTHS) {
            pool.add(MAGMA_CRAB);
        }
        // Every pool gets exactly one RIFTLING entry.
        pool.add(RIFTLING);
        // A null rank is treated as below B. Otherwise the numeric score fields are compared, so
        // any rank whose score is at least B's adds the knight. The returned list is a fresh
        // mutable ArrayList on each call.
        if (rank != null && rank.score >= PortalRank.B.score) {
            pool.add(SHADOW_KNIGHT);
        }
        return pool;
    }

    /** Registers the creature sounds and attaches default attributes to all entity types. */
    public static void initialize() {
        // Sounds are registered before any attribute work.
        CreatureFx.registerSounds();
        // Calling this static method first runs the class's static initializer, so every type
        // above is already registered when these lines run. Each living type needs its own line
        // here, and a new creature must be added both as a field and as a line in this list.
        // Natives take attributes from their own class's createAttributes().
        FabricDefaultAttributeRegistry.register(CAVE_CRAWLER, CaveCrawler.createAttributes());
        FabricDefaultAttributeRegistry.register(FROST_RIPPER, FrostRipper.createAttributes());
        FabricDefaultAttributeRegistry.register(DUNE_SCORPION, DuneScorpion.createAttributes());
        FabricDefaultAttributeRegistry.register(EMBER_SALAMANDER, EmberSalamander.createAttributes());
        FabricDefaultAttributeRegistry.register(THORN_BRUTE, ThornBrute.createAttributes());
        FabricDefaultAttributeRegistry.register(VOID_STALKER, VoidStalker.createAttributes());
        // The treasure goblin gets attributes here even though no pool method returns it.
        FabricDefaultAttributeRegistry.register(TREASURE_GOBLIN, TreasureGoblin.createAttributes());
        FabricDefaultAttributeRegistry.register(CRYSTAL_GOLEM, CrystalGolem.createAttributes());
        FabricDefaultAttributeRegistry.register(FROST_YETI, FrostYeti.createAttributes());
        FabricDefaultAttributeRegistry.register(TOMB_MUMMY, TombMummy.createAttributes());
        FabricDefaultAttributeRegistry.register(CINDER_IMP, CinderImp.createAttributes());
        FabricDefaultAttributeRegistry.register(SPORE_SHAMBLER, SporeShambler.createAttributes());
        FabricDefaultAttributeRegistry.register(SCULK_HOUND, SculkHound.createAttributes());
        FabricDefaultAttributeRegistry.register(SHADOW_KNIGHT, ShadowKnight.createAttributes());
        FabricDefaultAttributeRegistry.register(RIFTLING, Riftling.createAttributes());
        FabricDefaultAttributeRegistry.register(BOG_TOAD, BogToad.createAttributes());
        FabricDefaultAttributeRegistry.register(MAGMA_CRAB, MagmaCrab.createAttributes());
        // All bosses share GateBoss.createAttributes, and as the same GateBoss class, their
        // attributes differ only by the two values passed. BROOD_QUEEN, for example, gets 2.0 and
        // 0.3, while VOID_LORD gets 1.4 and 0.28.
        FabricDefaultAttributeRegistry.register(BROOD_QUEEN, GateBoss.createAttributes(2.0, 0.3));
        FabricDefaultAttributeRegistry.register(FROST_COLOSSUS, GateBoss.createAttributes(1.6, 0.26));
        FabricDefaultAttributeRegistry.register(SAND_PHARAOH, GateBoss.createAttributes(1.6, 0.25));
        FabricDefaultAttributeRegistry.register(MAGMA_TYRANT, GateBoss.createAttributes(2.4, 0.27));
        FabricDefaultAttributeRegistry.register(ELDER_TREANT, GateBoss.createAttributes(1.5, 0.23));
        FabricDefaultAttributeRegistry.register(VOID_LORD, GateBoss.createAttributes(1.4, 0.28));
        // The third and fourth natives of each theme are registered here, after the first six
        // bosses. Each call is independent of the others.
        FabricDefaultAttributeRegistry.register(TUNNEL_MINER, TunnelMiner.createAttributes());
        FabricDefaultAttributeRegistry.register(BURROW_WORM, BurrowWorm.createAttributes());
        FabricDefaultAttributeRegistry.register(FROST_WRAITH, FrostWraith.createAttributes());
        FabricDefaultAttributeRegistry.register(GLACIER_BEETLE, GlacierBeetle.createAttributes());
        FabricDefaultAttributeRegistry.register(JACKAL_GUARD, JackalGuard.createAttributes());
        FabricDefaultAttributeRegistry.register(DESERT_COBRA, DesertCobra.createAttributes());
        FabricDefaultAttributeRegistry.register(LAVA_HOUND, LavaHound.createAttributes());
        FabricDefaultAttributeRegistry.register(ASH_ELEMENTAL, AshElemental.createAttributes());
        FabricDefaultAttributeRegistry.register(VINE_LASHER, VineLasher.createAttributes());
        FabricDefaultAttributeRegistry.register(MOSS_STAG, MossStag.createAttributes());
        FabricDefaultAttributeRegistry.register(VOID_MANTIS, VoidMantis.createAttributes());
        FabricDefaultAttributeRegistry.register(VOID_LEECH, VoidLeech.createAttributes());
        // The second boss of each theme uses its own pair of values. DEEP_WYRM gets 2.0 and 0.24,
        // the same first value as BROOD_QUEEN but a lower second one.
        FabricDefaultAttributeRegistry.register(DEEP_WYRM, GateBoss.createAttributes(2.0, 0.24));
        FabricDefaultAttributeRegistry.register(FROST_QUEEN, GateBoss.createAttributes(1.4, 0.25));
        FabricDefaultAttributeRegistry.register(SAND_SPHINX, GateBoss.createAttributes(1.5, 0.27));
        FabricDefaultAttributeRegistry.register(LAVA_GIANT, GateBoss.createAttributes(1.4, 0.22));
        FabricDefaultAttributeRegistry.register(THORN_WITCH, GateBoss.createAttributes(1.4, 0.24));
        FabricDefaultAttributeRegistry.register(ABYSS_EYE, GateBoss.createAttributes(1.6, 0.24));
    }
}
