package com.melrodex.solomining.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * A spawned gate as exposed by {@link SoloMiningApi#gates()}.
 *
 * @param id         gate id
 * @param dimension  id of the level that hosts the gate
 * @param pos        block position of the gate
 * @param rank       display name of the rank, e.g. {@code "E"}
 * @param type       gate type in lowercase form, e.g. {@code "normal"}
 * @param entered    whether the gate was already entered
 * @param running    whether the gate has an active dungeon
 */
public record GateInfo(UUID id, String dimension, BlockPos pos, String rank, String type,
                       boolean entered, boolean running) {
}
