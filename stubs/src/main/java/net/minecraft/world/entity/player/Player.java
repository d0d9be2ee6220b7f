/* Stand-in for Minecraft's Player: a living entity with a profile, inventory, food, experience and an open menu. */
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    /** The open menu; the inventory menu when nothing else is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel;
    public int totalExperience;
    /** Progress to the next level, 0 to 1. */
    public float experienceProgress;
    private int nextContainerId;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isCreative() {
        // Always false here; Minecraft reports true for a player in creative mode.
        return false;
    }

    // --- equipment lives in the inventory -------------------------------------------

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(inventory.slotOf(slot));
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(inventory.slotOf(slot), stack);
    }

    // --- experience -----------------------------------------------------------------

    /** Points needed to go from the current level to the next. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        totalExperience = Math.max(0, totalExperience + points);
        experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
        // Each level dropped adds a plain 1.0 here; Minecraft rescales the leftover points to the
        // lower level's cost.
        while (experienceProgress < 0.0F && experienceLevel > 0) {
            experienceLevel--;
            experienceProgress += 1.0F;
        }
        experienceProgress = Math.max(0.0F, experienceProgress);
    }

    /** Sets the points within the current level. */
    public void setExperiencePoints(int points) {
        experienceProgress = Math.max(0.0F, Math.min(1.0F, (float) points / getXpNeededForNextLevel()));
        if (experienceLevel == 0 && points == 0) {
            totalExperience = 0;
        }
    }

    public void setExperienceLevels(int levels) {
        experienceLevel = Math.max(0, levels);
    }

    // --- menus ----------------------------------------------------------------------

    /** Opens the provider's menu as containerMenu and prints its title. */
    public OptionalInt openMenu(SimpleMenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        nextContainerId = nextContainerId % 100 + 1;
        ChestMenu menu = provider.createMenu(nextContainerId, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        // Prints to standard output in place of the screen-open packet Minecraft sends to the
        // client.
        System.out.println("[menu " + getGameProfile().name() + "] opened " + provider.getDisplayName().getString()
                + " (" + menu.getRowCount() * 9 + " slots)");
        return OptionalInt.of(nextContainerId);
    }

    // --- actions --------------------------------------------------------------------

    /** A melee hit with the main hand item: ATTACK_DAMAGE plus the item's bonus, Strength and Weakness. */
    public void attack(Entity target) {
        if (!(level instanceof ServerLevel server) || target == this) {
            return;
        }
        ItemStack weapon = getMainHandItem();
        // No attack cooldown, critical hits, sweeping or knockback, all of which Minecraft's
        // attack applies.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE)
                + 3.0F * effectLevel(MobEffects.STRENGTH) - 4.0F * effectLevel(MobEffects.WEAKNESS);
        if (!weapon.isEmpty()) {
            damage += weapon.getItem().getAttackDamageBonus();
        }
        boolean hit = target.hurtServer(server, server.damageSources().playerAttack(this), Math.max(0.0F, damage));
        if (hit && target instanceof LivingEntity living && !weapon.isEmpty()) {
            weapon.getItem().hurtEnemy(weapon, living, this);
        }
    }

    /** Throws the stack out as an item entity in front of (or, randomly, around) the player. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack == null || stack.isEmpty() || level == null) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (throwRandomly) {
            float speed = random.nextFloat() * 0.5F;
            double angle = random.nextFloat() * Math.PI * 2.0;
            item.setDeltaMovement(new Vec3(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed));
        } else {
            Vec3 look = getLookAngle();
            item.setDeltaMovement(new Vec3(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3));
        }
        level.addFreshEntity(item);
        return item;
    }

    /** Players drop their whole inventory unless keepInventory is on. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
            return;
        }
        // Drops no experience, and Curse of Vanishing items are not destroyed first as in
        // Minecraft.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                inventory.setItem(slot, ItemStack.EMPTY);
                drop(stack, true, Prediction.SERVER_ONLY);
            }
        }
    }

    /** A dead player stays in the level until it respawns. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }
}
