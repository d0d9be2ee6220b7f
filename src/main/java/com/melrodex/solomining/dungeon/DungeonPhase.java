/*
 * Four phase constants; no transitions between them are enforced here.
 */
package com.melrodex.solomining.dungeon;

public enum DungeonPhase {
    LOBBY,
    RUNNING,
    COMPLETED,
    FAILED
}
