/*
 * Base of the mod's portal surfaces (gate plane and lobby exit). The plane stands along the X or Z
 * axis (AXIS). An entity that stands inside it for portalTransitionSeconds is handed to
 * onPortalActivated, and after that every portal plane ignores the entity for
 * portalCooldownSeconds. While an entity waits in the plane, a few of the subclass's particles
 * rise around it. A click is answered with the shared server-side result; the click itself is
 * routed by SoloMiningEvents.
 */
package com.melrodex.solomining.block;

import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public abstract class PortalPlaneBlock extends Block {
	/** The horizontal axis the plane runs along; PortalStructure sets it when it builds a gate. */
	public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

	/**
	 * Shared by every portal plane and keyed by entity UUID, so the cooldown after one portal also
	 * keeps the portal at the arrival point from firing at once.
	 */
	private static final Map<UUID, Standing> STANDING = new HashMap<>();
	private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

	/** Game times of the first and of the latest tick an entity was seen inside a plane. */
	private static final class Standing {
		long since;
		long lastSeen;
	}

	protected PortalPlaneBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(AXIS);
	}

	/** Runs on the server once the entity has stood in the plane long enough. */
	protected abstract void onPortalActivated(ServerLevel level, BlockPos pos, Entity entity);

	/** The particle the plane shows. */
	protected abstract SimpleParticleType particle();

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hitResult) {
		return ServerHandledUse.result();
	}

	@Override
	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		long now = serverLevel.getGameTime();
		UUID id = entity.getUUID();
		Long until = COOLDOWN_UNTIL.get(id);
		if (until != null) {
			if (now < until) {
				return;
			}
			COOLDOWN_UNTIL.remove(id);
		}
		// A gap of more than one tick since the last sighting means the entity left and came back,
		// so its waiting time starts over. Several plane blocks touched in the same tick count once.
		Standing standing = STANDING.get(id);
		if (standing == null || now - standing.lastSeen > 1L) {
			standing = new Standing();
			standing.since = now;
			STANDING.put(id, standing);
		}
		standing.lastSeen = now;

		SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
		long transitionTicks = cfg.portalTransitionSeconds * 20L;
		if (now - standing.since < transitionTicks) {
			serverLevel.sendParticles(particle(), entity.getX(), entity.getY() + 1.0D, entity.getZ(),
					4, 0.4D, 0.6D, 0.4D, 0.1D);
			return;
		}
		STANDING.remove(id);
		COOLDOWN_UNTIL.put(id, now + cfg.portalCooldownSeconds * 20L);
		onPortalActivated(serverLevel, pos, entity);
	}
}
