/*
 * Awards mod advancements by id. An id is resolved through SoloMiningMod.id and the server's
 * advancement list, and the single criterion named by CRITERION is completed. A missing player,
 * server or advancement makes the call do nothing, so callers need no checks.
 */
package com.melrodex.solomining.progress;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.dungeon.PortalRank;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Grants mod advancements by resource id. */
public final class SoloMiningAdvancements {
    public static final String FIRST_GATE = "first_gate";
    public static final String FIRST_CLEAR = "first_clear";
    public static final String ELITE_SLAYER = "elite_slayer";
    public static final String RANK_A = "rank_a";
    public static final String RANK_S = "rank_s";
    public static final String SHOPPER = "shopper";
    public static final String GATE_COLLAPSED = "gate_collapsed";
    public static final String UNTOUCHABLE = "untouchable";
    public static final String SPEEDRUNNER = "speedrunner";
    public static final String SECRET_HUNTER = "secret_hunter";
    public static final String HARDCORE_SURVIVOR = "hardcore_survivor";
    public static final String ARISE = "arise";

    /** Advancement for reaching Hunter rank S. */
    public static final String HUNTER_RANK_S = "hunter_rank_s";

    /**
     * award targets the criterion by this name, so an advancement is only completed when it
     * defines a criterion called "granted".
     */
    private static final String CRITERION = "granted";

    private SoloMiningAdvancements() {}

    public static void grant(ServerPlayer player, String id) {
        if (player == null) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        AdvancementHolder advancement = server.getAdvancements().get(SoloMiningMod.id(id));
        if (advancement == null) {
            return;
        }
        player.getAdvancements().award(advancement, CRITERION);
    }

    /** Grants the A rank advancement from rank score 4 and the S rank advancement from score 5. */
    public static void grantForRank(ServerPlayer player, int rankScore) {
        // The checks are independent, so a score of 5 or more grants both the A and S advancements
        // in one call.
        if (rankScore >= PortalRank.A.score) {
            grant(player, RANK_A);
        }
        if (rankScore >= PortalRank.S.score) {
            grant(player, RANK_S);
        }
    }
}
