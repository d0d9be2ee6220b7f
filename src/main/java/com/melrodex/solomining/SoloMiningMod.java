/*
 * Fabric entry point that wires the mod together when the game loads. It registers network
 * payloads first and loads the four configuration files. It then initializes blocks, items,
 * entities and the creative tab, and finally starts the dungeon manager, event hooks, commands and
 * the update check.
 */
package com.melrodex.solomining;

import com.melrodex.solomining.command.SoloMiningCommands;
import com.melrodex.solomining.config.CustomDungeonMobs;
import com.melrodex.solomining.config.LootConfig;
import com.melrodex.solomining.config.ShopConfig;
import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.dungeon.DungeonManager;
import com.melrodex.solomining.entity.ModEntities;
import com.melrodex.solomining.event.SoloMiningEvents;
import com.melrodex.solomining.network.SoloMiningNetwork;
import com.melrodex.solomining.registry.ModBlocks;
import com.melrodex.solomining.registry.ModCreativeTab;
import com.melrodex.solomining.registry.ModItems;
import com.melrodex.solomining.update.MkiUpdateChecker;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SoloMiningMod implements ModInitializer {
	public static final String MOD_ID = "solomining";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Builds an identifier in the mod's own namespace; id("gate") gives solomining:gate.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	@Override
	public void onInitialize() {
		SoloMiningNetwork.register();
		SoloMiningConfig.load();
		CustomDungeonMobs.load();
		ShopConfig.load();
		LootConfig.load();
		// All config load calls have returned before any registry is initialized, so registration
		// runs with loaded settings.
		ModBlocks.initialize();
		ModItems.initialize();
		ModEntities.initialize();
		ModCreativeTab.initialize();
		DungeonManager.initialize();
		SoloMiningEvents.register();
		SoloMiningCommands.register();
		MkiUpdateChecker.register(MOD_ID, "Solo Mining", "fabric",
				"https://updates.example/mc_mod_version.json");
		LOGGER.info("Solo Mining initialized.");
	}
}
