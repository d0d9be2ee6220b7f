/*
 * A mutable holder for one tracked loot mob's id, kind, position, expiry and escape state.
 */
package com.melrodex.solomining.dungeon;

import java.util.UUID;

public final class LootMob {
	public UUID entity;
	public String kind;
	public PosData last;
	public long expiresGameTime;
	public int escapesStopped;
	public long escapeEndGameTime;
	public float escapeHealth;
}
