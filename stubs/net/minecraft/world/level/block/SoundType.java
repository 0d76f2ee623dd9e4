// Stand-in for Minecraft (host): SoundType, only the members the mod calls.
package net.minecraft.world.level.block;

/** Volume and pitch of a block's sounds (the sound events themselves are not played here). */
public class SoundType {
    /** WOOD */
    public static final SoundType f_56736_ = new SoundType("wood", 1.0F, 1.0F);
    /** STONE */
    public static final SoundType f_56742_ = new SoundType("stone", 1.0F, 1.0F);
    /** METAL */
    public static final SoundType f_56743_ = new SoundType("metal", 1.0F, 1.5F);
    /** EMPTY */
    public static final SoundType f_56739_ = new SoundType("empty", 1.0F, 1.0F);

    private final String name;
    public final float f_56731_;
    public final float f_56732_;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.f_56731_ = volume;
        this.f_56732_ = pitch;
    }

    public float m_56773_() {
        return f_56731_;
    }

    public float m_56774_() {
        return f_56732_;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
