/* Stand-in for Minecraft's PotionContents: which potion a potion item holds. */
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public record PotionContents(Holder<Potion> potion) {
}
