/*
 * Stand-in for Minecraft's EntityTypes: the vanilla entity types the mod and the host use, registered as
 * minecraft:NAME with their default attributes. Plain vanilla monsters are PlainMonster instances.
 */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class EntityTypes {
    private static final Map<EntityType<?>, Supplier<Item>> DROPS = new HashMap<>();

    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6F, 1.95F, 20, 3, 0.23, () -> Items.ROTTEN_FLESH);
    public static final EntityType<Monster> HUSK = monster("husk", 0.6F, 1.95F, 20, 3, 0.23, () -> Items.ROTTEN_FLESH);
    public static final EntityType<Monster> DROWNED = monster("drowned", 0.6F, 1.95F, 20, 3, 0.23, () -> Items.ROTTEN_FLESH);
    public static final EntityType<Monster> ZOMBIFIED_PIGLIN = monster("zombified_piglin", 0.6F, 1.95F, 20, 5, 0.23, () -> Items.ROTTEN_FLESH);
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6F, 1.99F, 20, 2, 0.25, () -> Items.BONE);
    public static final EntityType<Monster> STRAY = monster("stray", 0.6F, 1.99F, 20, 2, 0.25, () -> Items.BONE);
    public static final EntityType<Monster> WITHER_SKELETON = monster("wither_skeleton", 0.7F, 2.4F, 20, 8, 0.25, () -> Items.BONE);
    public static final EntityType<Spider> SPIDER = spider("spider", 1.4F, 0.9F, 16);
    public static final EntityType<Spider> CAVE_SPIDER = spider("cave_spider", 0.7F, 0.5F, 12);
    /**
     * Polar bears are hostile PlainMonsters here, while in Minecraft they are animals that attack
     * only when provoked or guarding cubs.
     */
    public static final EntityType<Monster> POLAR_BEAR = monster("polar_bear", 1.4F, 1.4F, 30, 6, 0.25, null);
    public static final EntityType<Monster> RAVAGER = monster("ravager", 1.95F, 2.2F, 100, 12, 0.3, null);
    /**
     * Magma cubes get one fixed box and fixed stats here, while Minecraft's scale with the cube's
     * size.
     */
    public static final EntityType<Monster> MAGMA_CUBE = monster("magma_cube", 2.04F, 2.04F, 16, 6, 0.2, null);
    public static final EntityType<Monster> BLAZE = monster("blaze", 0.6F, 1.8F, 20, 6, 0.23, null);
    public static final EntityType<Monster> PIGLIN_BRUTE = monster("piglin_brute", 0.6F, 1.95F, 50, 7, 0.35, null);
    public static final EntityType<Monster> WITCH = monster("witch", 0.6F, 1.95F, 26, 2, 0.25, null);
    public static final EntityType<Monster> VINDICATOR = monster("vindicator", 0.6F, 1.95F, 24, 5, 0.35, null);
    public static final EntityType<Villager> VILLAGER = living("villager",
            EntityType.Builder.of(Villager::new, MobCategory.CREATURE).sized(0.6F, 1.95F),
            Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5));

    /** Players are made by the server (ServerPlayer's constructor), never by create. */
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block",
            EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<Arrow> ARROW = register("arrow",
            EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ShulkerBullet> SHULKER_BULLET = register("shulker_bullet",
            EntityType.Builder.<ShulkerBullet>of(ShulkerBullet::new, MobCategory.MISC).sized(0.3125F, 0.3125F));

    static {
        FabricDefaultAttributeRegistry.register(PLAYER, Player.createAttributes());
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private static <T extends LivingEntity> EntityType<T> living(String name, EntityType.Builder<T> builder,
                                                                 AttributeSupplier.Builder attributes) {
        EntityType<T> type = register(name, builder);
        FabricDefaultAttributeRegistry.register(type, attributes);
        return type;
    }

    /**
     * Never marks a type fire immune, though Minecraft's blaze, magma cube, wither skeleton and
     * zombified piglin are.
     */
    private static EntityType<Monster> monster(String name, float width, float height, double health, double damage,
                                               double speed, Supplier<Item> drop) {
        EntityType<Monster> type = living(name,
                EntityType.Builder.<Monster>of(PlainMonster::new, MobCategory.MONSTER).sized(width, height),
                Monster.createMonsterAttributes()
                        .add(Attributes.MAX_HEALTH, health)
                        .add(Attributes.ATTACK_DAMAGE, damage)
                        .add(Attributes.MOVEMENT_SPEED, speed));
        if (drop != null) {
            DROPS.put(type, drop);
        }
        return type;
    }

    /**
     * Cave spiders are built as plain Spider here, while Minecraft has a CaveSpider class whose
     * bite poisons.
     */
    private static EntityType<Spider> spider(String name, float width, float height, double health) {
        EntityType<Spider> type = living(name,
                EntityType.Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(width, height),
                Spider.createAttributes().add(Attributes.MAX_HEALTH, health));
        return type;
    }

    /** A vanilla monster without its own class: chases and hits, and drops its type's item. */
    private static final class PlainMonster extends Monster {
        PlainMonster(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        /**
         * Adds one or two of the type's item on top of the base loot, since 1 + nextInt(2) is 1 or
         * 2, while Minecraft takes each mob's drops from its loot table, which can give none.
         */
        @Override
        protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
            super.dropAllDeathLoot(level, source);
            Supplier<Item> drop = DROPS.get(getType());
            if (drop != null) {
                spawnAtLocation(level, new ItemStack(drop.get(), 1 + getRandom().nextInt(2)));
            }
        }
    }
}
