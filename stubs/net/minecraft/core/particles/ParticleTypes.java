// Stand-in for Minecraft (host): ParticleTypes, only the members the mod calls.
package net.minecraft.core.particles;

/** The vanilla particle types the code names. */
public class ParticleTypes {
    public static final SimpleParticleType f_123755_ = new SimpleParticleType(false, "large_smoke");
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false, "smoke");
    public static final SimpleParticleType f_123769_ = new SimpleParticleType(false, "splash");
    public static final SimpleParticleType f_123795_ = new SimpleParticleType(false, "bubble");
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(true, "explosion_emitter");
    public static final SimpleParticleType f_123813_ = new SimpleParticleType(true, "explosion");
}
