/*
 * Holds the stored state of one trap: position, kind, timing and whether it is spent.
 */
package com.melrodex.solomining.dungeon;

public final class HiddenTrap {
    public PosData pos;
    public String kind;
    public long rearmGameTime;
    public long triggerGameTime;
    public boolean spent;
}
