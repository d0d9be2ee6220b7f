/*
 * Kinds of dungeon room that DungeonModule.pick filters its templates by.
 */
package com.melrodex.solomining.dungeon.module;

public enum DungeonModuleType { START, COMBAT, BRANCH, TREASURE, BOSS }
