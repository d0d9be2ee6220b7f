/*
 * Decides what a dungeon death costs. pick() rolls a mode from the portal rank, byName restores a
 * mode from a stored name, and the boolean fields tell callers whether to drop the inventory and
 * eject the player. id() gives the lower-case name from which the translation keys are built.
 */
package com.melrodex.solomining.dungeon;

import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Bestimmt, was beim Tod im Dungeon passiert. Gewuerfelt wird gewichtet nach Portal-Rang
 * (hoeherer Rang -> riskanter). Reine Regel-Logik ohne Seiteneffekte.
 */
public enum DeathMode {
    /** sicher: nichts wird fallen gelassen. */
    RESCUE(ChatFormatting.GREEN, false, false),
    /** mittel: Inventar wird fallen gelassen. */
    DROP(ChatFormatting.GOLD, true, false),
    /** hardcore: Inventar wird fallen gelassen und der Spieler fliegt aus dem Gate. */
    HARDCORE(ChatFormatting.DARK_RED, true, true);

    public final ChatFormatting formatting;
    /** Das Inventar wird beim Tod fallen gelassen. */
    public final boolean dropsInventory;
    /** Der Tod wirft den Spieler aus dem Gate. */
    public final boolean ejectsFromGate;

    DeathMode(ChatFormatting formatting, boolean dropsInventory, boolean ejectsFromGate) {
        this.formatting = formatting;
        this.dropsInventory = dropsInventory;
        this.ejectsFromGate = ejectsFromGate;
    }

    /** Wuerfelt den Modus nach Rang: niedrige Raenge immer sicher, nach oben hin riskanter.
     *  Ohne Rang gilt E, ohne Zufallsquelle eine neue. */
    public static DeathMode pick(PortalRank rank, Random rnd) {
        // A missing rank counts as E.
        PortalRank r = rank != null ? rank : PortalRank.E;
        Random source = rnd != null ? rnd : new Random();
        // Ranks are compared by score, so any rank scoring at most D is safe without drawing a
        // random number.
        if (r.score <= PortalRank.D.score) return RESCUE;                // bis D: garantiert sicher
        if (r.score < PortalRank.A.score) {                              // unter A: 60 % Rescue, sonst Drop
            // nextInt(100) yields 0 to 99, so the values 0 to 59 mean RESCUE.
            return source.nextInt(100) < 60 ? RESCUE : DROP;
        }
        int roll = source.nextInt(100);                                  // ab A: riskant
        if (roll < 45) return RESCUE;                                    // 45%
        if (roll < 80) return DROP;                                      // 35%
        return HARDCORE;                                                 // 20%
    }

    /** Unbekannte, leere oder fehlende Namen ergeben RESCUE. */
    public static DeathMode byName(String name) {
        if (name == null || name.isBlank()) return RESCUE;
        for (DeathMode m : values()) {
            // Matching trims the name and ignores case, so " drop " returns DROP.
            if (m.name().equalsIgnoreCase(name.trim())) return m;
        }
        return RESCUE;
    }

    /**
     * Lower-cased constant name, for example hardcore, which gives the key
     * solomining.deathmode.hardcore.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "solomining.deathmode." + id();
    }

    public Component display() {
        return Component.translatable(translationKey()).withStyle(formatting);
    }

    /** Beschreibungszeile des Modus. */
    public Component describe() {
        return Component.translatable("solomining.deathmode." + id() + ".description");
    }
}
