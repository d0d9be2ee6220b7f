/* Stand-in for Minecraft's AdvancementHolder: a loaded advancement's id, criterion names and display title. */
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** title is null for an advancement without a display. */
public record AdvancementHolder(Identifier id, List<String> criteria, Component title) {
}
