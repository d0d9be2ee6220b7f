/*
 * Connects server-side Fabric events to the mod's dungeon logic. Clicks on the portal, pedestal,
 * exit and shop blocks are routed to their managers, and block use and block breaking in dungeon
 * levels are limited by config flags. Each listener runs an ordered chain of checks, and the first
 * check that matches decides the result. Entities loading into dungeon levels are filtered: listed
 * drop items and natural mobs can be discarded. Reconnects and lethal damage to players are handed
 * to DungeonManager. All warnings go through one per-player cooldown map.
 */
package com.melrodex.solomining.event;

import com.melrodex.solomining.compat.LoyalCompanionsCompat;
import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.dungeon.DungeonManager;
import com.melrodex.solomining.dungeon.DungeonSecrets;
import com.melrodex.solomining.dungeon.PortalData;
import com.melrodex.solomining.dungeon.PortalManager;
import com.melrodex.solomining.registry.ModBlocks;
import com.melrodex.solomining.shop.HunterShop;
import com.melrodex.solomining.shop.HunterShopTrader;
import com.melrodex.solomining.util.Msg;
import com.melrodex.solomining.world.DungeonLevels;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SoloMiningEvents {
    /**
     * Maps a player UUID to the first server tick at which another protection warning may be
     * shown. Entries are only dropped when the server stops, whose successor counts its ticks from
     * zero, so the map holds one entry per player warned in this server session.
     */
    private static final Map<UUID, Long> NEXT_PROTECTION_MESSAGE_TICK = new HashMap<>();
    /**
     * Any ItemEntity whose item type is in this set is discarded when it loads in a dungeon level,
     * if the config flag is on. Only the item type is checked, so a bone a player throws is
     * removed just like one a skeleton drops.
     */
    private static final Set<Item> VANILLA_MONSTER_DROPS = new HashSet<>();

    static {
        VANILLA_MONSTER_DROPS.add(Items.ROTTEN_FLESH);
        VANILLA_MONSTER_DROPS.add(Items.BONE);
        VANILLA_MONSTER_DROPS.add(Items.ARROW);
        VANILLA_MONSTER_DROPS.add(Items.BOW); // From Skeletons
        VANILLA_MONSTER_DROPS.add(Items.STRING);
        VANILLA_MONSTER_DROPS.add(Items.SPIDER_EYE);
        VANILLA_MONSTER_DROPS.add(Items.GUNPOWDER);
        VANILLA_MONSTER_DROPS.add(Items.ENDER_PEARL);
        VANILLA_MONSTER_DROPS.add(Items.SLIME_BALL);
        VANILLA_MONSTER_DROPS.add(Items.PRISMARINE_CRYSTALS);
        VANILLA_MONSTER_DROPS.add(Items.PRISMARINE_SHARD);
        VANILLA_MONSTER_DROPS.add(Items.NAUTILUS_SHELL);
        VANILLA_MONSTER_DROPS.add(Items.TRIDENT);
        VANILLA_MONSTER_DROPS.add(Items.LEATHER);
    }

    private SoloMiningEvents() {
    }

    /**
     * Each call adds every listener again, so calling this twice would run every handler twice.
     */
    public static void register() {
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Client calls and non-server players return PASS so vanilla handling carries on
            // unchanged.
            if (world.isClientSide() || !(player instanceof ServerPlayer serverPlayer) || !(world instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }

            BlockState state = world.getBlockState(hitResult.getBlockPos());
            // The mod's own blocks are checked first, in every level. SUCCESS consumes the click,
            // so no vanilla use or block placement follows. A portal block with no PortalData at
            // its position still returns SUCCESS, only with a warning.
            if (state.is(ModBlocks.MINING_PORTAL)) {
                Optional<PortalData> portal = PortalManager.portalAt(serverLevel, hitResult.getBlockPos());
                if (portal.isPresent()) {
                    DungeonManager.enterPortal(serverPlayer, portal.get());
                } else {
                    Msg.warn(serverPlayer, Component.translatable("solomining.msg.portal_inactive"));
                }
                return InteractionResult.SUCCESS;
            }
            if (state.is(ModBlocks.READY_PEDESTAL)) {
                DungeonManager.ready(serverPlayer);
                return InteractionResult.SUCCESS;
            }
            if (state.is(ModBlocks.EXIT_PORTAL)) {
                DungeonManager.exitPlayer(serverPlayer, true);
                return InteractionResult.SUCCESS;
            }
            if (state.is(ModBlocks.HUNTER_SHOP)) {
                HunterShop.open(serverPlayer);
                return InteractionResult.SUCCESS;
            }
            // The mimic check runs before the reward lock. A chest that turns into a mimic is
            // handled even if its reward is locked. When tryWakeMimic returns false, the chest
            // falls through to the next check.
            if (DungeonLevels.isDungeonLevel(serverLevel) && state.is(Blocks.CHEST)
                    && DungeonSecrets.tryWakeMimic(serverPlayer, serverLevel, hitResult.getBlockPos())) {
                return InteractionResult.SUCCESS;
            }
            // FAIL cancels the interaction, so a locked reward chest never opens. The warning is
            // subject to the shared cooldown.
            if (DungeonLevels.isDungeonLevel(serverLevel)
                    && state.is(Blocks.CHEST)
                    && !DungeonManager.canOpenRewardChest(serverPlayer, hitResult.getBlockPos())) {
                sendProtectedActionMessage(serverPlayer, "solomining.msg.reward_locked");
                return InteractionResult.FAIL;
            }
            // The placement guard needs a BlockItem in hand, so empty hands and tools never reach
            // wouldPlaceBlock.
            if (DungeonLevels.isDungeonLevel(serverLevel)
                    && SoloMiningConfig.INSTANCE.protectDungeonBlocks
                    && serverPlayer.getItemInHand(hand).getItem() instanceof BlockItem
                    && wouldPlaceBlock(serverPlayer, state)) {
                sendProtectedActionMessage(serverPlayer, "solomining.msg.no_block_placing");
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });

        // Returning false cancels the break and true lets it proceed. Protected portal blocks are
        // refused in every level, before any dungeon-only check.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (!(world instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
                return true;
            }
            if (PortalManager.isProtectedPortalBlock(serverLevel, pos)) {
                sendProtectedActionMessage(serverPlayer, "solomining.msg.gate_indestructible");
                return false;
            }
            // If a hatch opens, the break is cancelled without a warning, so the block stays in
            // place.
            if (DungeonLevels.isDungeonLevel(serverLevel) && DungeonSecrets.tryOpenHatch(serverPlayer, serverLevel, pos)) {
                return false;
            }
            // Outside dungeon levels, or with protection off, every block that passes the checks
            // above may be broken.
            if (!DungeonLevels.isDungeonLevel(serverLevel) || !SoloMiningConfig.INSTANCE.protectDungeonBlocks) {
                return true;
            }
            if (DungeonManager.isInsideLobby(serverLevel, pos)) {
                sendProtectedActionMessage(serverPlayer, "solomining.msg.lobby_indestructible");
                return false;
            }
            // If allowDungeonOreMining is off, every non-lobby block falls through to the
            // only_ores refusal, ores included.
            if (SoloMiningConfig.INSTANCE.allowDungeonOreMining && isAllowedDungeonOre(state)) {
                return true;
            }
            sendProtectedActionMessage(serverPlayer, "solomining.msg.only_ores");
            return false;
        });

        // Fabric raises ENTITY_LOAD both for new spawns and for entities loaded with chunks, so
        // saved entities are filtered again each time they load.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (!(world instanceof ServerLevel serverLevel) || !DungeonLevels.isDungeonLevel(serverLevel)) {
                return;
            }

            // Remove vanilla monster drops in dungeon levels
            if (SoloMiningConfig.INSTANCE.disableDefaultDungeonMonsterDrops && entity instanceof ItemEntity itemEntity) {
                if (isVanillaMonsterDrop(itemEntity)) {
                    entity.discard();
                    return;
                }
            }

            removeUnwantedDungeonMob(entity);
        });

        // Right-clicking a shop trader opens the shop. SUCCESS stops the vanilla entity
        // interaction, such as villager trading.
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            if (!HunterShopTrader.isTrader(entity)) {
                return InteractionResult.PASS;
            }
            HunterShop.open(serverPlayer);
            return InteractionResult.SUCCESS;
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> NEXT_PROTECTION_MESSAGE_TICK.clear());

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Every join is handed over, including players who were never in a dungeon;
            // DungeonManager decides what to restore.
            DungeonManager.handleReconnect(handler.player);
        });

        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer player) {
                // Returning false cancels the death. A player DungeonManager rescues survives the
                // lethal hit, and every other entity dies as normal.
                return !DungeonManager.rescueFromDeath(player);
            }
            return true;
        });
    }

    /**
     * Only Mob instances are considered; dungeon monsters and invited guests are always kept. Any
     * other Monster subclass follows removeNaturalDungeonMonsters, and all other mobs, such as a
     * cow, follow removeNaturalDungeonCreatures.
     */
    private static void removeUnwantedDungeonMob(Entity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        if (DungeonManager.isDungeonMonster(mob)) {
            return;
        }
        if (isInvitedGuest(mob)) {
            return;
        }
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        boolean remove = mob instanceof Monster ? config.removeNaturalDungeonMonsters : config.removeNaturalDungeonCreatures;
        if (remove) {
            mob.discard();
        }
    }

    // Traders, named, leashed, mounted, owned and companion mobs are kept.
    private static boolean isInvitedGuest(Mob mob) {
        if (HunterShopTrader.isTrader(mob)) {
            return true;
        }
        if (mob.hasCustomName()) {
            return true;
        }
        if (mob.isLeashed()) {
            return true;
        }
        if (mob.isPassenger() || mob.isVehicle()) {
            return true;
        }
        // Only an ownable mob with an owner reference is kept. An untamed wolf has none, so it
        // falls through to the companion check.
        if (mob instanceof OwnableEntity ownable && ownable.getOwnerReference() != null) {
            return true;
        }
        // Last chance to be kept; a false result means the mob is treated as a natural spawn.
        return LoyalCompanionsCompat.isCompanion(mob);
    }

    /**
     * Sneaking always counts as placing, because a sneak-click with a block places it instead of
     * using the target. Otherwise, clicking stone while holding dirt returns true and is refused,
     * while clicking a furnace returns false and passes.
     */
    private static boolean wouldPlaceBlock(ServerPlayer player, BlockState target) {
        if (player.isSecondaryUseActive()) {
            return true;
        }
        return !handlesRightClick(target);
    }

    private static boolean handlesRightClick(BlockState state) {
        // Any block with a block entity is assumed to handle the click itself.
        return state.hasBlockEntity();
    }

    /**
     * The block is compared by identity with a fixed list of ore blocks. Any block not listed,
     * such as stone or a raw iron block, is refused when protection is on.
     */
    private static boolean isAllowedDungeonOre(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.COAL_ORE
                || block == Blocks.DEEPSLATE_COAL_ORE
                || block == Blocks.IRON_ORE
                || block == Blocks.DEEPSLATE_IRON_ORE
                || block == Blocks.COPPER_ORE
                || block == Blocks.DEEPSLATE_COPPER_ORE
                || block == Blocks.GOLD_ORE
                || block == Blocks.DEEPSLATE_GOLD_ORE
                || block == Blocks.REDSTONE_ORE
                || block == Blocks.DEEPSLATE_REDSTONE_ORE
                || block == Blocks.LAPIS_ORE
                || block == Blocks.DEEPSLATE_LAPIS_ORE
                || block == Blocks.DIAMOND_ORE
                || block == Blocks.DEEPSLATE_DIAMOND_ORE
                || block == Blocks.EMERALD_ORE
                || block == Blocks.DEEPSLATE_EMERALD_ORE
                || block == Blocks.NETHER_GOLD_ORE
                || block == Blocks.NETHER_QUARTZ_ORE
                || block == Blocks.ANCIENT_DEBRIS;
    }

    private static boolean isVanillaMonsterDrop(ItemEntity itemEntity) {
        // Only the item type is compared, so stack size and components make no difference.
        return VANILLA_MONSTER_DROPS.contains(itemEntity.getItem().getItem());
    }

    // Shows the warning at most once every 60 ticks per player.
    private static void sendProtectedActionMessage(ServerPlayer player, String translationKey) {
        // When the level has no server, tick 0 is used. Example: a warning at tick 1000 stores
        // 1060, a second one at tick 1030 is silent, and one at tick 1060 is shown.
        long now = player.level().getServer() != null ? player.level().getServer().getTickCount() : 0L;
        long next = NEXT_PROTECTION_MESSAGE_TICK.getOrDefault(player.getUUID(), 0L);
        if (now < next) {
            return;
        }
        // The next allowed tick is stored before sending, so the cooldown is shared across all the
        // warning keys this class sends.
        NEXT_PROTECTION_MESSAGE_TICK.put(player.getUUID(), now + 60L);
        Msg.warn(player, Component.translatable(translationKey));
    }
}
