/*
 * Delivers translatable status messages to players, first as a client toast and otherwise as a
 * prefixed chat line. Each public helper picks a title colour, a message style and a kind code.
 * All of them funnel into sendToast, which reads two config switches and tries the network send.
 * It falls back to chat when toasts are off, when the send reports false or when it throws. A
 * static flag limits the failure log to a single warning.
 */
package com.melrodex.solomining.util;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.network.SoloMiningNetwork;
import com.melrodex.solomining.network.SoloMiningToastPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sendet uebersetzbare Status-/Fehlermeldungen an Spieler.
 *
 * Meldungen gehen bevorzugt als Toast an den Client; ist das abgeschaltet oder
 * schlaegt der Versand fehl, landen sie (falls erlaubt) mit Praefix im Chat.
 */
public final class Msg {

	/**
	 * Kind codes are passed unchanged into SoloMiningToastPayload alongside the title and message.
	 */
	public static final int KIND_INFO = 0;
	public static final int KIND_SUCCESS = 1;
	public static final int KIND_WARNING = 2;
	public static final int KIND_ERROR = 3;
	public static final int KIND_SYSTEM = 4;

	private Msg() {
	}

	/** Übersetzungsschlüssel des Markenlabels. */
	private static final String BRAND_KEY = "solomining.brand";

	/** Ein fehlgeschlagener Toast-Versand wird nur einmal geloggt. */
	private static boolean sendFailureLogged;

	/** "[Solo Mining] " — Mod-Tag als Präfix für Chat-Meldungen. */
	public static Component prefix() {
		// The brand and the closing bracket are appended to the dark-aqua opening bracket and are
		// shown in that colour unless they carry their own style.
		return Component.literal("[").withStyle(ChatFormatting.DARK_AQUA)
			.append(Component.translatable(BRAND_KEY))
			.append(Component.literal("] "));
	}

	/** Nur das übersetzbare Markenlabel in der gewünschten Farbe. */
	private static Component brand(ChatFormatting color) {
		return Component.translatable(BRAND_KEY).withStyle(color);
	}

	/** neutrale Meldung (bereits formatierte Komponente). */
	public static void send(ServerPlayer player, Component message) {
		// Unlike the other helpers, the message keeps whatever styling the caller gave it.
		sendToast(player, brand(ChatFormatting.DARK_AQUA), message, KIND_INFO);
	}

	/** neutrale Info (grau). */
	public static void info(ServerPlayer player, Component message) {
		// copy() yields a fresh mutable component, so restyling never alters the caller's
		// instance.
		sendToast(player, brand(ChatFormatting.DARK_AQUA), message.copy().withStyle(ChatFormatting.GRAY), KIND_INFO);
	}

	/** Erfolg (grün). */
	public static void success(ServerPlayer player, Component message) {
		sendToast(player, brand(ChatFormatting.GREEN), message.copy().withStyle(ChatFormatting.GREEN), KIND_SUCCESS);
	}

	/** Warnung (gelb). */
	public static void warn(ServerPlayer player, Component message) {
		sendToast(player, brand(ChatFormatting.YELLOW), message.copy().withStyle(ChatFormatting.YELLOW), KIND_WARNING);
	}

	/** Fehler (rot). */
	public static void error(ServerPlayer player, Component message) {
		sendToast(player, brand(ChatFormatting.RED), message.copy().withStyle(ChatFormatting.RED), KIND_ERROR);
	}

	/** Meldung mit eigenem Titel statt des Markenlabels und frei gewählter Art. */
	public static void custom(ServerPlayer player, Component title, Component message, int kind) {
		// Title and message are passed unstyled and the kind is not range-checked.
		sendToast(player, title, message, kind);
	}

	/** Systemmeldung (cyan). */
	public static void system(ServerPlayer player, Component message) {
		sendToast(player, brand(ChatFormatting.DARK_AQUA), message.copy().withStyle(ChatFormatting.AQUA), KIND_SYSTEM);
	}

	/** Versucht den Toast; fällt sonst, sofern konfiguriert, auf den Chat zurück. */
	private static void sendToast(ServerPlayer player, Component title, Component message, int kind) {
		if (player == null) {
			return;
		}
		SoloMiningConfig config = SoloMiningConfig.INSTANCE;
		// A config that is not loaded yet counts as toasts enabled; chat fallback below defaults
		// the same way.
		boolean useToast = config == null || config.useToastMessages;
		if (useToast) {
			try {
				// A false return means the toast was not delivered, so control continues to the
				// chat fallback.
				if (SoloMiningNetwork.sendTo(player, new SoloMiningToastPayload(title, message, kind))) {
					return;
				}
			} catch (Throwable t) {
				// Only the first failure is logged; later failures fall back to chat silently.
				if (!sendFailureLogged) {
					sendFailureLogged = true;
					SoloMiningMod.LOGGER.warn("Solo Mining: Toast-Versand fehlgeschlagen, Meldungen laufen \u00fcber den Chat.",
						t);
				}
			}
		}
		boolean fallbackToChat = config == null || config.fallbackToastMessagesToChat;
		if (fallbackToChat) {
			// Chat always uses the brand prefix rather than the title, so a custom title never
			// reaches chat. With both switches off the message is dropped.
			player.sendSystemMessage(prefix().copy().append(message));
		}
	}
}
