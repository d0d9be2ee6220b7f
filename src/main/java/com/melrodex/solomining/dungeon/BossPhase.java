/*
 * Maps a boss's remaining health fraction to one of three phases. Each phase carries a cooldown
 * factor, a power factor and a chat colour, and its translation keys are derived from the constant
 * name. Thresholds are read from the config on every call, so config changes take effect
 * immediately.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Boss-Phasen nach Leben-Anteil des Bosses: NORMAL → ENRAGED → DESPERATE.
 * Die Schwellen stammen aus der Config; jede Phase traegt einen Cooldown- und einen Kraft-Faktor.
 */
public enum BossPhase {
    /** normales Tempo. */
    NORMAL(1.00, 1.00, ChatFormatting.RED),
    /** wuetend: Cooldowns x0.7, Kraft x1.2. */
    ENRAGED(0.70, 1.20, ChatFormatting.GOLD),
    /** verzweifelt: Cooldowns halbiert, Kraft x1.45. */
    DESPERATE(0.50, 1.45, ChatFormatting.DARK_RED);

    /** Faktor auf die Cooldowns (kleiner = haeufiger). */
    public final double cooldownMultiplier;
    /** Kraft-Faktor der Phase. */
    public final double powerMultiplier;
    public final ChatFormatting color;

    BossPhase(double cooldownMultiplier, double powerMultiplier, ChatFormatting color) {
        this.cooldownMultiplier = cooldownMultiplier;
        this.powerMultiplier = powerMultiplier;
        this.color = color;
    }

    /**
     * Builds keys such as solomining.phase.enraged.title from the lower-cased constant name.
     */
    public Component title() {
        return Component.translatable("solomining.phase." + name().toLowerCase(Locale.ROOT) + ".title");
    }

    public Component message() {
        return Component.translatable("solomining.phase." + name().toLowerCase(Locale.ROOT) + ".message");
    }

    /**
     * Compares by declaration order, so DESPERATE counts as at least ENRAGED and at least NORMAL.
     */
    public boolean atLeast(BossPhase other) {
        return this.ordinal() >= other.ordinal();
    }

    /**
     * Phase fuer einen Leben-Anteil (0..1). Schwellen aus der Config (Wut- bzw. Verzweiflungs-%),
     * jeweils auf 1..99 begrenzt.
     */
    public static BossPhase fromHealthFraction(double fraction) {
        SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
        double desperate = clampPercent(cfg.bossDesperatePhaseHealthPercent) / 100.0D;
        double enrage = clampPercent(cfg.bossEnragePhaseHealthPercent) / 100.0D;
        // Desperate is checked first, and both bounds are inclusive. With 25 and 50, a fraction of
        // 0.25 gives DESPERATE, 0.3 gives ENRAGED and 0.51 gives NORMAL.
        if (fraction <= desperate) return DESPERATE;
        if (fraction <= enrage) return ENRAGED;
        return NORMAL;
    }

    public static BossPhase byName(String name) {
        if (name == null) return null;
        // Exact, case-sensitive match. Unknown or null names yield null.
        for (BossPhase p : values()) if (p.name().equals(name)) return p;
        return null;
    }

    private static int clampPercent(int percent) {
        return Math.max(1, Math.min(99, percent));
    }
}
