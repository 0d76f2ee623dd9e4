// Stand-in for Minecraft (host): SoundType, only the members the mod calls.
package net.minecraft.world.level.block;

/** A block's sound set, by name (no sounds are played here). */
public class SoundType {
    /** WOOD */
    public static final SoundType f_56736_ = new SoundType("wood");
    /** STONE */
    public static final SoundType f_56742_ = new SoundType("stone");
    /** METAL */
    public static final SoundType f_56743_ = new SoundType("metal");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
