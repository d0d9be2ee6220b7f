/*
 * Watches players inside a dungeon and, when one sneaks near the last boss position long enough,
 * plays a short particle and sound scene there, once per player. tick() counts sneaking ticks per
 * player in the static SNEAKING map and calls perform() at the threshold. perform() records the
 * player in the dungeon's ariseDone set, sends titles to everyone inside, grants the advancement
 * and queues a Scene. tickScenes() must run every server tick to animate queued scenes through
 * play() until they are SCENE_TICKS old. Both collections are static and shared by all dungeons.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.progress.SoloMiningAdvancements;
import com.melrodex.solomining.world.DungeonLevels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Easter Egg „Arise": wer lange genug schleichend an der Stelle des letzten Bosses steht, ruft
 * einen Geist aus Tinten-Nebel mit zwei Seelenflammen-Augen, die zum Spieler schauen.
 * Einmal pro Spieler und Dungeon; reine Sichtwirkung plus Titel und Advancement.
 * Schaltbar ueber {@code SoloMiningConfig.ariseEasterEgg}.
 */
final class AriseRitual {
    private static final int SNEAK_TICKS = 60;      // 3 s Schleichen bis zum Erscheinen
    /**
     * Scene length in game ticks. play() runs for ages 0 through 70: build-up until 40, then the
     * figure.
     */
    private static final int SCENE_TICKS = 70;
    /**
     * A squared horizontal radius of 3 blocks, compared against the squared distance so no square
     * root is needed.
     */
    private static final double RADIUS_SQR = 3.0D * 3.0D;

    /**
     * Consecutive sneaking ticks per player UUID. The entry is dropped whenever the player leaves
     * the area, stops sneaking or triggers the ritual, and a count not carried on from the
     * previous tick (the player left the dungeon meanwhile) starts over.
     */
    private static final Map<UUID, Integer> SNEAKING = new HashMap<>();
    /** Game time of each player's last counted sneaking tick. */
    private static final Map<UUID, Long> LAST_SNEAK_TICK = new HashMap<>();
    /**
     * Running scenes. tickScenes removes them once they expire or when they belong to a different
     * server.
     */
    private static final List<Scene> SCENES = new ArrayList<>();

    private AriseRitual() {}

    /** Wer an der Boss-Stelle steht und schleicht, ruft den Geist. */
    static void tick(MinecraftServer server, DungeonInstance d) {
        if (!SoloMiningConfig.INSTANCE.ariseEasterEgg || d.lastBossPos == null) return;
        PosData b = d.lastBossPos;
        ServerLevel level = DungeonLevels.dungeonLevel(server);
        for (ServerPlayer p : DungeonManager.playersInside(server, d)) {
            UUID id = p.getUUID();
            // Players who already triggered the ritual in this dungeon are skipped, so each gets
            // it only once.
            if (d.ariseDone.contains(id)) continue;
            double dx = p.getX() - (b.x + 0.5D);
            double dz = p.getZ() - (b.z + 0.5D);
            // Distance is measured from the block centre. The vertical check allows up to 3 blocks
            // above or below the stored Y.
            boolean near = dx * dx + dz * dz <= RADIUS_SQR && Math.abs(p.getY() - b.y) <= 3.0D;
            // Any break in sneaking or position restarts the count from zero.
            if (!near || !p.isShiftKeyDown()) { SNEAKING.remove(id); continue; }
            Long last = LAST_SNEAK_TICK.put(id, level.getGameTime());
            if (last == null || last != level.getGameTime() - 1) SNEAKING.remove(id);
            int ticks = SNEAKING.merge(id, 1, Integer::sum);
            // The particle count grows each second: 3 particles at 20 ticks, 4 at 40 and 5 at 60.
            if (ticks % 20 == 0) {
                // kleine Vorankuendigung: Seelenpartikel, jede Sekunde dichter
                level.sendParticles(ParticleTypes.SCULK_SOUL, b.x + 0.5D, b.y + 0.2D, b.z + 0.5D,
                        2 + ticks / 20, 0.4D, 0.1D, 0.4D, 0.02D);
            }
            if (ticks >= SNEAK_TICKS) {
                SNEAKING.remove(id);
                perform(server, level, d, p);
            }
        }
    }

