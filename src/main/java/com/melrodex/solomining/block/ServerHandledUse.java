/*
 * Holds one shared interaction result, SUCCESS, for blocks whose use logic runs on the server.
 */
package com.melrodex.solomining.block;

import net.minecraft.world.InteractionResult;

/**
 * Shared use result for blocks whose interaction is handled on the server.
 */
public final class ServerHandledUse {
	private ServerHandledUse() {
	}

	/** Always SUCCESS. */
	public static InteractionResult result() {
		return InteractionResult.SUCCESS;
	}
}
