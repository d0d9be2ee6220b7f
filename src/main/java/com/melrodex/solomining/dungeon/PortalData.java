/*
 * A mutable record of one portal's state. New instances start with a random id, the overworld
 * level, rank E, the normal gate type and empty lists.
 */
package com.melrodex.solomining.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PortalData {
	public UUID id = UUID.randomUUID();
	public UUID owner;
	public String levelId = "minecraft:overworld";
	public PosData pos;
	public PortalRank rank = PortalRank.E;
	public DungeonGateType gateType = DungeonGateType.NORMAL;
	public long createdGameTime;
	public long expiresGameTime;
	public long remainingExpireTicks;
	public boolean timerPaused;
	public boolean entered;
	public int leaked;
	public List<UUID> allowedPlayers = new ArrayList<>();
	public boolean atPlaza;
	public List<PosData> placedBlocks = new ArrayList<>();
	public String testLandscape;
	public int testBoss = -1;
	public boolean testRankFixed;
	public boolean openAccess;
	public boolean neverExpires;

	public boolean isAllowed(UUID playerId) {
		// The owner or any listed player passes. `openAccess` is not consulted here, and with a
		// null owner only the list counts.
		return (owner != null && owner.equals(playerId)) || allowedPlayers.contains(playerId);
	}
}
