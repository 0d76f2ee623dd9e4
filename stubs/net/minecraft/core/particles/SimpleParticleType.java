// Stand-in for Minecraft (host): SimpleParticleType, only the members the mod calls.
package net.minecraft.core.particles;

/** A particle type without parameters; it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter, String name) {
        super(overrideLimiter, name);
    }
}