    private static void perform(MinecraftServer server, ServerLevel level, DungeonInstance d, ServerPlayer p) {
        // The player is marked done and saved first, so later ticks skip them even if the scene is
        // cut short.
        d.ariseDone.add(p.getUUID());
        DungeonManager.markDirty();
        PosData b = d.lastBossPos;
        double cx = b.x + 0.5D, cz = b.z + 0.5D;
        double dx = p.getX() - cx, dz = p.getZ() - cz;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Unit vector from the centre to the player, used for the eye direction. A player standing
        // almost exactly on the centre gets the fallback (0, 1), facing +Z.
        double ux = len < 0.01D ? 0.0D : dx / len, uz = len < 0.01D ? 1.0D : dz / len; // auf den Spieler zugewandt
        SCENES.add(new Scene(level, cx, b.y, cz, ux, uz, level.getGameTime()));

        // Beschwoerung + Sculk-Knistern
        level.playSound(null, cx, b.y, cz, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.0F, 0.6F);
        level.playSound(null, cx, b.y, cz, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 0.8F, 0.5F);

        Component title = Component.translatable("solomining.arise.title")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
        Component sub = Component.translatable("solomining.arise.subtitle")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer s : DungeonManager.playersInside(server, d)) {
            // Fade in 10, stay 50, fade out 20 ticks. Every player inside sees the title, but only
            // the triggering player gets the advancement.
            s.connection.send(new ClientboundSetTitlesAnimationPacket(10, 50, 20));
            s.connection.send(new ClientboundSetTitleTextPacket(title));
            s.connection.send(new ClientboundSetSubtitleTextPacket(sub));
        }
        SoloMiningAdvancements.grant(p, SoloMiningAdvancements.ARISE);
    }

    /** Server-Tick: laufende Szenen animieren (Rauch, Geist, Augen). */
    static void tickScenes(MinecraftServer server) {
        if (SCENES.isEmpty()) return;
        Iterator<Scene> it = SCENES.iterator();
        while (it.hasNext()) {
            Scene s = it.next();
            Level level = s.level();
            // Scenes whose level belongs to another server are discarded, not played.
            if (level.getServer() != server) { it.remove(); continue; }
            long t = level.getGameTime() - s.start();
            // Age is measured in the game time of the scene's own level. Once it passes 70, the
            // scene is dropped without another frame.
            if (t > SCENE_TICKS) { it.remove(); continue; }
            play(s, t);
        }
    }

    private static void play(Scene s, long t) {
        ServerLevel level = s.level();

        // Aufbau: Tinten-Nebel steigt als Saeule auf und wird hoeher
        if (t < 40L) {
            // The column height rises linearly, from 2.2/40 at age 0 to the full 2.2 at age 39.
            double progress = Math.min(1.0D, (t + 1) / 40.0D);
            double height = 2.2D * progress;
            double spread = 0.22D;
            level.sendParticles(ParticleTypes.SQUID_INK, s.x, s.y + height * 0.5D, s.z, 6, spread, height * 0.3D, spread, 0.0D);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, s.x, s.y + 0.1D, s.z, 2, 0.5D, 0.05D, 0.5D, 0.0D);
            // kreisender, enger werdender Seelenring am Fuss
            if (t % 4 == 0) {
                // Every fourth tick, ten soul particles form a ring that shrinks by 0.03 per tick
                // (2.2 at age 0, 1.12 at age 36) and turns by 0.15 rad per tick.
                double radius = 2.2D - t * 0.03D;
                for (int i = 0; i < 10; i++) {
                    double a = Math.PI * 2.0D * i / 10.0D + t * 0.15D;
                    level.sendParticles(ParticleTypes.SOUL, s.x + Math.cos(a) * radius, s.y + 0.2D,
                            s.z + Math.sin(a) * radius, 1, 0.0D, 0.05D, 0.0D, 0.0D);
                }
            }
            return;
        }

        // Erscheinen: Geist-Koerper (Nebel) und die zwei Augen zum Spieler
        if (t == 40L) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, s.x, s.y + 1.2D, s.z, 30, 0.5D, 0.8D, 0.5D, 0.05D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, s.x, s.y + 1.0D, s.z, 60, 0.6D, 1.0D, 0.6D, 0.1D);
            level.playSound(null, s.x, s.y, s.z, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 0.8F, 0.5F);
        }
        // Geister-Koerper: Tintenrauch
        level.sendParticles(ParticleTypes.SQUID_INK, s.x, s.y + 1.1D, s.z, 3, 0.2D, 0.6D, 0.2D, 0.0D);
        // Augen: zwei Seelenflammen-Punkte, horizontal zum Spieler ausgerichtet
        double ex = s.x + s.faceX * 0.25D, ez = s.z + s.faceZ * 0.25D; // leicht nach vorn
        // (rx, rz) is the facing rotated by 90 degrees. With facing (0, 1), the eyes sit at x ±
        // 0.13, shifted 0.25 blocks toward +Z.
        double rx = -s.faceZ * 0.13D, rz = s.faceX * 0.13D;            // senkrecht zur Blickrichtung
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, ex + rx, s.y + 1.75D, ez + rz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, ex - rx, s.y + 1.75D, ez - rz, 1, 0.0D, 0.0D, 0.0D, 0.0D);

        // The final frame at age 70 dissolves the figure with smoke and a sound; the next tick
        // removes the scene.
        if (t == SCENE_TICKS) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, s.x, s.y + 1.0D, s.z, 40, 0.4D, 0.8D, 0.4D, 0.02D);
            level.playSound(null, s.x, s.y, s.z, SoundEvents.SOUL_ESCAPE, SoundSource.HOSTILE, 1.0F, 0.7F);
        }
    }

    // faceX/faceZ: Blickrichtung der Augen (zum Spieler)
    private record Scene(ServerLevel level, double x, double y, double z, double faceX, double faceZ, long start) {}
}
