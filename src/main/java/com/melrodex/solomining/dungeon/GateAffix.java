/*
 * Gate modifiers that alter a gate's monsters, each flagged positive or negative for its display
 * colour; only GOLD_RUSH is positive. roll() chooses affix names when a gate is made, and
 * DungeonInstance.affixes stores them as strings. has(), list() and apply() read those strings
 * back through byName. applyAll() can run repeatedly because ensure() and the GIANTS scale check
 * skip mobs already changed. onConfirmedDeath() handles VOLATILE separately.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Rolled gate modifiers that change the gate's monsters. Positive affixes are shown in gold, negative ones in red.
 */
public enum GateAffix {
    SWIFT(false),
    ARMORED(false),
    REGENERATING(false),
    GIANTS(false),
    LURKERS(false),
    VOLATILE(false),
    BERSERK(false),
    SWARM(false),
    GOLD_RUSH(true);

    public final boolean positive;

    GateAffix(boolean positive) {
        this.positive = positive;
    }

    /**
     * Returns null for null or unknown names; list skips these and roll drops them.
     */
    public static GateAffix byName(String name) {
        if (name == null) return null;
        for (GateAffix a : values()) if (a.name().equalsIgnoreCase(name)) return a;
        return null;
    }

    /**
     * The translation key is built from the lower-case name, for example
     * "solomining.affix.gold_rush".
     */
    public Component display() {
        return Component.translatable("solomining.affix." + name().toLowerCase(Locale.ROOT))
                .withStyle(positive ? ChatFormatting.GOLD : ChatFormatting.RED);
    }

    /**
     * Rolls affixes scaled to the gate's rank: weak gates stay clean, top gates stack. Red gates get one extra.
     * Affixes forced in the config replace the roll. Returns the chosen names (possibly empty).
     */
    static List<String> roll(PortalRank rank, DungeonGateType type, Random rng) {
        SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
        List<String> out = new ArrayList<>();
        if (!cfg.gateAffixes) return out;
        // Forced affixes replace the roll entirely, ignoring rank and gate type; unknown names and
        // duplicates are dropped.
        if (cfg.forcedGateAffixes != null && !cfg.forcedGateAffixes.isEmpty()) {
            for (String s : cfg.forcedGateAffixes) {
                GateAffix a = byName(s);
                if (a != null && !out.contains(a.name())) out.add(a.name());
            }
            return out;
        }
        int score = rank == null ? 0 : rank.score;
        // Below C gives 0, C up to A gives 1, A up to S_PLUS gives 2, S_PLUS or higher gives 3. An
        // A-rank red gate ends up with 3.
        int count = score < PortalRank.C.score ? 0 : score < PortalRank.A.score ? 1
                : score < PortalRank.S_PLUS.score ? 2 : 3;
        if (type == DungeonGateType.RED) count++;
        List<GateAffix> pool = new ArrayList<>(List.of(values()));
        // Taking from a shuffled copy gives distinct affixes, and GOLD_RUSH can be among them;
        // min() caps the count at the nine values.
        Collections.shuffle(pool, rng);
        for (int i = 0; i < Math.min(count, pool.size()); i++) out.add(pool.get(i).name());
        return out;
    }

    static boolean has(DungeonInstance d, GateAffix a) {
        return d.affixes != null && d.affixes.contains(a.name());
    }

    static Component list(DungeonInstance d) {
        MutableComponent out = Component.empty();
        if (d.affixes == null) return out;
        boolean first = true;
        for (String n : d.affixes) {
            GateAffix a = byName(n);
            if (a == null) continue;
            // The separator comes only after a name has been appended, so skipped unknown names
            // leave no stray comma.
            if (!first) out.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            out.append(a.display());
            first = false;
        }
        return out;
    }

    /** Applies the gate's mutating affixes (effects, scale, health) to every living spawned and optional mob. */
    static void applyAll(ServerLevel level, DungeonInstance d) {
        if (d.affixes == null || d.affixes.isEmpty()) return;
        // Works on a copy so optional ids can be appended without changing d.spawnedEntities.
        List<UUID> ids = new ArrayList<>(d.spawnedEntities);
        if (d.optionalEntities != null) ids.addAll(d.optionalEntities);
        for (UUID id : ids) {
            Entity e = level.getEntity(id);
            if (e instanceof Mob m && m.isAlive()) apply(m, d);
        }
    }

    private static void apply(Mob m, DungeonInstance d) {
        if (has(d, SWIFT)) ensure(m, MobEffects.SPEED, 0);
        if (has(d, ARMORED)) ensure(m, MobEffects.RESISTANCE, 0);
        if (has(d, REGENERATING)) ensure(m, MobEffects.REGENERATION, 0);
        if (has(d, BERSERK)) ensure(m, MobEffects.STRENGTH, 0);
        if (has(d, SWARM)) ensure(m, MobEffects.WEAKNESS, 0);
        // About one mob in four by UUID hash, always the same mobs across calls; floorMod keeps
        // negative hashes in range.
        if (has(d, LURKERS) && Math.floorMod(m.getUUID().hashCode(), 4) == 0)
            ensure(m, MobEffects.INVISIBILITY, 0);
        if (has(d, GIANTS)) {
            AttributeInstance scale = m.getAttribute(Attributes.SCALE);
            // A scale already at 1.25 or more is skipped, which stops repeat calls from
            // multiplying health again. Example: 20 max health becomes 28, and the mob is healed
            // to full.
            if (scale != null && scale.getBaseValue() < 1.25) {
                scale.setBaseValue(1.35);
                AttributeInstance hp = m.getAttribute(Attributes.MAX_HEALTH);
                if (hp != null) {
                    hp.setBaseValue(hp.getBaseValue() * 1.4);
                    m.setHealth(m.getMaxHealth());
                }
            }
        }
    }

    private static void ensure(Mob m, Holder<MobEffect> e, int amp) {
        // Skipped when the mob already has the effect, so repeated applyAll calls don't stack it.
        // It is infinite, non-ambient and without particles.
        if (!m.hasEffect(e)) m.addEffect(new MobEffectInstance(e, -1, amp, false, false));
    }

    /** Volatile gates: a confirmed mob death leaves a small explosion. */
    static void onConfirmedDeath(ServerLevel level, DungeonInstance d, Entity entity) {
        // A null entity gets no blast; the 2.2-strength explosion is centred half a block above
        // the mob's feet and has no source entity.
        if (has(d, VOLATILE) && entity != null) {
            // No block damage, just a punishing, readable blast.
            level.explode(null, entity.getX(), entity.getY() + 0.5, entity.getZ(), 2.2f,
                    Level.ExplosionInteraction.NONE);
        }
    }
}
