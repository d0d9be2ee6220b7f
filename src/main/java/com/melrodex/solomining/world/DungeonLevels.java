/*
 * Resolves the mod's dungeon dimension, or any dimension named by a string id, on a running
 * server, and falls back to the overworld whenever that dimension is absent, blank or unparseable,
 * so callers always get a usable level.
 */
package com.melrodex.solomining.world;

import com.melrodex.solomining.SoloMiningMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class DungeonLevels {
    public static final String DUNGEON_ID = "solomining:dungeon";
    public static final ResourceKey<Level> DUNGEON_KEY = ResourceKey.create(Registries.DIMENSION, SoloMiningMod.id("dungeon"));

    private DungeonLevels() {
    }

    public static ServerLevel dungeonLevel(MinecraftServer server) {
        ServerLevel level = server.getLevel(DUNGEON_KEY);
        return level != null ? level : server.overworld();
    }

    public static ServerLevel byId(MinecraftServer server, String id) {
        if (id == null || id.isBlank()) {
            return server.overworld();
        }
        // tryParse returns null for a malformed id rather than throwing, and the check below turns
        // that into the overworld fallback.
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) {
            return server.overworld();
        }
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, identifier));
        return level != null ? level : server.overworld();
    }

    /**
     * Produces the namespace:path string that byId parses back, so a stored id round-trips to the
     * same level.
     */
    public static String id(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    public static boolean isDungeonLevel(ServerLevel level) {
        // A null level counts as not being the dungeon.
        return level != null && level.dimension().equals(DUNGEON_KEY);
    }
}
