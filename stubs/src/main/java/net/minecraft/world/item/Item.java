/* Stand-in for Minecraft's Item: one kind of item, with its id, stack size, gear data and the hooks item classes override. */
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final ArmorType armorType;
    private final ToolMaterial toolMaterial;
    private final float attackDamage;

    public Item(Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.armorType = properties.armorType;
        this.toolMaterial = properties.toolMaterial;
        this.attackDamage = properties.attackDamage;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** Extra melee damage a sword adds (material bonus plus the sword's own). */
    public float getAttackDamageBonus() {
        return toolMaterial == null ? 0.0f : toolMaterial.attackDamageBonus() + attackDamage;
    }

    /** "item.<namespace>.<path>", the key of the item's name in the language files. */
    public String getDescriptionId() {
        return id == null ? "item.unknown" : "item." + id.identifier().getNamespace() + "." + id.identifier().getPath();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    /**
     * Right-click with the item in hand. By default an armour piece is put on (swapped with what was
     * worn); anything else passes.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (armorType == null || armorType == ArmorType.BODY) return InteractionResult.PASS;
        EquipmentSlot slot = armorType.getSlot();
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(slot);
        player.setItemSlot(slot, held);
        player.setItemInHand(hand, worn);
        return InteractionResult.SUCCESS;
    }

    /** Called after this item, held by attacker, hit target in melee. */
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    /** Adds the item's own lines to its tooltip. */
    public void appendHoverText(ItemStack stack, TooltipContext context, Consumer<Component> tooltip) {
    }

    @Override
    public String toString() {
        return id == null ? "unregistered item" : id.identifier().toString();
    }

    /** What a tooltip is built for; the stand-in has no extra context. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    /** Settings an item is built from. */
    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private ArmorType armorType;
        private ToolMaterial toolMaterial;
        private float attackDamage;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** Keeps dropped items out of fire and lava; nothing burns items in the stand-in, so nothing is stored. */
        public Properties fireResistant() {
            return this;
        }

        /** A worn armour piece (the material's defense values are not used by the stand-in); armour does not stack. */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            this.armorType = type;
            this.maxStackSize = 1;
            return this;
        }

        /** A sword of the given material; attackDamage adds to the material's bonus (speed is not used). No stacking. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            this.toolMaterial = material;
            this.attackDamage = attackDamage;
            this.maxStackSize = 1;
            return this;
        }
    }
}
