/*
 * Describes a plaza by level id, centre and radius, and checks whether a portal lies on it: same
 * level and within radius plus 4 blocks of the centre.
 */
package com.melrodex.solomining.dungeon;

import net.minecraft.core.BlockPos;

public final class GatePlaza {

    public String levelId = "minecraft:overworld";
    public PosData center;
    public int radius = 24;

    public BlockPos centerPos() {
        return center == null ? BlockPos.ZERO : center.toBlockPos();
    }

    public boolean contains(PortalData portal) {
        if (portal == null || portal.pos == null || center == null) return false;
        if (!levelId.equals(portal.levelId)) return false;
        // With the default radius 24 the reach is 28, compared as squared distance 784.
        double reach = radius + 4.0;
        return portal.pos.toBlockPos().distSqr(centerPos()) <= reach * reach;
    }
}
