/*
 * Tracks each player's hunter rank and run statistics in the dungeon manager's saved state.
 * Dungeon code reports runs through recordClear, recordFailure and recordDeath. Each of these
 * changes the per-player HunterStats and marks the state dirty so it is saved. Rank is never
 * stored: it is recomputed from points against the configured thresholds each time it is needed.
 * On a rank-up, recordClear plays a sound, grants the S advancement, and lists the shop offers and
 * gear tiers newly unlocked by the config's rank locks. sendStats renders the same data for a
 * command source.
 */
package com.melrodex.solomining.progress;

import com.melrodex.solomining.config.ShopConfig;
import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.dungeon.DungeonGateType;
import com.melrodex.solomining.dungeon.DungeonInstance;
import com.melrodex.solomining.dungeon.DungeonManager;
import com.melrodex.solomining.dungeon.PortalRank;
import com.melrodex.solomining.shop.GearTier;
import com.melrodex.solomining.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/** Hunter rank progression and per-player run statistics, kept in the dungeon manager's state. */
public final class HunterProgress {

    /**
     * Rank ladder in ascending order: thresholds()[i] is the points needed to reach RANKS[i + 1],
     * so RANKS[0] needs no points.
     */
    private static final PortalRank[] RANKS = {PortalRank.E, PortalRank.D, PortalRank.C, PortalRank.B, PortalRank.A, PortalRank.S};

    private HunterProgress() {}

    /**
     * The state's map can be null, so it is created and stored back before use. The first lookup
     * for a UUID inserts a zeroed record without marking the state dirty; callers that change the
     * record call markDirty themselves.
     */
    public static HunterStats stats(UUID player) {
        Map<UUID, HunterStats> all = DungeonManager.state().hunterStats;
        if (all == null) {
            all = new HashMap<>();
            DungeonManager.state().hunterStats = all;
        }
        return all.computeIfAbsent(player, id -> new HunterStats());
    }

    public static PortalRank rankOf(ServerPlayer player) {
        return rankFor(stats(player.getUUID()).points);
    }

    /**
     * Keeps the rank of the last threshold reached, so thresholds are expected in ascending order.
     * With the defaults {4, 12, 28, 55, 100}, 30 points passes 4, 12 and 28 (i = 2) and yields
     * RANKS[3], B; 3 points passes none and stays E. Thresholds beyond the fifth are ignored
     * because there is no rank above S.
     */
    public static PortalRank rankFor(int points) {
        int[] thresholds = thresholds();
        PortalRank result = PortalRank.E;
        for (int i = 0; i < thresholds.length && i + 1 < RANKS.length; i++) {
            if (points >= thresholds[i]) {
                result = RANKS[i + 1];
            }
        }
        return result;
    }

    /** Next rank threshold for the given points, or -1 if already at the top. */
    public static int nextThreshold(int points) {
        // Returns the first threshold not yet reached. With the defaults, 30 points returns 55,
        // and 100 or more returns -1. sendStats relies on -1 to pick its max-rank line.
        int[] thresholds = thresholds();
        for (int i = 0; i < thresholds.length && i + 1 < RANKS.length; i++) {
            if (points < thresholds[i]) {
                return thresholds[i];
            }
        }
        return -1;
    }

    /** Resolves a rank argument by its display name or enum name. Null for unknown. */
    public static PortalRank parseRank(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        // Both names are compared against the upper-cased input, so a display name containing
        // lower-case letters can never match.
        String wanted = input.trim().toUpperCase(Locale.ROOT);
        for (PortalRank rank : PortalRank.values()) {
            if (rank.displayName().equals(wanted) || rank.name().equals(wanted)) {
                return rank;
            }
        }
        return null;
    }

    /** True when the player meets a required hunter rank. Blank requirement, locks off or ranks off always pass. */
    public static boolean meets(ServerPlayer player, String required) {
        SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
        if (!cfg.hunterRanks || !cfg.shopHunterRankLocks) {
            return true;
        }
        PortalRank rank = parseRank(required);
        // An unknown or blank requirement counts as met rather than as a lock.
        return rank == null || rankOf(player).score >= rank.score;
    }

