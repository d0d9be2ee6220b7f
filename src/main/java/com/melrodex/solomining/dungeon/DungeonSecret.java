/*
 * Mutable holder for one secret's state: positions, a direction pair, mimic, open and discovery
 * flags, and a list of room positions. It has only public fields and no logic.
 */
package com.melrodex.solomining.dungeon;

import java.util.ArrayList;
import java.util.List;

/** Ein Geheimnis im Dungeon. */
public final class DungeonSecret {
    public String kind;
    public PosData pos;
    public PosData chest;
    public int dirX;
    public int dirZ;
    public boolean mimic;
    public boolean opened;
    public boolean mimicAwake;
    public List<PosData> rooms = new ArrayList<>();
    public boolean populated;
    public boolean discovered;
    public boolean guardian;
}
