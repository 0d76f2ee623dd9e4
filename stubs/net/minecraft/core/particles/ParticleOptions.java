// Stand-in for Minecraft (host): ParticleOptions, only the members the mod calls.
package net.minecraft.core.particles;

/** What a particle spawn request carries: its type (and, for some types, parameters). */
public interface ParticleOptions {
}
