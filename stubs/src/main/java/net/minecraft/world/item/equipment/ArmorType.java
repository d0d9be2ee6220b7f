/* Stand-in for Minecraft's ArmorType: the kinds of armour piece and the slot each is worn in. */
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

public enum ArmorType {
    HELMET("helmet"),
    CHESTPLATE("chestplate"),
    LEGGINGS("leggings"),
    BOOTS("boots"),
    /** Animal body armour; no player slot. */
    BODY("body");

    private final String name;

    ArmorType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The player slot this piece is worn in (null for BODY). */
    public EquipmentSlot getSlot() {
        switch (this) {
            case HELMET: return EquipmentSlot.HEAD;
            case CHESTPLATE: return EquipmentSlot.CHEST;
            case LEGGINGS: return EquipmentSlot.LEGS;
            case BOOTS: return EquipmentSlot.FEET;
            default: return null;
        }
    }
}
