/*
 * Captures a player's level id, block position and look angles so the player can be sent back
 * later; isUsable rejects points without a position or id, and points recorded in the
 * solomining:dungeon level.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.world.DungeonLevels;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ReturnPoint {
    public String levelId = "minecraft:overworld";
    public PosData pos;
    public float yRot;
    public float xRot;

    public static ReturnPoint of(ServerPlayer player) {
        ReturnPoint rp = new ReturnPoint();
        // Non-server levels fall back to the overworld id.
        rp.levelId = player.level() instanceof ServerLevel level
                ? DungeonLevels.id(level)
                : "minecraft:overworld";
        rp.pos = PosData.of(player.blockPosition());
        rp.yRot = player.getYRot();
        rp.xRot = player.getXRot();
        return rp;
    }

    public boolean isUsable() {
        return pos != null && levelId != null && !"solomining:dungeon".equals(levelId);
    }
}