    /**
     * Records a completed dungeon run; returns the points gained. Rank-up announcement, the S-rank
     * advancement, and notices for newly unlocked shop offers fire here.
     */
    public static int recordClear(ServerPlayer player, DungeonInstance dungeon, boolean flawless) {
        HunterStats stats = stats(player.getUUID());
        // A gate without a rank is counted as an E gate for points and per-rank totals.
        PortalRank gate = dungeon.rank == null ? PortalRank.E : dungeon.rank;
        // Captured before any points are added, so the comparison below detects a rank change
        // caused by this clear.
        PortalRank before = rankFor(stats.points);
        stats.clears++;
        if (flawless) {
            stats.flawlessBosses++;
        }
        // Per-rank maps are keyed by the enum name, which is what sendStats looks up.
        stats.clearsByRank.merge(gate.name(), 1, Integer::sum);
        Long best = stats.bestTicksByRank.get(gate.name());
        // A run time of zero or less is not recorded as a best time.
        if (dungeon.runTicks > 0 && (best == null || dungeon.runTicks < best)) {
            stats.bestTicksByRank.put(gate.name(), dungeon.runTicks);
        }
        int gained = 0;
        if (SoloMiningConfig.INSTANCE.hunterRanks) {
            // Points are the gate's score plus 1, plus 1 more for a RED gate. For example, a gate
            // of score 2 gives 3 points, or 4 if RED. Counters above are kept even when ranks are
            // off; only points depend on the toggle.
            gained = gate.score + 1 + (dungeon.gateType == DungeonGateType.RED ? 1 : 0);
            stats.points += gained;
        }
        DungeonManager.markDirty();

        PortalRank after = rankFor(stats.points);
        // A single clear can jump several ranks. In that case the announcement names only the
        // final rank, and announceUnlockedOffers covers every rank in between.
        if (SoloMiningConfig.INSTANCE.hunterRanks && after.score > before.score) {
            Msg.custom(player, Component.translatable("solomining.system.hunter_rank_up.title",
                    after.display()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    Component.translatable("solomining.system.hunter_rank_up.message")
                            .withStyle(ChatFormatting.GRAY), Msg.KIND_SUCCESS);
            player.level().playSound(null, player.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    SoundSource.PLAYERS, 0.8f, 1.0f);
            if (after.score >= PortalRank.S.score) {
                SoloMiningAdvancements.grant(player, SoloMiningAdvancements.HUNTER_RANK_S);
            }
            announceUnlockedOffers(player, before, after);
        }
        return gained;
    }

    /** Notice listing the shop offers and gear tiers unlocked between the old and the new rank. */
    private static void announceUnlockedOffers(ServerPlayer player, PortalRank before, PortalRank after) {
        if (!SoloMiningConfig.INSTANCE.shopHunterRankLocks) {
            return;
        }
        List<Component> names = new ArrayList<>();
        for (ShopConfig.Offer offer : ShopConfig.INSTANCE.offers) {
            PortalRank need = parseRank(offer.minHunterRank);
            // An offer counts only when its required rank lies in the range after the old rank up
            // to and including the new one, so offers unlocked earlier are not announced again.
            // Disabled offers are left out.
            if (!offer.enabled || need == null || need.score <= before.score || need.score > after.score) {
                continue;
            }
            // Offers whose result id does not parse, or names no registered item, are skipped
            // without notice.
            Identifier id = Identifier.tryParse(offer.result);
            if (id == null) {
                continue;
            }
            BuiltInRegistries.ITEM.getOptional(id).ifPresent(item -> names.add(new ItemStack(item).getHoverName()));
        }
        for (ShopConfig.GearPrice gp : ShopConfig.INSTANCE.gearPrices) {
            PortalRank need = parseRank(gp.minHunterRank);
            // Gear prices have no enabled check; only the rank window decides.
            if (need == null || need.score <= before.score || need.score > after.score) {
                continue;
            }
            GearTier[] tiers = GearTier.values();
            // gp.tier is 1-based: tier 1 names GearTier.values()[0]. Out-of-range tiers are
            // skipped.
            if (gp.tier >= 1 && gp.tier <= tiers.length) {
                names.add(tiers[gp.tier - 1].display());
            }
        }
        if (names.isEmpty()) {
            return;
        }
        MutableComponent list = Component.empty();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                list.append(", ");
            }
            list.append(names.get(i));
        }
        player.sendSystemMessage(Component.translatable("solomining.msg.shop_unlocked", list)
                .withStyle(ChatFormatting.GOLD));
    }

    public static void recordFailure(ServerPlayer player) {
        stats(player.getUUID()).failures++;
        DungeonManager.markDirty();
    }

    public static void recordDeath(ServerPlayer player) {
        stats(player.getUUID()).deaths++;
        DungeonManager.markDirty();
    }

    public static void sendStats(CommandSourceStack source, ServerPlayer target) {
        HunterStats stats = stats(target.getUUID());
        source.sendSuccess(() -> Component.translatable("solomining.stats.header", target.getName())
                .withStyle(ChatFormatting.GOLD), false);
        if (SoloMiningConfig.INSTANCE.hunterRanks) {
            PortalRank rank = rankFor(stats.points);
            int next = nextThreshold(stats.points);
            // rankFor(next) names the rank the next threshold reaches, because rankFor and
            // nextThreshold read the same thresholds.
            Component line = next < 0
                    ? Component.translatable("solomining.stats.rank_max", rank.display(), stats.points)
                    : Component.translatable("solomining.stats.rank", rank.display(), stats.points,
                            rankFor(next).display(), next);
            source.sendSuccess(() -> line, false);
        } else {
            source.sendSuccess(() -> Component.translatable("solomining.stats.disabled")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Component.translatable("solomining.stats.totals", stats.clears,
                stats.failures, stats.deaths, stats.flawlessBosses).withStyle(ChatFormatting.GRAY), false);
        if (stats.clears == 0) {
            source.sendSuccess(() -> Component.translatable("solomining.stats.none")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
            return;
        }
        // Per-rank lines follow enum order. Only ranks with a positive clear count are shown, so
        // keys that are not enum names never appear.
        for (PortalRank rank : PortalRank.values()) {
            Integer cleared = stats.clearsByRank.get(rank.name());
            if (cleared == null || cleared <= 0) {
                continue;
            }
            Long best = stats.bestTicksByRank.get(rank.name());
            String time = best == null ? "–" : formatTicks(best);
            source.sendSuccess(() -> Component.translatable("solomining.stats.by_rank", rank.display(),
                    cleared, time), false);
        }
    }

    /** mm:ss from server ticks. */
    public static String formatTicks(long ticks) {
        // Divides by 20 ticks per second and clamps negative input to zero. Minutes do not roll
        // into hours: 2450 ticks is 122 s, giving "2:02"; 80000 ticks is 4000 s, giving "66:40".
        long seconds = Math.max(0L, ticks) / 20L;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static int[] thresholds() {
        int[] configured = SoloMiningConfig.INSTANCE.hunterRankPoints;
        // A missing or empty config array falls back to the defaults. A configured array is
        // returned as is, not copied.
        return (configured == null || configured.length == 0) ? new int[]{4, 12, 28, 55, 100} : configured;
    }
}
