/*
 * Defines six gear lines; registerAll turns each into four armor items and one blade, filling the
 * armor map and blade field. Once every 20 ticks, tickPlayers asks fullSet whether a player wears
 * all four pieces of one line and, if so, applies that line's passive, so passives last only while
 * they keep being refreshed. Blade hits go through onBladeHit for a per-line effect on the target.
 * registerAll must run before armor or blade are read.
 */
package com.melrodex.solomining.item;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.registry.ModItems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

/**
 * The six set-bonus gear lines. Each has a four-piece armor set and a blade:
 * every blade carries a small on-hit effect and wearing the full four-piece set
 * grants a persistent passive.
 */
public enum GearSet {
    BROOD("brood"),
    COLOSSUS("colossus"),
    PHARAOH("pharaoh"),
    TYRANT("tyrant"),
    TREANT("treant"),
    VOID("void");

    /** Items that can repair gate gear. */
    public static final TagKey<Item> REPAIR = TagKey.create(Registries.ITEM, SoloMiningMod.id("gate_gear_repair"));

    /** Tool material shared by all blades. */
    private static final ToolMaterial BLADE_MATERIAL = new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 1800, 9.0f, 3.5f, 15, REPAIR);

    /**
     * Lower-case key reused as the item name prefix (BROOD gives brood_blade), the equipment asset
     * path and the suffix of the bonus translation key.
     */
    public final String id;
    /**
     * Empty until registerAll adds the helmet, chestplate, leggings and boots; no other ArmorType
     * ever gets an entry.
     */
    public final Map<ArmorType, Item> armor = new EnumMap<>(ArmorType.class);
    public Item blade;

    GearSet(String id) {
        this.id = id;
    }

    /**
     * Meant to run once during item registration; a second call would try to register the same
     * item names again.
     */
    public static void registerAll() {
        for (GearSet set : values()) {
            // Each line gets its own asset key and material, so its worn model follows its id
            // while the defense values stay the same for every line.
            ResourceKey<EquipmentAsset> assetKey = ResourceKey.create(EquipmentAssets.ROOT_ID, SoloMiningMod.id(set.id));
            // Netherite-class protection values.
            ArmorMaterial material = new ArmorMaterial(
                    33,
                    Map.of(
                            ArmorType.BOOTS, 3,
                            ArmorType.LEGGINGS, 6,
                            ArmorType.CHESTPLATE, 8,
                            ArmorType.HELMET, 3,
                            ArmorType.BODY, 11
                    ),
                    15,
                    SoundEvents.ARMOR_EQUIP_NETHERITE,
                    2.5f,
                    0.05f,
                    REPAIR,
                    assetKey
            );

            for (ArmorType type : new ArmorType[]{
                    ArmorType.HELMET, ArmorType.CHESTPLATE, ArmorType.LEGGINGS, ArmorType.BOOTS}) {
                // Names join the id and the type's name, for example brood_helmet; the lambda
                // captures set so each piece knows its line, which fullSet reads back.
                set.armor.put(type, ModItems.register(
                        set.id + "_" + type.getName(),
                        props -> new GateArmorItem(props, set),
                        new Item.Properties().humanoidArmor(material, type).fireResistant()));
            }

            // Attack speed -2.4 gives 1.6 hits/s.
            set.blade = ModItems.register(
                    set.id + "_blade",
                    props -> new GateBladeItem(props, set),
                    new Item.Properties().sword(BLADE_MATERIAL, 3.0f, -2.4f).fireResistant());
        }
    }

    /** The on-hit effect each blade applies: one effect, short duration. */
    void onBladeHit(LivingEntity target) {
        // Durations are in ticks, so 60 is 3 seconds and 40 is 2; amplifier 0 is level I, making
        // TREANT's 3 Slowness IV and COLOSSUS's 1 Slowness II.
        switch (this) {
            case TYRANT -> target.igniteForSeconds(4);
            case BROOD -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
            case VOID -> target.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0));
            case PHARAOH -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
            case TREANT -> target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 3));
            case COLOSSUS -> target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
        }
    }

    /** Persistent passive applied every second while the full four-piece set is worn. */
    private void applyBonus(ServerPlayer player) {
        // Added effects are ambient, show no particles and keep their icon; each outlasts the
        // 20-tick refresh, so it never lapses while the set is worn and ends soon after it comes
        // off.
        switch (this) {
            case BROOD -> {
                // 260 ticks refreshed every 20 keeps the remaining time above 200, the point below
                // which night vision starts to flicker.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION,
                        260, 0, true, false, true));
                player.removeEffect(MobEffects.POISON);
            }
            case COLOSSUS -> {
                // Resetting the frozen counter every 20 ticks keeps it far below the level where
                // powder-snow freezing deals damage.
                player.setTicksFrozen(0);
                player.removeEffect(MobEffects.SLOWNESS);
            }
            case PHARAOH -> {
                player.removeEffect(MobEffects.HUNGER);
                player.removeEffect(MobEffects.BLINDNESS);
            }
            case TYRANT -> player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
                    40, 0, true, false, true));
            case TREANT -> {
                // Adding only when none is active avoids restarting a running regeneration every
                // second; a longer or stronger one from elsewhere runs out first.
                if (!player.hasEffect(MobEffects.REGENERATION)) {
                    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                            60, 0, true, false, true));
                }
            }
            case VOID -> {
                player.removeEffect(MobEffects.DARKNESS);
                player.removeEffect(MobEffects.WEAKNESS);
            }
        }
    }

    public Component bonusText() {
        return Component.translatable("solomining.gear.bonus." + id).withStyle(ChatFormatting.DARK_AQUA);
    }

    /** @return the set if the entity wears all four pieces of the same set, else null. */
    public static GearSet fullSet(LivingEntity entity) {
        // Slots are checked head to feet. The first piece fixes the line, and any other item, an
        // empty slot included, returns null. Example: a VOID helmet sets found to VOID, then a
        // BROOD chestplate returns null.
        GearSet found = null;
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!(stack.getItem() instanceof GateArmorItem armor)) {
                return null;
            }
            if (found == null) {
                found = armor.set;
            } else if (found != armor.set) {
                return null;
            }
        }
        return found;
    }

    /** Refreshes every full set's passive once a second (every 20 server ticks). */
    public static void tickPlayers(MinecraftServer server) {
        // Expects a call every server tick; tick 40 passes, ticks 41 to 59 return at once.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            GearSet set = fullSet(player);
            if (set != null) {
                set.applyBonus(player);
            }
        }
    }
}
