/*
 * Defines dungeon gate variants, each carrying monster-count, health, damage and boss-power
 * multipliers plus bonus loot rolls and forced mini-boss or boss-focus flags. roll picks a variant
 * by weighted chance that depends on portal rank and on whether an item forced the gate.
 * translationKey and display turn the constant into a styled, translatable name.
 */
package com.melrodex.solomining.dungeon;

import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public enum DungeonGateType {
    NORMAL("Normal", ChatFormatting.AQUA, 1.0, 1.0, 1.0, 1.0, 0, false, false),
    TREASURE("Treasure", ChatFormatting.GOLD, 0.65, 0.92, 0.88, 0.95, 7, false, false),
    ELITE("Elite", ChatFormatting.LIGHT_PURPLE, 1.12, 1.12, 1.12, 1.25, 3, true, false),
    BOSS("Boss", ChatFormatting.RED, 0.82, 1.05, 1.08, 1.65, 5, false, true),
    RED("Red", ChatFormatting.DARK_RED, 1.28, 1.22, 1.20, 1.45, 6, true, true),
    S_STAR_SPECIAL("S*", ChatFormatting.DARK_PURPLE, 1.45, 1.35, 1.35, 1.85, 10, true, true);

    public final String shortName;
    public final ChatFormatting formatting;
    /**
     * NORMAL uses 1.0 for every multiplier, and the other constants scale relative to it.
     */
    public final double monsterCountMultiplier;
    public final double normalHealthMultiplier;
    public final double normalDamageMultiplier;
    public final double bossPowerMultiplier;
    public final int bonusLootRolls;
    public final boolean forceMiniBoss;
    public final boolean forceBossFocus;

    DungeonGateType(String shortName, ChatFormatting formatting, double monsterCountMultiplier,
                    double normalHealthMultiplier, double normalDamageMultiplier, double bossPowerMultiplier,
                    int bonusLootRolls, boolean forceMiniBoss, boolean forceBossFocus) {
        this.shortName = shortName;
        this.formatting = formatting;
        this.monsterCountMultiplier = monsterCountMultiplier;
        this.normalHealthMultiplier = normalHealthMultiplier;
        this.normalDamageMultiplier = normalDamageMultiplier;
        this.bossPowerMultiplier = bossPowerMultiplier;
        this.bonusLootRolls = bonusLootRolls;
        this.forceMiniBoss = forceMiniBoss;
        this.forceBossFocus = forceBossFocus;
    }

    public static DungeonGateType roll(PortalRank rank, boolean forcedByItem, Random random) {
        PortalRank actualRank = rank != null ? rank : PortalRank.E;
        Random actualRandom = random != null ? random : new Random();
        // At S_STAR score or above there is a 35% early return. This is the only path to
        // S_STAR_SPECIAL, because the weight table never yields it.
        if (actualRank.score >= PortalRank.S_STAR.score && actualRandom.nextDouble() < 0.35)
            return S_STAR_SPECIAL;

        int normal = 62;
        int treasure = actualRank.score >= PortalRank.B.score ? 10 : 7;
        int elite = actualRank.score >= PortalRank.A.score ? 13 : 6;
        int boss = actualRank.score >= PortalRank.S.score ? 13
                : actualRank.score >= PortalRank.B.score ? 7 : 3;
        int red = actualRank.score >= PortalRank.S.score ? 9
                : actualRank.score >= PortalRank.A.score ? 4 : 0;

        // Ein per Item erzwungenes Tor verschiebt Gewicht von Normal zu den Sondertypen.
        if (forcedByItem) {
            // The +10 spread over the special types offsets the -10 on normal, so the total weight
            // stays the same.
            normal -= 10;
            treasure += 4;
            elite += 3;
            boss += 3;
        }

        // For rank E, not forced, the weights are 62+7+6+3+0 = 78. A roll of 0..6 gives TREASURE,
        // 7..12 ELITE, 13..15 BOSS, and 16..77 NORMAL. Math.max keeps nextInt's bound positive.
        int roll = actualRandom.nextInt(Math.max(1, normal + treasure + elite + boss + red));
        roll -= treasure;
        if (roll < 0) return TREASURE;
        roll -= elite;
        if (roll < 0) return ELITE;
        roll -= boss;
        if (roll < 0) return BOSS;
        roll -= red;
        if (roll < 0) return RED;
        return NORMAL;
    }

    public String translationKey() {
        // For example, S_STAR_SPECIAL gives "solomining.gate.s_star_special". Locale.ROOT prevents
        // locale-dependent lowercasing.
        return "solomining.gate." + name().toLowerCase(Locale.ROOT);
    }

    public Component display() {
        return Component.translatable(translationKey()).withStyle(formatting);
    }
}
