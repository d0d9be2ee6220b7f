/*
 * Ranks run from E up to S_STAR, and each score is one above the previous rank's, so the score
 * equals the ordinal. `fromScore`, `upgraded` and `displayName` convert between scores, order and
 * labels.
 */
package com.melrodex.solomining.dungeon;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

// Ordered gate ranks with their score threshold, damage and health multipliers,
// monster count range and display color.
public enum PortalRank {
	E(0, 1.15, 1.25, 18, 24, ChatFormatting.WHITE),
	D(1, 1.35, 1.6, 20, 28, ChatFormatting.GREEN),
	C(2, 1.55, 2.0, 24, 32, ChatFormatting.AQUA),
	B(3, 1.8, 2.55, 30, 40, ChatFormatting.LIGHT_PURPLE),
	A(4, 2.15, 3.25, 36, 50, ChatFormatting.GOLD),
	S(5, 2.75, 4.6, 50, 68, ChatFormatting.RED),
	S_PLUS(6, 3.6, 6.5, 72, 96, ChatFormatting.DARK_RED),
	S_STAR(7, 4.8, 8.75, 96, 132, ChatFormatting.DARK_PURPLE);

	public final int score;
	public final double damageMultiplier;
	public final double healthMultiplier;
	public final int minMonsters;
	public final int maxMonsters;
	public final ChatFormatting formatting;

	PortalRank(int score, double damageMultiplier, double healthMultiplier, int minMonsters, int maxMonsters, ChatFormatting formatting) {
		this.score = score;
		this.damageMultiplier = damageMultiplier;
		this.healthMultiplier = healthMultiplier;
		this.minMonsters = minMonsters;
		this.maxMonsters = maxMonsters;
		this.formatting = formatting;
	}

	public static PortalRank fromScore(int score) {
		// This keeps the last rank whose threshold the score reaches, which depends on the
		// constants being in ascending order. For example, 3 gives B, 9 gives S_STAR, and a
		// negative score stays at E.
		PortalRank result = E;
		for (PortalRank rank : values()) {
			if (score >= rank.score) {
				result = rank;
			}
		}
		return result;
	}

	public Component display() {
		return Component.literal(displayName()).withStyle(formatting);
	}

	// The next rank up, capped at S*.
	public PortalRank upgraded() {
		// Capping the index means S_STAR.upgraded() returns S_STAR itself.
		int index = Math.min(values().length - 1, ordinal() + 1);
		return values()[index];
	}

	public String displayName() {
		return switch (this) {
			case S_PLUS -> "S+";
			case S_STAR -> "S*";
			// Only the two underscored names need symbol labels; every other rank shows its name
			// as is.
			default -> name().toUpperCase(Locale.ROOT);
		};
	}
}
