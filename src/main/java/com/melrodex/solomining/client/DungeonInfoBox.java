/*
 * Draws the dungeon status panel centred at the top of the HUD, from the last payload given to
 * update. A null payload or clear resets it to hidden. render catches any error, sets renderFailed
 * and stops drawing the box from then on. The panel sizes itself to its text and stacks a title,
 * up to three optional lines and a progress bar. When boss data is present it adds a boss name and
 * health bar.
 */
package com.melrodex.solomining.client;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.network.DungeonHudPayload;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side dungeon info box drawn at the top of the HUD. After a render
 * error it stays disabled for the rest of the session.
 */
public final class DungeonInfoBox {
	private static final int PADDING = 6;
	private static final int SIDE_MARGIN = 6;
	private static final int LINE_HEIGHT = 11;
	private static final int TOP_MARGIN = 6;
	private static final int BAR_HEIGHT = 3;
	private static final int HEADER_HEIGHT = 2;

	// boss bar geometry
	private static final int BOSS_BAR_HEIGHT = 5;
	/**
	 * Covers the 5-pixel gap, the 11-pixel boss name line and the 5-pixel bar, with 3 pixels to
	 * spare.
	 */
	private static final int BOSS_SECTION_HEIGHT = 24;

	private static final int BACKGROUND_TOP = 0xE6161A24;
	private static final int BACKGROUND_BOTTOM = 0xE60A0C12;
	private static final int SHADOW = 0x66000000;
	private static final int BAR_TRACK = 0x66000000;
	private static final int BAR_SHINE = 0x59FFFFFF;
	private static final int TEXT_PRIMARY = 0xFFFFFFFF;
	private static final int TEXT_SECONDARY = 0xFFA8B0C0;

	private static final Logger LOGGER = LoggerFactory.getLogger(SoloMiningMod.MOD_ID + "-hud");

	/**
	 * Replaced whole by update and copied into a local once per frame, so a frame never mixes two
	 * payloads.
	 */
	private static DungeonHudPayload state = DungeonHudPayload.hidden();
	/**
	 * Nothing in this class resets it once set.
	 */
	private static boolean renderFailed = false;

	private DungeonInfoBox() {
	}

	public static void update(DungeonHudPayload payload) {
		state = payload == null ? DungeonHudPayload.hidden() : payload;
	}

	public static void clear() {
		state = DungeonHudPayload.hidden();
	}

