/*
 * Turns a server message kind into a coloured, symbol-prefixed title and a grey message, then
 * shows it as a toast, one per kind. A repeat of the same kind updates the live toast in place,
 * which restarts its timer instead of stacking a new toast. If the toast manager is missing, that
 * one message goes to chat. Any exception switches every later message to chat for the rest of the
 * session.
 */
package com.melrodex.solomining.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows Solo Mining messages as toasts, falling back to the chat when toasts are unavailable.
 */
public final class SoloMiningToasts {
    private static final Logger LOGGER = LoggerFactory.getLogger("solomining-toasts");

    private static final String INFO = "solomining:info";
    private static final String SUCCESS = "solomining:success";
    private static final String WARNING = "solomining:warning";
    private static final String ERROR = "solomining:error";
    private static final String SYSTEM = "solomining:system";

    /** Set after the first toast failure; from then on messages go to the chat. */
    private static boolean toastsUnavailable;

    private SoloMiningToasts() {
    }

    public static void show(Component title, Component message, int kind) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        // title and message must not be null. They are copied because withStyle changes a mutable
        // component in place, which would otherwise restyle the payload's own components.
        ChatFormatting color = colorFor(kind);
        Component titleComponent = Component.literal(symbolFor(kind)).withStyle(color)
                .append(title.copy().withStyle(color));
        Component messageComponent = message.copy().withStyle(ChatFormatting.GRAY);

        if (!toastsUnavailable) {
            try {
                ToastManager manager = client.gui == null ? null : client.gui.toastManager();
                if (manager != null) {
                    // Kinds 1 to 4 each get their own token. Any other value, including 0 and
                    // negatives, shares the info token, colour and empty symbol.
                    String token = tokenFor(kind);
                    int screenWidth = client.getWindow().getGuiScaledWidth();
                    SoloMiningToast existing = manager.getToast(SoloMiningToast.class, token);
                    if (existing != null) {
                        existing.set(client.font, screenWidth, titleComponent, messageComponent);
                    } else {
                        manager.addToast(new SoloMiningToast(token, client.font, screenWidth,
                                titleComponent, messageComponent));
                    }
                    // Returning here skips the chat fallback. A null manager falls through to chat
                    // without setting the flag.
                    return;
                }
            } catch (Throwable t) {
                toastsUnavailable = true;
                LOGGER.error("Solo Mining: Toast-Anzeige fehlgeschlagen, Meldungen laufen ab jetzt über den Chat.", t);
            }
        }

        showInChat(client, titleComponent, messageComponent);
    }

    private static void showInChat(Minecraft client, Component title, Component message) {
        // Without a HUD the message is dropped without any notice.
        if (client.gui == null || client.gui.hud == null) {
            return;
        }
        client.gui.hud.getChat().addClientSystemMessage(
                Component.empty().append(title).append(Component.literal(" — ")).append(message));
    }

    private static String tokenFor(int kind) {
        return switch (kind) {
            case 1 -> SUCCESS;
            case 2 -> WARNING;
            case 3 -> ERROR;
            case 4 -> SYSTEM;
            default -> INFO;
        };
    }

    private static ChatFormatting colorFor(int kind) {
        return switch (kind) {
            case 1 -> ChatFormatting.GREEN;
            case 2 -> ChatFormatting.YELLOW;
            case 3 -> ChatFormatting.RED;
            case 4 -> ChatFormatting.AQUA;
            default -> ChatFormatting.DARK_AQUA;
        };
    }

    private static String symbolFor(int kind) {
        return switch (kind) {
            case 1 -> "✓ ";
            case 2 -> "⚠ ";
            case 3 -> "✖ ";
            case 4 -> "» ";
            default -> "";
        };
    }
}
