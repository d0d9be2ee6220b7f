/* Stand-in for Minecraft's CommandSourceStack: the player a command runs as, with their permission level. */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    /** Permission levels set by the host's "op NAME LEVEL", by lower-case player name; 0 when unset. */
    private static final Map<String, Integer> OP_LEVELS = new HashMap<>();

    private final ServerPlayer player;
    private final int permissionLevel;

    /** A source for the player, with the level last set for their name. */
    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
        this.permissionLevel = OP_LEVELS.getOrDefault(nameKey(player.getName().getString()), 0);
    }

    public static void setPermissionLevel(String playerName, int level) {
        OP_LEVELS.put(nameKey(playerName), level);
    }

    private static String nameKey(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public MinecraftServer getServer() {
        return player.getServer();
    }

    /** The permission level, checked by a PermissionCheck. */
    public int permissions() {
        return permissionLevel;
    }

    /** Prints the message as one chat line of the player. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        player.sendSystemMessage(message.get());
    }

    /** Prints the error as one (red) chat line of the player. */
    public void sendFailure(Component message) {
        player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