	public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		if (renderFailed) {
			return;
		}
		try {
			renderBox(graphics);
		} catch (Throwable t) {
			renderFailed = true;
			LOGGER.error("Solo Mining dungeon info box disabled after a render error", t);
		}
	}

	private static void renderBox(GuiGraphicsExtractor graphics) {
		DungeonHudPayload current = state;
		if (!current.visible()) {
			return;
		}

		Minecraft client = Minecraft.getInstance();
		if (client == null || client.font == null) {
			return;
		}
		if (client.gui != null && client.gui.hud != null && client.gui.hud.isHidden()) {
			return;
		}

		Font font = client.font;
		Component title = current.title();
		Component line1 = current.line1();
		Component line2 = current.line2();
		Component line3 = current.line3();
		boolean showLine1 = !isBlank(line1);
		boolean showLine2 = !isBlank(line2);
		boolean showLine3 = !isBlank(line3);

		int panelMaxWidth = Math.max(80, graphics.guiWidth() - SIDE_MARGIN * 2);
		// Negative boss health or a blank boss name hides the boss section.
		boolean showBossBar = current.bossHealth() >= 0.0f && !isBlank(current.bossName());
		int contentWidth = Math.max(font.width(title), Math.max(font.width(line1), Math.max(font.width(line2), font.width(line3))));
		if (showBossBar) {
			contentWidth = Math.max(contentWidth, font.width(current.bossName()) + 20);
		}
		// On a 400-wide GUI with 100-pixel text the width is max(140, min(388, 112)) = 140.
		int panelWidth = Math.max(140, Math.min(panelMaxWidth, contentWidth + PADDING * 2));
		int textWidth = Math.max(10, panelWidth - PADDING * 2);
		int lineCount = 1 + (showLine1 ? 1 : 0) + (showLine2 ? 1 : 0) + (showLine3 ? 1 : 0);
		// A title plus two lines gives 6 + 2 + 3*11 + 3 + 4 = 48 pixels, or 72 with the boss
		// section.
		int panelHeight = PADDING + HEADER_HEIGHT + lineCount * LINE_HEIGHT + BAR_HEIGHT + 4;
		if (showBossBar) {
			panelHeight += BOSS_SECTION_HEIGHT;
		}

		// A 140-wide panel on a 400-wide GUI starts at x = 130.
		int left = (graphics.guiWidth() - panelWidth) / 2;
		int top = TOP_MARGIN;
		int right = left + panelWidth;
		int bottom = top + panelHeight;
		int centerX = left + panelWidth / 2;

		graphics.fill(left + 2, top + 2, right + 2, bottom + 2, SHADOW);
		// The two overlapping gradients are each inset by one pixel on a different axis, so the
		// four corner pixels stay empty and the corners look rounded.
		graphics.fillGradient(left, top + 1, right, bottom - 1, BACKGROUND_TOP, BACKGROUND_BOTTOM);
		graphics.fillGradient(left + 1, top, right - 1, bottom, BACKGROUND_TOP, BACKGROUND_BOTTOM);
		// Uses the accent colour with its alpha replaced by 0x88.
		int border = withAlpha(current.accent(), 0x88);
		graphics.fill(left + 1, top, right - 1, top + 1, border);
		graphics.fill(left + 1, bottom - 1, right - 1, bottom, border);
		graphics.fill(left, top + 1, left + 1, bottom - 1, border);
		graphics.fill(right - 1, top + 1, right, bottom - 1, border);
		graphics.fill(left + 1, top + 1, right - 1, top + 1 + HEADER_HEIGHT, current.accent());

		int y = top + PADDING + HEADER_HEIGHT;
		// Each line is cut to its first wrapped segment, so long text never draws past textWidth.
		graphics.centeredText(font, fit(font, title, textWidth), centerX, y, current.accent());
		y += LINE_HEIGHT;
		if (showLine1) {
			graphics.centeredText(font, fit(font, line1, textWidth), centerX, y, TEXT_PRIMARY);
			y += LINE_HEIGHT;
		}
		if (showLine2) {
			graphics.centeredText(font, fit(font, line2, textWidth), centerX, y, TEXT_SECONDARY);
			y += LINE_HEIGHT;
		}
		if (showLine3) {
			graphics.centeredText(font, fit(font, line3, textWidth), centerX, y, TEXT_SECONDARY);
			y += LINE_HEIGHT;
		}

		int barLeft = left + PADDING;
		int barRight = right - PADDING;
		// Progress is clamped to 0..1: on a 128-pixel bar, 0.5 fills 64 pixels and 1.7 fills all
		// 128.
		int fillWidth = (int) ((barRight - barLeft) * Math.max(0.0f, Math.min(1.0f, current.progress())));
		graphics.fill(barLeft, y, barRight, y + BAR_HEIGHT, BAR_TRACK);
		if (fillWidth > 0) {
			graphics.fill(barLeft, y, barLeft + fillWidth, y + BAR_HEIGHT, current.accent());
			graphics.fill(barLeft, y, barLeft + fillWidth, y + 1, BAR_SHINE);
		}
		y += BAR_HEIGHT;
		if (showBossBar) {
			// The boss name is drawn BOSS_BAR_HEIGHT below the progress bar, leaving a gap.
			renderBoss(graphics, font, current, barLeft, barRight, y + BOSS_BAR_HEIGHT, textWidth);
		}
	}

	private static void renderBoss(GuiGraphicsExtractor graphics, Font font, DungeonHudPayload current, int barLeft, int barRight, int y, int textWidth) {
		int bossColor = current.bossColor();
		graphics.horizontalLine(barLeft, barRight - 1, y - 3, 0x33FFFFFF);
		graphics.centeredText(font, fit(font, current.bossName(), textWidth), (barLeft + barRight) / 2, y, bossColor);
		int barTop = y + LINE_HEIGHT;

		int barWidth = barRight - barLeft;
		int fillWidth = (int) (barWidth * Math.max(0.0f, Math.min(1.0f, current.bossHealth())));
		graphics.fill(barLeft, barTop, barRight, barTop + BOSS_BAR_HEIGHT, BAR_TRACK);
		if (fillWidth > 0) {
			graphics.fill(barLeft, barTop, barLeft + fillWidth, barTop + BOSS_BAR_HEIGHT, bossColor);
			graphics.fill(barLeft, barTop, barLeft + fillWidth, barTop + 1, BAR_SHINE);
		}
		// Dark tick marks at 50% and 25% of the bar reach one pixel past the bar on each side.
		for (float mark : new float[]{0.5f, 0.25f}) {
			int x = barLeft + (int) (barWidth * mark);
			graphics.fill(x, barTop - 1, x + 1, barTop + BOSS_BAR_HEIGHT + 1, 0xCC000000);
		}
	}

	private static boolean isBlank(Component text) {
		// Null text and text whose string form is empty both count as blank and hide their row.
		return text == null || text.getString().isEmpty();
	}

	private static int withAlpha(int argb, int alpha) {
		// Keeps the RGB bits and overwrites alpha: withAlpha(0xFF3366CC, 0x88) gives 0x883366CC.
		return (alpha << 24) | (argb & 0x00FFFFFF);
	}

	private static FormattedCharSequence fit(Font font, Component text, int maxWidth) {
		List<FormattedCharSequence> lines = font.split(text, maxWidth);
		// Only the first wrapped piece is kept; if the split yields nothing, EMPTY is drawn.
		return lines.isEmpty() ? FormattedCharSequence.EMPTY : lines.get(0);
	}
}
