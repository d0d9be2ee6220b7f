/*
 * Collects the options for one API gate spawn, and SoloMiningApi reads its package-private fields
 * directly. Only the level and position are checked when the request is created. Every other field
 * starts at a default that means "keep the spawn default": null, -1 or the values shown. Each
 * setter validates or clamps its input and returns this, so calls can be chained.
 */
package com.melrodex.solomining.api;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Parameters for {@link SoloMiningApi#spawnGate(GateRequest)}. Create one with
 * {@link #at(ServerLevel, BlockPos)} and refine it with the chainable setters;
 * everything but the level and position is optional.
 *
 * <pre>{@code
 * SoloMiningApi.spawnGate(GateRequest.at(level, pos)
 *         .rank("E")
 *         .allowPlayer(playerId));
 * }</pre>
 */
public final class GateRequest {
    final ServerLevel level;
    final BlockPos pos;

    /**
     * Null means no rank override. The name is only parsed in spawnGate, so an unknown rank fails
     * at spawn time, not here.
     */
    String rank;
    /**
     * Only applied together with a rank; without a rank, spawnGate ignores it.
     */
    boolean rankFixed = true;
    String type;
    String landscape;
    /**
     * Stored zero-based: -1 means no forced ruler, and 0 and 1 stand for rulers 1 and 2.
     */
    int ruler = -1;
    /**
     * Keeps insertion order, so the first added player becomes the gate owner; duplicate ids are
     * dropped.
     */
    final Set<UUID> players = new LinkedHashSet<>();
    /**
     * Boxed so that null can mean unset; the gate is then open only when no player was listed.
     */
    Boolean openToEveryone;
    /**
     * -1 keeps the default expiry, 0 means never, and a positive value is minutes.
     */
    int expiresInMinutes = -1;
    int searchRadius = 8;
    boolean announce = true;

    private GateRequest(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) throw new IllegalArgumentException("level and pos are required");
        this.level = level;
        // A mutable position passed in can't move the gate afterwards.
        this.pos = pos.immutable();
    }

    public static GateRequest at(ServerLevel level, BlockPos pos) {
        return new GateRequest(level, pos);
    }

    /** Gate rank by name or display name (case-insensitive), e.g. {@code "E"}. */
    public GateRequest rank(String rank) {
        this.rank = rank;
        return this;
    }

    /** Whether the given rank is fixed (default true). */
    public GateRequest rankFixed(boolean fixed) {
        this.rankFixed = fixed;
        return this;
    }

    /** Gate type name (case-insensitive), e.g. {@code "normal"}. */
    public GateRequest type(String type) {
        this.type = type;
        return this;
    }

    /** Dungeon landscape name (case-insensitive). */
    public GateRequest landscape(String landscape) {
        this.landscape = landscape;
        return this;
    }

    /**
     * Forces a ruler boss: 1 or 2. Any other value is rejected.
     */
    public GateRequest ruler(int ruler) {
        if (ruler != 1 && ruler != 2) throw new IllegalArgumentException("ruler must be 1 or 2");
        this.ruler = ruler - 1;
        return this;
    }

    /** Adds one player who may use the gate. */
    public GateRequest allowPlayer(UUID player) {
        if (player != null) this.players.add(player);
        return this;
    }

    /** Open the gate to every player instead of only the listed ones. */
    public GateRequest openToEveryone(boolean open) {
        this.openToEveryone = open;
        return this;
    }

    /** Minutes until the gate expires; 0 or less = never expires. Unset keeps the default expiry. */
    public GateRequest expiresInMinutes(int minutes) {
        // Negative input folds into 0, so any value of 0 or less selects never-expiring; -1 is
        // only kept by not calling this.
        this.expiresInMinutes = Math.max(0, minutes);
        return this;
    }

    /**
     * Radius for finding a free gate position if the exact one is occupied:
     * 0 = exact position only, up to 32 (default 8).
     */
    public GateRequest searchRadius(int blocks) {
        // Clamped to 0..32: searchRadius(50) stores 32 and searchRadius(-3) stores 0.
        this.searchRadius = Math.max(0, Math.min(32, blocks));
        return this;
    }

    /** Announce the gate spawn (default true). */
    public GateRequest announce(boolean announce) {
        this.announce = announce;
        return this;
    }
}
