// Stand-in for Minecraft (host): ParticleType, only the members the mod calls.
package net.minecraft.core.particles;

/** A kind of particle, named by its id. */
public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    private final String name;

    protected ParticleType(boolean overrideLimiter, String name) {
        this.overrideLimiter = overrideLimiter;
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
