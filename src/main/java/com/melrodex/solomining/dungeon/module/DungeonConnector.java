/*
 * Four cardinal connectors, each holding its unit step on the x axis (dx) and z axis (dz);
 * opposite() maps each one to the side facing it, so NORTH (0,-1) pairs with SOUTH (0,1).
 */
package com.melrodex.solomining.dungeon.module;

/** Cardinal connector points of a dungeon module. */
public enum DungeonConnector {
    NORTH(0, -1),
    SOUTH(0, 1),
    WEST(-1, 0),
    EAST(1, 0);

    public final int dx;
    public final int dz;

    DungeonConnector(int dx, int dz) {
        this.dx = dx;
        this.dz = dz;
    }

    public DungeonConnector opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }
}
