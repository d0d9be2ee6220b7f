package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melrodex.solomining.compat.WorldBossesCompat;
import com.melrodex.solomining.dungeon.GearEvaluator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 12: the loader applies the mod's mixins (J35, J37's cap) and the optional mods' bridges work (J36-J38). */
class MixinCompatTest {
    private static final String WORKER = "Solo Mining Shader Compiler";

    @TempDir
    Path dir;

    @Test
    void shaderStepsRunOnTheCompileThread() throws Exception {
        String out = HostRun.run(dir);
        assertTrue(out.contains("compiled host_gui (core/gui.fsh) on " + WORKER), out);
        // decompileShader compiles inside itself: the nested compile runs inline on the same thread.
        assertTrue(out.contains("decompiled on " + WORKER + " (its compile on " + WORKER + ")"), out);
        assertTrue(out.contains("reflected on " + WORKER + ", closed on " + WORKER), out);
        assertTrue(out.contains("compile error reached the renderer as java.lang.IllegalArgumentException"), out);
    }

    @Test
    void partyMemberIsToldOfAndAdmittedToTheLeadersGateAStrangerIsNot() throws Exception {
        HostRun.config(dir, "{\"useToastMessages\": false, \"portalAccessMode\": \"party\", \"naturalPortalMinDistance\": 0,"
                + " \"naturalPortalMaxDistance\": 0, \"portalTransitionSeconds\": 0}");
        List<String> lines = new ArrayList<>(List.of("join Steve", "join Alex", "join Bob", "as Alex", "party Steve",
                "as Steve", "/solomining spawn"));
        // The gate forms within one block of the spawn: each walks over those nine spots.
        for (String who : List.of("Bob", "Alex")) {
            lines.add("as " + who);
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    lines.add("tp " + (x + 0.5) + " 65 " + (z + 0.5));
                }
            }
        }
        String out = HostRun.runWithMods(dir, "partylink", lines.toArray(String[]::new));
        assertTrue(out.contains("[chat Alex] [Solo Mining] You summoned a"), out);
        assertFalse(out.contains("[chat Bob] [Solo Mining] You summoned a"), out);
        assertTrue(out.contains("[chat Bob] [Solo Mining] This gate is not yours."), out);
        assertTrue(out.contains("[chat Alex] [Solo Mining] You entered the gate lobby."), out);
        assertFalse(out.contains("[chat Bob] [Solo Mining] You entered the gate lobby."), out);
    }

    @Test
    void companionHitOnAGateMonsterIsCappedAPlayersIsNotAndTheCompanionStays() throws Exception {
        String out = HostRun.runWithMods(dir, "loyalcompanions", "join Steve", "give minecraft:diamond_sword",
                "/solomining spawnat 10 65 0", "tp 10.5 66 0.5", "tick 100", "/solomining ready", "tick 200",
                "tame minecraft:polar_bear", "sic nearest", "tick 11", "attack nearest", "entities 8");
        // Health lost per hit, in order: the companion's (polar bear, attack 6), then the player's sword.
        Map<String, Double> health = new HashMap<>();
        List<Double> lost = new ArrayList<>();
        Matcher m = Pattern.compile("hit (#\\d+) .*?health ([\\d.]+)/([\\d.]+)").matcher(out);
        while (m.find()) {
            double now = Double.parseDouble(m.group(2));
            lost.add(health.getOrDefault(m.group(1), Double.parseDouble(m.group(3))) - now);
            health.put(m.group(1), now);
        }
        assertEquals(2, lost.size(), out);
        assertTrue(lost.get(0) > 0.0 && lost.get(0) <= 3.01, out);
        assertTrue(lost.get(1) > 3.0, out);
        assertTrue(out.substring(out.indexOf("$ entities")).contains("minecraft:polar_bear"), out);
    }

    /** J38: the world-bosses bridge goes by ids alone: that mod's gear scores top, its entities are known by type id. */
    @Test
    void worldBossGearAndEntitiesAreKnownByTheirIds() throws Exception {
        Class.forName("net.minecraft.world.item.Items");
        Item blade = Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("worldbosses", "worldbreaker_blade"),
                new Item(new Item.Properties()));
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("worldbosses", "varkhul"));
        EntityType<Monster> varkhul = Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.<Monster>of(Monster::new, MobCategory.MONSTER).build(key));
        MinecraftServer server = new MinecraftServer(dir);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, -64, 384);
        server.addLevel(level);
        ServerPlayer player = new ServerPlayer(server, level, "Steve");
        player.getInventory().add(new ItemStack(Items.DIAMOND_SWORD));
        assertFalse(GearEvaluator.hasWorldBossGear(player));
        player.getInventory().add(new ItemStack(blade));
        assertTrue(GearEvaluator.hasWorldBossGear(player));
        assertTrue(WorldBossesCompat.isWorldBossEntity(varkhul.create(level, EntitySpawnReason.TRIGGERED)));
        assertFalse(WorldBossesCompat.isWorldBossEntity(EntityTypes.ZOMBIE.create(level, EntitySpawnReason.TRIGGERED)));
    }
}
