/* Stand-in for Minecraft's SimpleParticleType: a particle kind without extra options. */
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
}
