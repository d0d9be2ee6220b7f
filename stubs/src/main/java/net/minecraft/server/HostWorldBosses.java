/*
 * Stand-in for the optional mod worldbosses: its content that Solo Mining names, and no more. The
 * boss worldbosses:varkhul is a plain monster (chases and hits), worldbosses:worldbreaker_blade a
 * plain item that counts as world-boss gear by its id. The host registers them when
 * -Dhost.mods names worldbosses; their English names are in
 * stubs/src/main/resources/assets/worldbosses/lang/en_us.json.
 */
package net.minecraft.server;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;

final class HostWorldBosses {
    private HostWorldBosses() {
    }

    static void register() {
        Registry.register(BuiltInRegistries.ITEM, id("worldbreaker_blade"), new Item(new Item.Properties()));
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id("varkhul"));
        EntityType<Monster> varkhul = Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(1.4F, 3.2F).build(key));
        FabricDefaultAttributeRegistry.register(varkhul, Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0).add(Attributes.ATTACK_DAMAGE, 12.0));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("worldbosses", path);
    }
}
