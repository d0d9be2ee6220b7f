/* Stand-in for Minecraft's EntityRenderState: the per-frame state of a rendered entity (none is kept here). */
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
