/*
 * Stand-in for Minecraft's ServerPlayer: a joined player on the server. Messages, titles and menus are
 * printed as one line each ("[chat NAME] text", "[actionbar NAME] text"); teleports move it between levels.
 */
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private GameType gameMode = GameType.SURVIVAL;
    private ServerLevel respawnLevel;
    private BlockPos respawnPos;

    /**
     * Takes a bare name and builds the offline-mode UUID from it, and creates its own connection;
     * the game passes a full profile and attaches the connection later, on login.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    // --- messages -------------------------------------------------------------------

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Prints the message as chat, or as the action bar line when overlay is true. */
    public void sendSystemMessage(Component message, boolean overlay) {
        // Prints the text instead of sending a chat packet to the client.
        System.out.println("[" + (overlay ? "actionbar" : "chat") + " " + getGameProfile().name() + "] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    // --- game mode ------------------------------------------------------------------

    public GameType gameMode() {
        return gameMode;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Sneaking makes a right click place or use the held item instead of the block. */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        // Only this one damage type gets through here; the game checks a damage-type tag instead.
        if ((isCreative() || isSpectator()) && !"fell_out_of_world".equals(source.type())) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    // --- teleports and respawn ------------------------------------------------------

    /** Moves to the transition's level, position, rotation and motion, then runs its follow-up. */
    public ServerPlayer teleport(TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        Level current = level;
        if (target != null && target != current) {
            if (current != null) {
                current.removeEntity(this);
            }
            target.addEntity(this);
        }
        Vec3 pos = transition.position();
        snapTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement() == null ? Vec3.ZERO : transition.deltaMovement());
        resetFallDistance();
        if (transition.postTeleportTransition() != null) {
            transition.postTeleportTransition().onTransition(this);
        }
        return this;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleport(new TeleportTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, TeleportTransition.DO_NOTHING));
    }

    /** Where this player respawns: its own respawn point, else the overworld spawn. */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory,
                                                                  TeleportTransition.PostTeleportTransition after) {
        // The flag is ignored and no bed or anchor is checked or charged, unlike the game.
        ServerLevel level = respawnLevel;
        BlockPos pos = respawnPos;
        if (level == null || pos == null) {
            level = server.overworld();
            pos = level.getRespawnData().pos();
        }
        return new TeleportTransition(level, new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), Vec3.ZERO,
                getYRot(), getXRot(), after);
    }

    @Override
    public void die(DamageSource source) {
        System.out.println("[death " + getGameProfile().name() + "] " + getGameProfile().name() + " died ("
                + source.type() + (source.getEntity() == null ? "" : ", " + source.getEntity().getName().getString()) + ")");
        super.die(source);
    }
}
