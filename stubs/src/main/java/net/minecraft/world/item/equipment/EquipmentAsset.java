/* Stand-in for Minecraft's EquipmentAsset: the marker type of worn-model asset keys. */
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
