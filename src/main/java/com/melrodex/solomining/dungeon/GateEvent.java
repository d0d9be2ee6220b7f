/*
 * Holds one gate event's mutable state: kind, zone, centre, state, timer, wave, plus lists of mob
 * ids, seal positions and lit-until times.
 */
package com.melrodex.solomining.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Runtime state for one gate event. */
public final class GateEvent {
    public String kind;
    public int zone;
    public PosData center;
    public int state;
    public long timer;
    public int wave;
    public List<UUID> mobs = new ArrayList<>();
    public List<PosData> seals = new ArrayList<>();
    public List<Long> litUntil = new ArrayList<>();
}
