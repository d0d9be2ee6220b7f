/*
 * Offers two boss shapes, one strengthened boss or several, chosen by a single coin flip from the
 * supplied random source.
 */
package com.melrodex.solomining.dungeon;

import java.util.Random;

/**
 * Boss-Gestalten:
 * <ul>
 *   <li>{@link #SINGLE_EMPOWERED} — ein einzelner, verstaerkter Boss.</li>
 *   <li>{@link #MULTI_BOSS} — mehrere Bosse.</li>
 * </ul>
 */
public enum BossVariant {
    /** ein Boss, verstaerkt. */
    SINGLE_EMPOWERED,
    /** mehrere Bosse. */
    MULTI_BOSS;

    /** Zufaellige Wahl mit gleichen Chancen (50/50). */
    public static BossVariant roll(Random rnd) {
        return rnd.nextBoolean() ? SINGLE_EMPOWERED : MULTI_BOSS;
    }
}
