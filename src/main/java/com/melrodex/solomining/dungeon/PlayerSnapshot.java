/*
 * Captures a player's gear at one moment through `create`. The armor and weapon scores and the
 * combat rank derived from them come from GearEvaluator. The worn armor is copied into a transient
 * map. Serializers that honour the modifier skip that map, so a restored snapshot has none, and
 * `hasRuntimeArmorLock` then reports false.
 */
package com.melrodex.solomining.dungeon;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PlayerSnapshot {
	public UUID playerId;
	public String playerName;
	public int armorScore;
	public int bestWeaponScore;
	public PortalRank combatRank;
	private final transient Map<EquipmentSlot, ItemStack> lockedArmor = new EnumMap<>(EquipmentSlot.class);

	public static PlayerSnapshot create(Player player) {
		PlayerSnapshot snapshot = new PlayerSnapshot();
		snapshot.playerId = player.getUUID();
		snapshot.playerName = player.getGameProfile().name();
		snapshot.armorScore = GearEvaluator.averageArmorScore(player);
		snapshot.bestWeaponScore = GearEvaluator.bestWeaponScore(player);
		snapshot.combatRank = GearEvaluator.finalRank(snapshot.armorScore, snapshot.bestWeaponScore);
		// Copies are stored so that later changes to the worn items leave the snapshot alone.
		// Empty slots still get entries, so the map always has four after `create`.
		snapshot.lockedArmor.put(EquipmentSlot.HEAD, player.getItemBySlot(EquipmentSlot.HEAD).copy());
		snapshot.lockedArmor.put(EquipmentSlot.CHEST, player.getItemBySlot(EquipmentSlot.CHEST).copy());
		snapshot.lockedArmor.put(EquipmentSlot.LEGS, player.getItemBySlot(EquipmentSlot.LEGS).copy());
		snapshot.lockedArmor.put(EquipmentSlot.FEET, player.getItemBySlot(EquipmentSlot.FEET).copy());
		return snapshot;
	}

	public boolean hasRuntimeArmorLock() {
		return !lockedArmor.isEmpty();
	}

	/**
	 * This returns the live map, not a copy, so callers' edits change the snapshot itself.
	 */
	public Map<EquipmentSlot, ItemStack> lockedArmor() {
		return lockedArmor;
	}

	@Override
	public String toString() {
		// The rank appears lowercased, for example "rank=s_plus".
		return playerName + " armor=" + armorScore + " weapon=" + bestWeaponScore + " rank=" + combatRank.name().toLowerCase(Locale.ROOT);
	}
}
